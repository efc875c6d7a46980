package com.tcs.perspectives.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds name of authors for an article <br> Initialized in
 * {@link ArticleDetail}
 * 
 */
public class Author {

	protected String name;
	protected String imageUrl;
	protected String designation;
	protected String authorId;

	/**
	 * Create an Author instance from a json object.
	 * 
	 * @param jsonObject
	 *            a json object describing the author.
	 * @return the created Author object.
	 */
	public static Author fromJson(final JSONObject jsonObject) {

		Author author = new Author();
		try {
			author.authorId = jsonObject.getString("authorId");
			author.name = jsonObject.getString("authorName");
			author.imageUrl = jsonObject.getString("authorImageUrl");
			author.designation = jsonObject.getString("authorDesignation");

		} catch (JSONException e) {
			Log.d("Exception", "JSON Exception");
			return (null);
		}
		return (author);
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @return the authorId
	 */
	public String getAuthorId() {
		return authorId;
	}

	/**
	 * @return the author name
	 */
	public String getName() {
		return (name);
	}

	/**
	 * @return the designation
	 */
	public String getDesignation() {
		return designation;
	}
}
