package com.tcs.perspectives.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains meta-info for a single article.
 */
public class ArticleSummary implements Serializable {

	private String articleId;
	private String downloadLink;
	private String assetLink;
	private String category;
	private String assetThumbnail;
	private String featured;
	private String likeCount;
	private String viewCount;
	private String title;
	private String publishedDate;

	/**
	 * Contains related topics
	 */
	private String topicTagged;
	private String unId;
	private String modifiedDate;

	/**
	 * Builds a summary from one JSON object, or returns null if any required key is missing:
	 * publishedDate, title, category, assetThumbnail or articleId. Optional keys that are absent
	 * leave their fields null.
	 */
	public static ArticleSummary fromJson(JSONObject jsonObject) {
		ArticleSummary article = new ArticleSummary();
		try {
			article.publishedDate = jsonObject.getString("publishedDate");
			article.title = jsonObject.getString("title");
			// Counts are always set to "0" here and never read from the JSON, so any real counts
			// must come through the setters.
			article.likeCount = "0";
			article.viewCount = "0";
			if (jsonObject.has("assetDownloadLink")) {
				article.downloadLink = jsonObject.getString("assetDownloadLink");
			}
			if (jsonObject.has("assetLink")) {
				article.assetLink = jsonObject.getString("assetLink");
			}
			article.category = jsonObject.getString("category");
			article.assetThumbnail = jsonObject.getString("assetThumbnail");
			article.articleId = jsonObject.getString("articleId");
			if (jsonObject.has("topicTagged")) {
				article.topicTagged = jsonObject.getString("topicTagged");
			}
			if (jsonObject.has("isFeatured")) {
				article.featured = jsonObject.getString("isFeatured");
			}
			if (jsonObject.has("modifiedDate")) {
				article.modifiedDate = jsonObject.getString("modifiedDate");
			}
			if (jsonObject.has("unID")) {
				article.unId = jsonObject.getString("unID");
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
	 * @return the downloadLink
	 */
	public String getDownloadLink() {
		return downloadLink;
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
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @return the featured
	 */
	public String getFeatured() {
		return featured;
	}

	/**
	 * @return the likeCount
	 */
	public String getLikeCount() {
		return likeCount;
	}

	/**
	 * @return the modifiedDate
	 */
	public String getModifiedDate() {
		return modifiedDate;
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

	/**
	 * @return the topicTagged
	 */
	public String getTopicTagged() {
		return topicTagged;
	}

	/**
	 * @return the unId
	 */
	public String getUnId() {
		return unId;
	}

	/**
	 * @return the viewCount
	 */
	public String getViewCount() {
		return viewCount;
	}

	/**
	 * @param articleId
	 *            the articleId to set
	 */
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	/**
	 * @param downloadLink
	 *            the downloadLink to set
	 */
	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	/**
	 * @param assetLink
	 *            the assetLink to set
	 */
	public void setAssetLink(String assetLink) {
		this.assetLink = assetLink;
	}

	/**
	 * @param assetThumbnail
	 *            the assetThumbnail to set
	 */
	public void setAssetThumbnail(String assetThumbnail) {
		this.assetThumbnail = assetThumbnail;
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @param featured
	 *            the featured to set
	 */
	public void setFeatured(String featured) {
		this.featured = featured;
	}

	/**
	 * @param likeCount
	 *            the likeCount to set
	 */
	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	/**
	 * @param publishedDate
	 *            the publishedDate to set
	 */
	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param topicTagged
	 *            the topicTagged to set
	 */
	public void setTopicTagged(String topicTagged) {
		this.topicTagged = topicTagged;
	}

	/**
	 * @param unId
	 *            the unId to set
	 */
	public void setUnId(String unId) {
		this.unId = unId;
	}

	/**
	 * @param viewCount
	 *            the viewCount to set
	 */
	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}
}
