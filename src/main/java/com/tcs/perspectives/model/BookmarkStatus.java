/*
 * Extracts the bookmark flag from an article status JSON object through fromJson, returning null
 * when a required key is missing.
 */
package com.tcs.perspectives.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Holds the bookmark status of an article.
 * 
 */
public class BookmarkStatus {

	private String isBookmarked;

	public static BookmarkStatus fromJson(JSONObject jsonObject) {
		BookmarkStatus status = new BookmarkStatus();
		try {
			// These four keys are read only as checks and their values are not kept. If any of
			// them is missing, fromJson returns null even when "isBookmarked" is present.
			jsonObject.getString("articleId");
			jsonObject.getString("likes");
			jsonObject.getString("views");
			jsonObject.getString("isLiked");
			status.isBookmarked = jsonObject.getString("isBookmarked");

		} catch (JSONException e) {
			Log.d("Exception", "JSON Exception");
			return null;
		}
		return (status);
	}

	/**
	 * @return the isBookmarked
	 */
	public String getIsBookmarked() {
		return isBookmarked;
	}
}
