/*
 * Builds a brief article record from a JSON object through the static fromJson factory and then
 * exposes its fields only through getters. A parse either fills the object or yields null, so
 * callers must check for null before use.
 */
package com.tcs.perspectives.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Brief article info with an asset link.
 * 
 */
public class ArticleBrief {

	private String articleId;
	private String assetLink;
	private String title;
	private String assetThumbnail;
	private String publishedDate;

	/**
	 * "title", "publishedDate", "category" and "articleId" are required. "category" is read only
	 * as a check, so if it is missing the whole parse returns null even though no field keeps its
	 * value. When "assetLink" or "assetThumbnail" is absent, that field stays null.
	 */
	public static ArticleBrief fromJson(JSONObject jsonObject) {
		ArticleBrief article = new ArticleBrief();
		try {
			article.title = jsonObject.getString("title");
			article.publishedDate = jsonObject.getString("publishedDate");
			jsonObject.getString("category");
			article.articleId = jsonObject.getString("articleId");
			if (jsonObject.has("assetLink")) {
				article.assetLink = jsonObject.getString("assetLink");
			}
			if (jsonObject.has("assetThumbnail")) {
				article.assetThumbnail = jsonObject.getString("assetThumbnail");
			}

		} catch (JSONException e) {
			Log.d("Exception", "JSON Exception");
			return null;
		}
		return (article);
	}

	/**
	 * @return the articleId
	 */
	public String getArticleId() {
		return articleId;
	}

	/**
	 * @return the assetLink
	 */
	public String getAssetLink() {
		return assetLink;
	}

	/**
	 * @return the assetThumbnail
	 */
	public String getAssetThumbnail() {
		return assetThumbnail;
	}

	/**
	 * @return the publishedDate
	 */
	public String getPublishedDate() {
		return publishedDate;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
}
