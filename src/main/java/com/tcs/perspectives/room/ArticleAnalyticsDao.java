/*
 * Adds, lists and deletes by row id the rows of article_analytics.
 */
package com.tcs.perspectives.room;

import java.util.List;

public interface ArticleAnalyticsDao {

    List<ArticleAnalyticsEntity> getAll();

    Long insert(ArticleAnalyticsEntity articleAnalyticsEntity);

    void deleteByRowId(int rowId);

}
