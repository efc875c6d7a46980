/*
 * Mutable holder for one article_analytics row. AppActionDao_Impl's sibling,
 * ArticleAnalyticsDao_Impl, fills it from the cursor and binds its four fields in column order on
 * insert.
 */
package com.tcs.perspectives.room;

public class ArticleAnalyticsEntity {

    /**
     * Starts at 0 on a new object, which the insert turns into an auto-assigned id.
     */
    private int rowId;

    private String articleId;

    /**
     * Kept as text, as the TEXT column stores it.
     */
    private String articleVisitDuration;

    private String articleTimeStamp;

    public String getArticleId() {
        return articleId;
    }

    public String getArticleTimeStamp() {
        return articleTimeStamp;
    }

    public String getArticleVisitDuration() {
        return articleVisitDuration;
    }

    public int getRowId() {
        return rowId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setArticleTimeStamp(String articleTimeStamp) {
        this.articleTimeStamp = articleTimeStamp;
    }

    public void setArticleVisitDuration(String articleVisitDuration) {
        this.articleVisitDuration = articleVisitDuration;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }
}
