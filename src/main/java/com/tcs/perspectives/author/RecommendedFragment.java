package com.tcs.perspectives.author;

/**
 * The "For You" footer screen: MostPopularFragment's list, paging, error and offline handling over
 * the articles recommended for the user's saved preferences (GET_ARTICLE_LIST with filterBy
 * "recommended"), marking the "For You" NPS screen row.
 */
public class RecommendedFragment extends MostPopularFragment {

    public RecommendedFragment() {
        filterBy = "recommended";
        screenName = "For You";
        title = "Recommended for you";
    }
}
