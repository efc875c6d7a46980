/*
 * Turns one preference option JSON object into its id, display name and selection value through
 * fromJson, returning null when a required key is missing.
 */
package com.tcs.perspectives.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Contains info for a user preference option.
 * 
 */
public class PreferenceOption {

	String optionId;
	String optionName;
	String selected;

	public static PreferenceOption fromJson(JSONObject jsonObject) {
		PreferenceOption preferenceOption = new PreferenceOption();
		try {
			preferenceOption.optionId = jsonObject.getString("optionId");
			// Read only to require the key: a missing "preferenceId" makes fromJson return null,
			// although its value is not stored.
			jsonObject.getString("preferenceId");
			preferenceOption.optionName = jsonObject.getString("optionName");
			// "selected" is kept as the raw string from the JSON, with no conversion to a boolean.
			preferenceOption.selected = jsonObject.getString("selected");

		} catch (JSONException e) {
			Log.d("Exception", "JSON Exception");
			return null;
		}
		return (preferenceOption);
	}

	/**
	 * @return the optionId
	 */
	public String getOptionId() {
		return optionId;
	}

	/**
	 * @return the optionName
	 */
	public String getOptionName() {
		return optionName;
	}

	/**
	 * @return the selected
	 */
	public String getSelected() {
		return selected;
	}
}
