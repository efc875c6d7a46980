package com.tcs.perspectives.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A post with its title and content, tagged with a label.
 * 
 */
public class PostItem implements Serializable {

	String title;
	String content;
	String label;

	/**
	 * The label comes from the caller, not the JSON. p_id, p_image and p_like_status must exist
	 * but are discarded.
	 */
	public static PostItem fromJson(JSONObject jsonObject, String label) {
		PostItem postItem = new PostItem();
		try {
			jsonObject.getString("p_id");
			postItem.title = jsonObject.getString("p_title");
			jsonObject.getString("p_image");
			postItem.content = jsonObject.getString("p_content");
			jsonObject.getString("p_like_status");
			postItem.label = label;

		} catch (JSONException e) {
			Log.d("Exception", "JSON Exception");
			return null;
		}
		return (postItem);
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
}
