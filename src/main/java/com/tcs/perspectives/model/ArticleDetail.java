/*
 * Parses the detail JSON for one article into an ArticleDetail, including its authors and related
 * assets. fromJson reads the scalar fields first, then calls parseAuthors and then parseRelated,
 * which fill two static lists rather than instance fields. Each call to fromJson replaces those
 * lists, so getAuthors and getRelatedAssets reflect the most recent parse, whatever article it was
 * for. A missing required key, or an error flag from either helper, makes fromJson return null.
 */
package com.tcs.perspectives.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Contains meta-info for an article's detail, including its authors and
 * related assets.
 * 
 */
public class ArticleDetail implements Serializable {

	/**
	 * Static, so it is shared by all instances and is not written out when an ArticleDetail is
	 * serialized. fromJson rebuilds it empty at the start of every call.
	 */
	private static ArrayList<Author> authors;
	private String articleId;
	private String description;
	private String downloadLink;
	private String assetLink;
	private String isBookmarked;
	private String isLiked;
	private String likes;
	private String views;
	private String publishedDate;
	private String title;
	/**
	 * Follows the same sharing and reset rules as authors. It stays empty when the JSON has no
	 * "relatedAssets" array or the array is empty.
	 */
	private static ArrayList<ArticleSummary> relatedAssets;
	private String category;
	private String assetShareLink;
	private String modifiedDate;
	
	/**
	 * Both flags default to false when the JSON omits "shareable" or "downloadable".
	 */
	private boolean shareable;
	private boolean downloadable;

	public static ArticleDetail fromJson(JSONObject jsonObject) {
		boolean error = false;
		ArticleDetail article = new ArticleDetail();
		// These lists are reset before any parsing. A parse that ends in null therefore still
		// leaves them cleared, or filled up to the entry that failed.
		authors = new ArrayList<Author>();
		relatedAssets = new ArrayList<ArticleSummary>();

		try {
			if (jsonObject.has("assetDownloadLink")) {
				article.downloadLink = jsonObject.getString("assetDownloadLink");
			}
			if (jsonObject.has("assetLink")) {
				article.assetLink = jsonObject.getString("assetLink");
			}
			if (jsonObject.has("assetThumbnail")) {
				jsonObject.getString("assetThumbnail");
			}
			article.articleId = jsonObject.getString("articleId");
			article.description = jsonObject.getString("description");
			article.publishedDate = jsonObject.getString("publishedDate");
			article.title = jsonObject.getString("title");
			article.likes = jsonObject.getString("likes");
			article.views = jsonObject.getString("views");
			article.isLiked = jsonObject.getString("isLiked");
			article.isBookmarked = jsonObject.getString("isBookmarked");
			if (jsonObject.has("assetShareLink")) {
				article.assetShareLink = jsonObject.getString("assetShareLink");
			}
			if (jsonObject.has("modifiedDate")) {
				article.modifiedDate = jsonObject.getString("modifiedDate");
			}
			if (jsonObject.has("category") 
					&& jsonObject.getString("category") != null) {
				article.category = jsonObject.getString("category");
			}
			if (jsonObject.has("shareable")) {
				article.shareable = jsonObject.getBoolean("shareable");
			}
			if (jsonObject.has("downloadable")) {
				article.downloadable = jsonObject.getBoolean("downloadable");
			}
			// Authors are parsed before related assets. An error in either step returns null, but
			// entries added before the error remain in the static lists.
			error = parseAuthors(jsonObject);
			if (error) {
				return null;
			}
			error = parseRelated(jsonObject);
			if (error) {
				return null;
			}

		} catch (JSONException e) {
			
			Log.e("Exception", "JSON Exception");
			return (null);
		}

		return (article);
	}

	/**
	 * The "author" array is required: if it is absent, JSONException propagates to fromJson, which
	 * returns null. Each entry needs all four keys. The first entry missing one sets the error
	 * flag and stops the loop. For example, with three authors where the second lacks
	 * "authorName", only the first is added and true is returned.
	 */
	private static boolean parseAuthors(JSONObject jsonObject) throws JSONException {

		boolean error = false;
		JSONArray jsonArray = jsonObject.getJSONArray("author");
		if (jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				Author author = new Author();
				// This call sits outside the inner try, so a non-object element throws up to
				// fromJson instead of setting the flag.
				JSONObject node = jsonArray.getJSONObject(i);
				try {
					author.authorId = node.getString("authorId");
					author.name = node.getString("authorName");
					author.imageUrl = node.getString("authorImageUrl");
					author.designation = node.getString("authorDesignation");
				} catch (JSONException e) {
					error = true;
					Log.e("Exception", "JSON Exception");
					break;
				}
				authors.add(author);
			}
		}
		return (error);
	}

	/**
	 * Converts each related entry into an ArticleSummary with like and view counts fixed at "0".
	 * "publishedDate", "title", "category", "assetThumbnail" and "articleId" are required. A
	 * missing "topicTagged" becomes "NA", and other absent optional keys leave their fields null.
	 * Like parseAuthors, it stops at the first failing entry.
	 */
	private static boolean parseRelatedAssets(JSONArray jsonArray) throws JSONException {

		boolean error = false;
		for (int i = 0; i < jsonArray.length(); i++) {
			ArticleSummary relatedAsset = new ArticleSummary();
			JSONObject node = jsonArray.getJSONObject(i);
			try {
				relatedAsset.setPublishedDate(node.getString("publishedDate"));
				relatedAsset.setTitle(node.getString("title"));
				relatedAsset.setLikeCount("0");
				relatedAsset.setViewCount("0");
				if (node.has("assetDownloadLink")) {
					relatedAsset.setDownloadLink(node.getString("assetDownloadLink"));
				}
				if (node.has("assetLink")) {
					relatedAsset.setAssetLink(node.getString("assetLink"));
				}
				relatedAsset.setCategory(node.getString("category"));
				relatedAsset.setAssetThumbnail(node.getString("assetThumbnail"));
				relatedAsset.setArticleId(node.getString("articleId"));
				String topicTagged = "NA";
				if (node.has("topicTagged")) {
					topicTagged = node.getString("topicTagged");
				}
				relatedAsset.setTopicTagged(topicTagged);
				if (node.has("isFeatured")) {
					relatedAsset.setFeatured(node.getString("isFeatured"));
				}
				if (node.has("unID")) {
					relatedAsset.setUnId(node.getString("unID"));
				}

			} catch (JSONException e) {
				error = true;
				Log.e("Exception", "JSON Exception");
				break;
			}
			relatedAssets.add(relatedAsset);
		}
		return (error);
	}

	/**
	 * Returns false and adds nothing when "relatedAssets" is absent or empty. Only a non-empty
	 * array is passed to parseRelatedAssets.
	 */
	private static boolean parseRelated(JSONObject jsonObject) throws JSONException {
		boolean error = false;
		if(jsonObject.has("relatedAssets")){
			JSONArray assets = jsonObject.getJSONArray("relatedAssets");
			if (assets.length() > 0) {
				error = parseRelatedAssets(assets);
			}
		}
		return error;
	}
	
	/**
	 * @return the relatedAssets
	 */
	public static ArrayList<ArticleSummary> getRelatedAssets() {
		// Returns the shared list from the latest fromJson call, not a list tied to this article.
		// It is null until fromJson has run once.
		return relatedAssets;
	}

	/**
	 * @return the authors
	 */
	public static ArrayList<Author> getAuthors() {
		// Same rule as getRelatedAssets: returns the list from the latest fromJson call, or null
		// before any call.
		return authors;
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
	 * @return the assetShareLink
	 */
	public String getAssetShareLink() {
		return assetShareLink;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the isBookmarked
	 */
	public String getIsBookmarked() {
		return isBookmarked;
	}

	/**
	 * @return the isLiked
	 */
	public String getIsLiked() {
		return isLiked;
	}

	/**
	 * @return the likes
	 */
	public String getLikes() {
		return likes;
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
	 * @return the views
	 */
	public String getViews() {
		return views;
	}

	/**
	 * @return the downloadable
	 */
	public boolean isDownloadable() {
		return downloadable;
	}

	/**
	 * @return the shareable
	 */
	public boolean isShareable() {
		return shareable;
	}
}
