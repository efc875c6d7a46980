/*
 * Builds a brief article record with a download link from a JSON object through the static
 * fromJson factory; its fields are read-only afterwards. A failed parse yields null rather than a
 * partly filled object, so callers must check for null.
 */
package com.tcs.perspectives.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Brief article info with a download link.
 * 
 */
public class ArticleStub {

	private String articleId;
	private String downloadLink;
	private String title;
	private String assetThumbnail;
	private String publishedDate;

	/**
	 * "title", "publishedDate", "category" and "articleId" must be present. "category" is fetched
	 * only to require it and is not stored. The download link comes from "assetDownloadLink" and,
	 * like the thumbnail, stays null when its key is absent.
	 */
	public static ArticleStub fromJson(JSONObject jsonObject) {
		ArticleStub stub = new ArticleStub();
		try {
			stub.title = jsonObject.getString("title");
			stub.publishedDate = jsonObject.getString("publishedDate");
			jsonObject.getString("category");
			stub.articleId = jsonObject.getString("articleId");
			if (jsonObject.has("assetDownloadLink")) {
				stub.downloadLink = jsonObject.getString("assetDownloadLink");
			}
			if (jsonObject.has("assetThumbnail")) {
				stub.assetThumbnail = jsonObject.getString("assetThumbnail");
			}

		} catch (JSONException e) {
			Log.d("Exception", "JSON Exception");
			return null;
		}
		return (stub);
	}

	/**
	 * @return the articleId
	 */
	public String getArticleId() {
		return articleId;
	}

	/**
	 * @return the downloadLink
	 */
	public String getDownloadLink() {
		return downloadLink;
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
