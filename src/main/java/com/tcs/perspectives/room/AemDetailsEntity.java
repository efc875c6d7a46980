/*
 * Plain mutable holder for one aem_details row. AemDetailsDao_Impl fills it from cursor columns
 * and binds it back in column order on insert.
 */
package com.tcs.perspectives.room;

/**
 * Stores the AEM response of an article together with its update time.
 */
public class AemDetailsEntity {

    /**
     * Primary key of aem_details. It must be non-null and unique before insert, or the insert
     * throws.
     */
    private String articleId;

    private String updatedTime;

    private String aemResponse;

    public String getAemResponse() {
        return aemResponse;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setAemResponse(String aemResponse) {
        this.aemResponse = aemResponse;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setUpdatedTime(String updatedTimeInMilli) {
        this.updatedTime = updatedTimeInMilli;
    }
}
