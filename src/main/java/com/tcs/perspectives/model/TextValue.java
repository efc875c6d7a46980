package com.tcs.perspectives.model;

/**
 * Wraps a single text value.
 */
public class TextValue {

	private String text;

	/**
	 * The text is stored as given, including null.
	 */
	public TextValue(String text) {

		this.text = text;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	
}
