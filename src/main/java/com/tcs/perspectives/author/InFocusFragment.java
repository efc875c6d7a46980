/*
 * Loads and shows a paged list of In Focus articles, split into a featured list and a main list,
 * along with an NPS rating dialog, app update prompts and a notification badge in the options
 * menu. loadInFocusList sends a page request, and handleArticleListResponse moves offset forward
 * by ten before passing the JSON to parsePortraitResponse on phones or parseLandscapeResponse on
 * tablets; those fill featuredList and articleList and rebuild the adapters. On the first online
 * page, the first ten cards are reconciled with the Room detail cache through syncOfflineCache and
 * ArticleCacheTask. Tablets also keep each received card in storedData so a rotation can redraw
 * without a request.
 */
package com.tcs.perspectives.author;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.tcs.perspectives.MyApplication;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.MyPreferencesActivity;
import com.tcs.perspectives.activity.NotificationActivity;
import com.tcs.perspectives.activity.SearchActivity;
import com.tcs.perspectives.adapter.AllArticlesAdapter;
import com.tcs.perspectives.adapter.ArticleAdapter;
import com.tcs.perspectives.adapter.InFocusAdapter;
import com.tcs.perspectives.helper.BadgeDrawable;
import com.tcs.perspectives.helper.DeviceInfo;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.LocalCache;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.ArticleDetail;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.network.NetworkChangeReceiver;
import com.tcs.perspectives.room.AemDetailsEntity;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Fragment} showing the In Focus articles.
 */
public class InFocusFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "InFocusFragment";
    /**
     * Gate for refreshAdapter, which rebuilds the list adapter on resume only while this is true.
     * It is static, so every instance of the fragment shares one value.
     */
    public static boolean isAdapterReady = false;
    /**
     * Bound from the root view's context in the init methods. It anchors the no-connection
     * snackbars and starts the preferences screen for a result.
     */
    private AppCompatActivity activity;
    /**
     * Preference prompt footer. footerLayout and setPrefButton are looked up only in
     * initLandscapeViews, so every path that touches them is reached on tablets only.
     */
    private LinearLayout
            footerLayout;
    private Button
            setPrefButton;
    /**
     * Adapter currently set on recyclerView. Many methods replace it with a new instance built
     * over the same articleList object, so that list, not the adapter, is the state that lasts.
     */
    private RecyclerView.Adapter
            adapter;
    /**
     * featuredList feeds featureRecyclerView through InFocusAdapter and articleList feeds
     * recyclerView. Both are recreated empty by the init methods and by loadOfflineArticles. Their
     * combined size is compared with totalArticles to tell whether every article has been loaded.
     */
    private List<ArticleSummary>
            articleList,
            featuredList;
    private RecyclerView
            recyclerView,
            featureRecyclerView;
    private LinearLayout
            nestedContainer;
    private RelativeLayout
            errorLayout;
    private Button
            retryButton;
    /**
     * Connectivity check used before each request and to choose between online and offline
     * parsing.
     */
    private HelperUtils
            networkHelper;
    /**
     * A new receiver is created and registered on every pass through registerNetworkReceiver, and
     * unregistered in onPause.
     */
    private NetworkChangeReceiver
            networkReceiver;
    /**
     * The "PREFS_NAME" preferences, assigned in the init methods. Reads UID, PREFERENCE_SET,
     * NOTIFICATION_COUNT, NPS_CATEGORY and FEEDBACK_EXISTS; saveLaunchResponse writes the
     * notification and feedback keys into the same file.
     */
    private SharedPreferences
            prefs;
    /**
     * Assigned in onCreateView. Holds the cached article details (aemDetailsDao) and the NPS visit
     * data (npsDataDao).
     */
    private PerspectiveAppDatabase
            database;
    private NestedScrollView
            nestedScrollView;
    /**
     * Set when a list request starts and cleared in its success callback. loadMoreIfNeeded will
     * not start another page while it is set.
     */
    boolean
            isLoading;
    /**
     * Update prompt flags. softUpdateShown stops soft dialogs from stacking. softUpdateCancelled
     * blocks the soft dialog for the rest of this instance once Cancel is pressed.
     * forceUpdateShown is set when the soft dialog opens and cleared by the force dialog's Ok.
     */
    private boolean
            softUpdateShown = false,
            forceUpdateShown = false,
            softUpdateCancelled = false;
    /**
     * Counters from the last list response. totalMatch and totalArticles come from search_result,
     * and loadedCount is the number of featured articles. remainingCount is what checkLoadMore
     * compares, and remainingAtStart keeps remainingCount as it stood after the phone's first
     * page.
     */
    private int
            totalArticles = 0,
            totalMatch = 0,
            loadedCount = 0,
            remainingCount = 0,
            remainingAtStart = 0;

    /**
     * While true, handleListError does not show the retry view for an error that has no response.
     */
    private boolean
            isStopped = false;
    /**
     * Ids and modified dates of at most ten first-page articles, kept parallel by index. When the
     * cache is empty, ArticleCacheTask fetches details for every id listed here.
     */
    private final List<String> articleIds = new ArrayList<>();
    private final List<String> articleTimestamps = new ArrayList<>();
    /**
     * Set in onCreate and cleared after the first online page has been synced with the offline cache, so
     * that sync runs once per instance.
     */
    private boolean
            isFirstLoad;
    /**
     * Notification menu icon, assigned only in onPrepareOptionsMenu. updateNotificationBadge dereferences it, so it
     * is null until the menu has been prepared.
     */
    private LayerDrawable
            badgeDrawable;
    /**
     * Paging offset sent with each list request. handleArticleListResponse adds ten before
     * parsing, so the first page is parsed with offset 10 and the test offset < 11 means "first
     * page"; the second page is parsed with 20.
     */
    private int
            offset = 0;
    /**
     * Tablets only: the JSON of every received card joined with commas and no brackets, e.g. two
     * cards give "{...},{...}". Readers wrap it in "[" and "]" before parsing, and onSaveInstanceState saves it for
     * rotation.
     */
    private String
            storedData = "";
    /**
     * Bottom navigation view, looked up through getActivity() by the phone init method only.
     */
    private View
            footerView;
    View
            rootView;
    /**
     * True after state was restored on a tablet. loadInFocusList then redraws storedData instead
     * of sending a request. It is cleared by the tablet scroll listener, by a token retry, or when
     * storedData is empty.
     */
    private boolean
            isRotated;
    /**
     * Assigned in onAttach and cast to Activity or AppCompatActivity in several places, so the
     * host must be an AppCompatActivity.
     */
    private Context context;
    /**
     * Cursor set by the parse loops just before they call trackArticleId, trackArticleIdCapped or
     * addArticleToList; those methods read it instead of taking a parameter.
     */
    private ArticleSummary
            currentArticle;
    //feedback
    AlertDialog
            feedbackDialog;
    private RatingBar
            ratingBar;
    /**
     * Star value of the feedback dialog, five by default. onPause captures it from the bar, and the
     * next showFeedbackDialog puts it back.
     */
    private float
            rating = 5;
    private CheckBox
            designCheckBox,
            contentCheckBox,
            userExperienceCheckBox;
    private EditText
            commentInput;
    private TextView
            ratingTextView;
    /**
     * Dialog text kept across pauses: onPause copies the comment and the rating label here, and
     * showFeedbackDialog restores them. Tablets also save both in onSaveInstanceState.
     */
    private String
            savedComment = "",
            savedRatingText;
    /**
     * Labels of the checked feedback categories in click order, maintained by onClick. Restoring a
     * saved state replaces this list and leaves it null if the key is absent from the bundle.
     */
    private ArrayList<String>
            selectedCategories = new ArrayList<>();
    /**
     * Refreshed from the NPS table on every resume.
     */
    private int
            notNowCount;
    /**
     * Copied from FEEDBACK_EXISTS on resume. When true, the NPS table is emptied and the feedback
     * dialog is not offered.
     */
    private boolean
            feedbackExists;

    /**
     * Registered for the "INTENT_FILTER" action in onResume. Each broadcast rebuilds the menu and
     * redraws the badge from NOTIFICATION_COUNT.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.invalidateOptionsMenu();
            // updateNotificationBadge dereferences badgeDrawable, which exists only once onPrepareOptionsMenu has
            // prepared the menu.
            updateNotificationBadge(getActivity(), String.valueOf(prefs.getInt("NOTIFICATION_COUNT", 0)));
        }
    };


    /**
     * Anchored on the activity's drawer layout, so activity must already be bound by an init
     * method.
     */
    private void showOfflineSnackbar() {
        HelperUtils.showSnackbar(activity.findViewById(R.id.drawer_layout),
                context.getString(R.string.msg_no_internet_connection), context.getResources().getColor(R.color.snackbarBackGround), context.getResources().getColor(R.color.snackBartext));
    }

    /**
     * OFFLINE CACHE - Fetches the detail of an article for the offline cache.
     */
    private void fetchArticleDetail(String articleId, final boolean isUpdate) {
        // Builds the detail request for one article id. The reply goes to cacheArticleDetail,
        // which updates the cached row when isUpdate is true and inserts a new row otherwise.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("projectName", "perspectives");
            jsonObject.put("filterValue", articleId);
            jsonObject.put("uid", LocalCache.getUid());
            // "N" when the portrait_only resource is true and "Y" otherwise, telling the server
            // which layout the device uses.
            jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
            String requestString = jsonObject.toString();
            Log.d(TAG, "OFFLINE_CACHE Request Call articleID: " + articleId);
            PrcpClient client = new PrcpClient(getActivity());
            // Failures are only logged, so an article whose detail fetch fails stays out of the
            // offline cache until a later sync asks for it again.
            client.sendRequest(requestString, getResources().getString(R.string.sub_url_GET_ARTICLE_DETAIL_WITHOUT_STATICS), false, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, error.toString());
                }

                @Override
                public void onSuccess(String response) {
                    cacheArticleDetail(response, isUpdate);
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    /**
     * Load InFocus articles
     */
    private void loadInFocusList() {

        // After a tablet rotation no request is sent and the cards saved in storedData are shown
        // instead; the else branch acts only when portrait_only is false.
        if (!isRotated) {
            // Set before the request so that scrolling to the bottom cannot start a second request
            // for the same page.
            isLoading = true;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectName", "perspectives");
                // 0 for the first request, then 10, 20 and so on as handleArticleListResponse
                // advances it.
                jsonObject.put("offset", offset);
                jsonObject.put("filterBy", "infocus");
                jsonObject.put("filterValue", "0");
                // Falls back to 0 when no UID has been stored.
                jsonObject.put("uid", prefs.getInt("UID", 0));
                jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");

                String requestString = jsonObject.toString();

                PrcpClient client = new PrcpClient(getActivity());
                client.sendRequest(requestString, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                        handleListError(error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "Infocus list = " + offset + " " + response);
                        // Cleared before parsing so that checkLoadMore, reached from the scroll
                        // listener, can ask for the next page once this one is drawn.
                        isLoading = false;
                        handleArticleListResponse(response);
                        // Runs after every successful page. checkAppUpdate resets the stored
                        // update type to "normal" once it shows a dialog, so later pages do not
                        // repeat the prompt.
                        checkAppUpdate();
                    }
                });

            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");
            }
        } else if (!getResources().getBoolean(R.bool.portrait_only)) {
            // storedData holds bare comma-joined objects, so brackets are added to make a JSON
            // array.
            loadStoredArticles("[" + storedData + "]");
        }

    }

    /**
     * Hides the list and shows the error layout. Its retry button repeats loadInFocusList with the
     * unchanged offset, or shows the offline snackbar when there is no connection.
     */
    private void showRetryView() {
        nestedContainer.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkHelper.isNetworkAvailable()) {
                    loadInFocusList();
                } else {
                    // Skipped while the activity is finishing, because the snackbar is anchored in
                    // its layout.
                    if (!((Activity) context).isFinishing()) {
                        showOfflineSnackbar();
                    }
                }
            }
        });
    }

    /**
     * Prepares and shows the dialog built by setupFeedbackDialog. It wires the rating listener and
     * the category labels, shows the dialog, then restores saved input and attaches the button
     * handlers.
     */
    private void showFeedbackDialog() {
        Log.d(TAG, "showFeedBackDialog: ");
        // Starts from the five-star label; a saved label replaces it further down, once the dialog
        // is showing.
        ratingTextView.setText(R.string.txt_rating5);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Reads the bar instead of the callback argument, so the field matches what the
                // bar shows. The exact comparisons match whole stars only, so a value between two
                // stars keeps the previous label.
                InFocusFragment.this.rating = ratingBar.getRating();
                if (InFocusFragment.this.rating == 1) {
                    ratingTextView.setText(R.string.txt_rating1);
                } else if (InFocusFragment.this.rating == 2) {
                    ratingTextView.setText(R.string.txt_rating2);
                } else if (InFocusFragment.this.rating == 3) {
                    ratingTextView.setText(R.string.txt_rating3);
                } else if (InFocusFragment.this.rating == 4) {
                    ratingTextView.setText(R.string.txt_rating4);
                } else if (InFocusFragment.this.rating == 5) {
                    ratingTextView.setText(R.string.txt_rating5);
                }
                // A rating below one is pushed back to one. setRating fires this listener again,
                // and that second call sets the one-star label.
                if (InFocusFragment.this.rating < 1.0f) {
                    ratingBar.setRating(1);
                }

                Log.d(TAG, " " + rating + " " + fromUser);
            }
        });

        try {
            // NPS_CATEGORY holds the category array saved by saveLaunchResponse, and the labels
            // are taken by index 0, 1 and 2. If the stored text is not a JSON array with three
            // entries, the JSONException is logged and the boxes keep their layout text.
            JSONArray npsCategories = new JSONArray(prefs.getString("NPS_CATEGORY", ""));
            designCheckBox.setText(npsCategories.getString(0));
            userExperienceCheckBox.setText(npsCategories.getString(1));
            contentCheckBox.setText(npsCategories.getString(2));
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }

        // The fragment's own onClick keeps selectedCategories in step with these three boxes.
        designCheckBox.setOnClickListener(this);
        userExperienceCheckBox.setOnClickListener(this);
        contentCheckBox.setOnClickListener(this);

        // show() runs before the button lookups below. The Buttons returned for BUTTON_POSITIVE
        // and BUTTON_NEGATIVE then get their own click listeners.
        feedbackDialog.show();
        final Button positiveButton = feedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = feedbackDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // Restores input captured in onPause or read from a saved state, so a reopened dialog keeps
        // what had been typed.
        if (!TextUtils.isEmpty(savedComment)) {
            commentInput.setText(savedComment);
        }
        if (!TextUtils.isEmpty(savedRatingText)) {
            ratingTextView.setText(savedRatingText);
        }
        // Re-checks each box whose label equals a saved category. setChecked does not go through
        // onClick, so the list does not get a second copy of the label. The null check covers a
        // restored bundle that lacked the key.
        if (selectedCategories != null) {
            for (String string : selectedCategories) {
                if (string.equals(designCheckBox.getText().toString()))
                    designCheckBox.setChecked(true);
                if (string.equals(userExperienceCheckBox.getText().toString()))
                    userExperienceCheckBox.setChecked(true);
                if (string.equals(contentCheckBox.getText().toString()))
                    contentCheckBox.setChecked(true);
            }
        }
        // Applies the saved rating and reads it back, so rating holds the value the bar accepted.
        ratingBar.setRating(rating);
        rating = ratingBar.getRating();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit needs a connection, a rating above zero and at least one category,
                // checked in that order. Each failed check shows its own message and leaves the
                // dialog open.
                if (networkHelper.isNetworkAvailable()) {
                    if (rating <= 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.provide_rating), Toast.LENGTH_SHORT).show();
                    } else if (selectedCategories.size() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.nps_select_feedback_options), Toast.LENGTH_SHORT).show();
                    } else {
                        submitFeedback(feedbackDialog);
                    }
                } else {
                    showOfflineSnackbar();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not now sends a zero rating through submitNpsFeedback and closes the dialog
                // without waiting for the reply. It then records the refusal in the NPS table.
                submitNpsFeedback(feedbackDialog);
                Log.d(TAG, "dismissDialog: ");
                feedbackDialog.dismiss();
                database.npsDataDao().incrementNotNowCount();
            }
        });

        // Both buttons keep their text case. Submit is bold in the accent colour, and not now is
        // dark grey.
        feedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        feedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
        feedbackDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        feedbackDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_dark));
        feedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));

    }

    /**
     * Parses the first ten cards into the featured and the article lists.
     *
     * @throws JSONException
     */
    private void parseFeaturedArticles(JSONArray jsonArray) throws JSONException {
        // Used for offline phone data. It reads the first ten cards, or all of them when there
        // are fewer. Cards are split by their featured flag, e.g. flags Y then nine N put one
        // card in featuredList and nine in articleList.
        for (int i = 0; i < 10 && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ArticleSummary article = parseArticle(jsonObject);
            if (article.getFeatured().equalsIgnoreCase("Y")) {
                featuredList.add(article);
            } else {
                articleList.add(article);
            }
        }
    }

    /**
     * Phones only: shows the bottom navigation and draws the home entry at 0.4 alpha while the
     * other three entries stay fully opaque. The null check covers a host layout without a footer
     * view.
     */
    private void updateFooterAlpha() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
                View homeEntry = footerView.findViewById(R.id.navigation_footer_home_ll);
                homeEntry.setAlpha(0.4f);
                View forYouEntry = footerView.findViewById(R.id.navigation_footer_for_you_ll);
                forYouEntry.setAlpha(1);
                View mostPopularEntry = footerView.findViewById(R.id.navigation_footer_most_popular_ll);
                mostPopularEntry.setAlpha(1);
                View readingListEntry = footerView.findViewById(R.id.navigation_footer_reading_list_ll);
                readingListEntry.setAlpha(1);
            }
        }
    }

    /**
     * Starts MyPreferencesActivity through the host activity with request code 2, so the result
     * goes to the activity, not to this fragment. Without a connection it shows the snackbar
     * instead.
     */
    private void openPreferences() {
        if (!networkHelper.isNetworkAvailable()) {
            HelperUtils.showSnackbar(activity.findViewById(R.id.drawer_layout),
                    context.getString(R.string.msg_no_internet_connection), context.getResources().getColor(R.color.snackbarBackGround), context.getResources().getColor(R.color.snackBartext));

        } else {
            Intent intent = new Intent(context, MyPreferencesActivity.class);
            activity.startActivityForResult(intent, 2);
        }
    }

    /**
     * Update the visibility of the preferences footer
     */
    private void updatePreferenceFooter() {
        // Shown only while no preferences are set and everything has been loaded. For example,
        // totalArticles 12 with 2 featured and 10 listed shows it, while 10 of 12 loaded hides it.
        if (prefs.getString("PREFERENCE_SET", "N").equalsIgnoreCase("N")
                && totalArticles == (articleList.size() + featuredList.size())) {
            footerLayout.setVisibility(View.VISIBLE);
            setPrefButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!networkHelper.isNetworkAvailable()) {
                        HelperUtils.showSnackbar(activity.findViewById(R.id.drawer_layout),
                                context.getString(R.string.msg_no_internet_connection), context.getResources().getColor(R.color.snackbarBackGround), context.getResources().getColor(R.color.snackBartext));

                    } else {
                        Intent intent = new Intent(context, MyPreferencesActivity.class);
                        activity.startActivityForResult(intent, 2);
                    }
                }
            });
        } else {
            footerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Load Initial Data
     */
    private void loadInitialData() {
        // Online, it always ends in a list request. Offline, it redraws rotation data or the
        // cached list, depending on what is already on screen.
        if (networkHelper.isNetworkAvailable()) {

            // A rotation flag with no stored cards would only redraw an empty array, so the flag
            // is dropped and a real request is sent.
            if (isRotated && (storedData == null || "".equalsIgnoreCase(storedData))) {
                isRotated = false;
            }
            // Goes back to the first page only when nothing is on screen, so a restored tablet
            // offset survives.
            resetOffsetIfEmpty();
            loadInFocusList();

        } else {
            // Offline tablets with stored cards redraw them. Otherwise the last cached list
            // response is parsed, but only when both lists are empty; lists that already hold
            // articles are left alone.
            if (isRotated && storedData != null && !"".equalsIgnoreCase(storedData)) {
                Log.d(TAG, "storedatafor === " + storedData);
                if (!getResources().getBoolean(R.bool.portrait_only)) {
                    loadStoredArticles("[" + storedData + "]");
                }
            } else if (featuredList != null
                    && featuredList.isEmpty()
                    && articleList != null
                    && articleList.isEmpty()) {
                loadOfflineArticles();
            }
        }
    }

    /**
     * Reload the article list
     */
    private void reloadArticles() {
        // Fetches the page at the current offset; offline it shows the snackbar unless the
        // activity is finishing.
        if (networkHelper.isNetworkAvailable()) {
            loadInFocusList();
        } else {
            if (!((Activity) context).isFinishing()) {
                showOfflineSnackbar();
            }
        }
    }

    /**
     * Add article Ids to list for offline cache call
     */
    private void trackArticleId() {
        // Stops at ten ids, the size of the offline cache batch. articleTimestamps grows in step
        // with it, so index i pairs an id with its modified date.
        if (articleIds.size() < 10) {
            articleIds.add(currentArticle.getArticleId());
            articleTimestamps.add(currentArticle.getModifiedDate());
        }
    }


    private void loadMoreIfNeeded(boolean isLoadMoreRequired) {

        // isLoading blocks overlapping page requests; the flag from checkLoadMore decides whether
        // a page is wanted at all.
        if (!isLoading) {
            if (isLoadMoreRequired) {
                reloadArticles();
            }
        }
    }

    /**
     * Submit the feedback
     */
    private void submitFeedback(final AlertDialog dialog) {
        // Labels are joined with a trailing comma, e.g. x and y become "x,y,". The submit button
        // has already rejected an empty selection.
        String categoryValue = "";
        for (String category : selectedCategories) {
            categoryValue = categoryValue + category + ",";
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", prefs.getInt("UID", 0));
            // rating is the float read from the bar, and the comment is sent exactly as typed,
            // possibly empty.
            jsonObject.put("rating", rating);
            jsonObject.put("category", categoryValue);
            jsonObject.put("comment", commentInput.getText().toString());
            String requestString = jsonObject.toString();

            PrcpClient client = new PrcpClient(getActivity());
            client.sendRequest(requestString, getResources().getString(R.string.sub_url_feedback), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    // A 403 leads to a token fetch followed by registerDevice, through
                    // handleSubmitError and handleSubmitRetry.
                    handleSubmitError(error);
                }

                @Override
                public void onSuccess(String response) {
                    Log.i("VOLLEY", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Log.i(TAG, "Feedback Response" + response);
                        // success is compared as text. "true" dismisses with a success snackbar
                        // and marks the session pending, which stops onResume from offering the dialog
                        // again. "false" dismisses and shows the server message, and any other
                        // value dismisses with a generic message. A reply without success throws;
                        // this is logged and the dialog stays open.
                        if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                            Log.i(TAG, "Feedback Response" + jsonObject.getString("message"));
                            HelperUtils.showSnackbar(getActivity().findViewById(R.id.drawer_layout),
                                    jsonObject.getString("message"), getResources().getColor(R.color.snackbarBackGround_success), getResources().getColor(R.color.snackBartext));
                            SessionState.getInstance().setPending(true);
                            dialog.dismiss();
                        } else if (jsonObject.getString("success").equalsIgnoreCase("false")) {
                            dialog.dismiss();
                            HelperUtils.showSnackbar(getActivity().findViewById(R.id.drawer_layout),
                                    jsonObject.getString("message"), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
                        } else {
                            dialog.dismiss();
                            HelperUtils.showSnackbar(getActivity().findViewById(R.id.drawer_layout),
                                    getResources().getString(R.string.NullResponseFromServer), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "ExceptionJSON Exception");
                    }
                }
            });

        } catch (JSONException e) {

            Log.e(TAG, "ExceptionJSON Exception");
        }
    }

    /**
     * Starts again from the first page when nothing has been loaded yet.
     */
    private void resetOffsetIfEmpty() {
        // On tablets a restored rotation keeps its saved offset even with empty lists, because
        // loadInFocusList will redraw storedData instead of requesting page zero.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (featuredList != null
                    && featuredList.isEmpty()
                    && articleList != null
                    && articleList.isEmpty()) {
                offset = 0;
            }
        } else {
            if (!isRotated && featuredList != null
                    && featuredList.isEmpty()
                    && articleList != null
                    && articleList.isEmpty()) {
                offset = 0;
            }
        }
    }

    /**
     * Called after notification data changes so that the options menu, and with it the badge, is
     * rebuilt.
     */
    private void refreshMenu() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Check if app update is needed
     */
    private void checkAppUpdate() {
        // The update type is read from MyApplication's getUpgradeType value. "force" shows the force
        // dialog unless forceUpdateShown is set. "soft" shows the soft dialog once unless it was
        // cancelled. Both first reset the value to "normal".
        if (MyApplication.getInstance() != null
                && MyApplication.getInstance().getUpgradeType() != null
                && MyApplication.getInstance().getUpgradeType().equalsIgnoreCase("force")){
            if (!forceUpdateShown) {
                MyApplication.getInstance().setUpgradeType("normal");
                showForceUpdateDialog();
            }
        } else if (MyApplication.getInstance() != null
                && MyApplication.getInstance().getUpgradeType() != null
                && MyApplication.getInstance().getUpgradeType().equalsIgnoreCase("soft")) {
            if (!softUpdateCancelled && !softUpdateShown) {
                softUpdateShown = true;
                MyApplication.getInstance().setUpgradeType("normal");
                showSoftUpdateDialog();
            }
        }
    }

    /**
     * Parses the article list response on phones.
     *
     * @throws JSONException
     */
    private void parsePortraitResponse(String response) throws JSONException {
        // The counts arrive as strings and go through Integer.parseInt before any card is handled.
        JSONObject result = new JSONObject(response);
        JSONObject searchResult = result.getJSONObject("search_result");
        JSONArray cards = searchResult.getJSONArray("cards");
        totalMatch = Integer.parseInt(searchResult.getString("totalMatch"));
        totalArticles = Integer.parseInt(searchResult.getString("totalArticles"));
        // Non-empty page: the first page (offset below 11 after the increment) replaces the cached
        // list response in LocalCache and clears both lists; later pages append to them.
        if (cards.length() != 0) {
            if (offset < 11) {
                LocalCache.setInFocusCacheData(response);
                featuredList.clear();
                articleList.clear();
            }

            // Online parsing sorts every card by its featured flag and may sync the offline cache.
            // Offline parsing takes only the first ten cards.
            if (networkHelper.isNetworkAvailable()) {
                parseOnlineArticles(cards);
            } else {
                parseFeaturedArticles(cards);
            }
            // loadedCount counts featured articles only. For example, 2 featured out of totalMatch
            // 25 gives remainingCount and remainingAtStart of 23 on the first page; on later pages
            // remainingCount is simply totalMatch.
            loadedCount = featuredList.size();
            featureRecyclerView.setVisibility(View.VISIBLE);
            InFocusAdapter featureAdapter = new InFocusAdapter(getActivity(), featuredList);
            featureRecyclerView.setAdapter(featureAdapter);

            if (offset < 11) {
                remainingCount = totalMatch - loadedCount;
                remainingAtStart = (totalMatch - loadedCount);
            } else {
                remainingCount = totalMatch;
            }
            if (articleList.size() == 0) {
                recyclerView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                // createDeviceAdapter chooses by portrait_only, which is always true on this
                // path, so it builds the ArticleAdapter with (true, true).
                createDeviceAdapter();
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            nestedContainer.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {
            // An empty page past the end, e.g. offset 30 with totalArticles 25, leaves the list as
            // it is; otherwise the retry layout replaces it.
            if (offset <= totalArticles) {
                nestedContainer.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (networkHelper.isNetworkAvailable()) {
                            loadInFocusList();
                        } else {
                            if (!((Activity) context).isFinishing()) {
                                showOfflineSnackbar();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Parses the article list response on tablets.
     *
     * @throws JSONException
     */
    private void parseLandscapeResponse(String response) throws JSONException {
        JSONObject result = new JSONObject(response);
        JSONObject searchResult = result.getJSONObject("search_result");
        JSONArray cards = searchResult.getJSONArray("cards");
        totalMatch = Integer.parseInt(searchResult.getString("totalMatch"));
        totalArticles = Integer.parseInt(searchResult.getString("totalArticles"));
        if (cards.length() != 0) {
            if (offset < 11) {
                LocalCache.setInFocusCacheData(response);
                featuredList.clear();
                articleList.clear();
            }
            if (networkHelper.isNetworkAvailable()) {
                // A separating comma goes in before this page's cards are appended, so successive
                // pages form one comma-joined list.
                if (!"".equalsIgnoreCase(storedData)) {
                    storedData += ",";
                }
                List<ArticleSummary> firstOfflinePage = new ArrayList<>();
                // The tracked ids are rebuilt from this page; parseOnlineLandscapeArticles tracks
                // ids only while offset is below 11.
                articleIds.clear();
                parseOnlineLandscapeArticles(cards, firstOfflinePage);

                // The sync uses the first ten cards of the first online page and runs once per
                // instance, because isFirstLoad is cleared here.
                if (offset < 11 && isFirstLoad) {
                    syncOfflineCache(firstOfflinePage);
                    isFirstLoad = false;
                }
            } else { // offline mode
                // Offline tablets read the first ten cached cards; card 0 goes to featuredList and
                // the rest to articleList.
                parseOfflineLandscapeArticles(cards);
            }
            loadedCount = featuredList.size();
            featureRecyclerView.setVisibility(View.VISIBLE);
            InFocusAdapter featureAdapter = new InFocusAdapter(getActivity(), featuredList);
            featureRecyclerView.setAdapter(featureAdapter);
            // Sets remainingCount, rebuilds the tablet adapter and decides the preference footer.
            updateArticleCount();
            nestedContainer.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {
            if (offset <= totalArticles) {
                nestedContainer.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (networkHelper.isNetworkAvailable()) {
                            loadInFocusList();
                        } else {
                            if (!((Activity) context).isFinishing()) {
                                showOfflineSnackbar();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Chooses the adapter for the article list from the preference state and the device type.
     */
    private void createArticleAdapter() {
        // Phone without preferences: totalArticles 12 with 2 featured and 10 listed picks
        // AllArticlesAdapter, while fewer loaded picks ArticleAdapter with a fourth argument of
        // true. Tablets always use ArticleAdapter with false there, and without preferences they
        // also wire the preferences button.
        if (prefs.getString("PREFERENCE_SET", "N").equalsIgnoreCase("N")) {
            if (context.getResources().getBoolean(R.bool.portrait_only)) {
                if (totalArticles == (articleList.size() + featuredList.size())) {
                    adapter = new AllArticlesAdapter(getActivity(), articleList, true);
                } else {
                    adapter = new ArticleAdapter(context, articleList, true, true, getActivity());
                }
            } else {
                adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
                setPrefButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPreferences();
                    }
                });
            }
        } else {
            if (context.getResources().getBoolean(R.bool.portrait_only)) {
                adapter = new ArticleAdapter(context, articleList, true, true, getActivity());
            } else {
                footerLayout.setVisibility(View.GONE);
                adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
            }
        }
    }

    /**
     * Loads the article list again after the token refresh
     *
     * @param response token response
     */
    private void reloadListAfterTokenRefresh(String response) {
        // An empty token response ends the retry silently. Otherwise isRotated is cleared so that
        // loadInFocusList really sends a request.
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (networkHelper.isNetworkAvailable()) {
                isRotated = false;
                loadInFocusList();
            } else if (!((Activity) context).isFinishing()) {
                showOfflineSnackbar();
            }
        }
    }

    /**
     * Handle the failure scenario from the load list API call
     *
     * @param error The error message
     */
    private void handleListError(VolleyError error) {
        // When error.networkResponse is non-null and its statusCode value is 403, a new token is fetched and the list is
        // reloaded after it; any other value shows the retry view. When error.networkResponse is null, the retry
        // view appears only if the activity is not finishing and isStopped is false.
        com.android.volley.NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            if (networkResponse.statusCode == 403) {
                PrcpClient client = new PrcpClient(getActivity());
                client.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String response) {
                        reloadListAfterTokenRefresh(response);
                    }
                });
            } else {
                showRetryView();
            }
        } else {
            if (!((Activity) context).isFinishing() && !isStopped) {
                showRetryView();
            }
        }
    }

    private ArticleSummary parseArticle(JSONObject card) {
        return ArticleSummary.fromJson(card);
    }

    private ArticleDetail parseCacheArticle(JSONObject card) {
        return ArticleDetail.fromJson(card);
    }

    /**
     * @param view Root view of the fragment
     */
    private void initPortraitViews(View view) {
        // Binds the phone views, creates empty lists, assigns activity, networkHelper and prefs,
        // and installs the bottom-reached listener. Every loading method depends on these
        // assignments, so this must run before loadInitialData.
        footerView = getActivity().findViewById(R.id.footer);
        featureRecyclerView = view.findViewById(R.id.feature_recycler_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        errorLayout = view.findViewById(R.id.layout_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);
        nestedContainer = view.findViewById(R.id.nested_container);

        featuredList = new ArrayList<>();
        articleList = new ArrayList<>();

        featureRecyclerView.setLayoutManager(new LinearLayoutManager(context.getApplicationContext()));
        featureRecyclerView.setItemAnimator(new DefaultItemAnimator());
        featureRecyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        // A one-pixel divider in colour 6f6f6f between list rows; the tablet grid has none.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), context.getResources().getColor(R.color.color_6f6f6f), 1f, true);
        recyclerView.addItemDecoration(itemDecoration);
        nestedScrollView = view.findViewById(R.id.nested);
        activity = (AppCompatActivity) view.getContext();
        networkHelper = new HelperUtils(getContext());
        nestedScrollView.getParent().requestChildFocus(nestedScrollView, nestedScrollView);
        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        // An adapter is set at once so the list is never without one before the first response.
        adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
        recyclerView.setAdapter(adapter);

        // Fires on every scroll change. checkLoadMore decides from the counters whether a page is
        // due, and loadMoreIfNeeded ignores the call while isLoading is set.
        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Grab the last child placed in the ScrollView, we need it to determinate the bottom position.
                View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                // Calculate the scrolldiff
                int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
                // if diff is zero, then the bottom has been reached
                if (diff == 0) {
                    // notify that we have reached the bottom
                    checkLoadMore();
                }
            }
        });
    }

    /**
     * Handle the failure scenario from the NPS "not now" submission
     *
     * @param error The error message
     */
    private void handleFeedbackError(VolleyError error) {
        // Only a 403 is acted on: a new token is fetched and handleNpsRetry calls registerDevice.
        // Other failures of the not-now submission are dropped.
        com.android.volley.NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            if (networkResponse.statusCode == 403) {
                PrcpClient client = new PrcpClient(getActivity());
                client.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String response) {
                        handleNpsRetry(response);
                    }
                });
            }
        }
    }

    /**
     * Handle the failure scenario from the submit feedback API call
     *
     * @param error The error message
     */
    private void handleSubmitError(VolleyError error) {
        // Same handling for the submit path: only a 403 leads to a token fetch and then
        // registerDevice through handleSubmitRetry.
        com.android.volley.NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            if (networkResponse.statusCode == 403) {
                PrcpClient client = new PrcpClient(getActivity());
                client.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String response) {
                        handleSubmitRetry(response);
                    }
                });
            }
        }
    }

    private void refreshAdapter() {
        // With preferences set, the standard adapter is put back, and the footer is hidden on
        // tablets. Without preferences, the adapter is rebuilt through setupPreferenceAdapter only
        // when articleList is not empty.
        if (isAdapterReady) {
            if (prefs.getString("PREFERENCE_SET", "N").equalsIgnoreCase("Y")) {
                if (context.getResources().getBoolean(R.bool.portrait_only)) {
                    adapter = new ArticleAdapter(context, articleList, true, true, getActivity());
                } else {
                    footerLayout.setVisibility(View.GONE);
                    adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
                }
                recyclerView.setAdapter(adapter);
            } else if (prefs.getString("PREFERENCE_SET", "N").equalsIgnoreCase("N")) {
                if (articleList.size() > 0) {
                    setupPreferenceAdapter();
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Registers the device again after the token refresh
     *
     * @param response token response
     */
    private void handleNpsRetry(String response) {
        // A non-empty token reply repeats the launch call when online; an empty reply is ignored.
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (networkHelper.isNetworkAvailable()) {
                registerDevice();
            } else {
                showOfflineSnackbar();
            }
        }
    }


    /**
     * Handle app update
     */
    private void checkUpdateState() {
        // "normal" with forceUpdateShown set offers the soft dialog once unless it was cancelled,
        // and "normal" without it shows the force dialog. "soft" offers the soft dialog once, and
        // "force" always shows the force dialog. The stored type is not reset here, unlike in
        // checkAppUpdate.
        if (MyApplication.getInstance().getUpgradeType() != null
                && MyApplication.getInstance().getUpgradeType().equalsIgnoreCase("normal")) {
            if (forceUpdateShown
            ) {
                if (!softUpdateShown && !softUpdateCancelled) {
                    softUpdateShown = true;
                    showSoftUpdateDialog();
                }
            } else {
                showForceUpdateDialog();
            }
        } else if (MyApplication.getInstance().getUpgradeType() != null
                && MyApplication.getInstance().getUpgradeType().equalsIgnoreCase("soft")) {
            if (!softUpdateCancelled && !softUpdateShown) {
                softUpdateShown = true;
                showSoftUpdateDialog();
            }
        } else if (MyApplication.getInstance().getUpgradeType() != null && MyApplication.getInstance().getUpgradeType().equalsIgnoreCase("force")) {
            showForceUpdateDialog();
        }
    }


    /**
     * Registers the device again after the token refresh
     *
     * @param response token response
     */
    private void handleSubmitRetry(String response) {
        // Repeats the launch call after a non-empty token reply; offline it shows the snackbar.
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (networkHelper.isNetworkAvailable()) {
                registerDevice();
            } else {
                showOfflineSnackbar();
            }
        }
    }

    /**
     * Set the adapter with the prefernece
     */
    private void setupPreferenceAdapter() {
        // Phone: AllArticlesAdapter once everything is loaded, ArticleAdapter otherwise. Tablet:
        // ArticleAdapter with its third argument false, unlike the other tablet paths, plus the
        // preferences button handler.
        if (context.getResources().getBoolean(R.bool.portrait_only)) {
            if (totalArticles == (articleList.size() + featuredList.size())) {
                adapter = new AllArticlesAdapter(getActivity(), articleList, true);
            } else {
                adapter = new ArticleAdapter(context, articleList, true, true, getActivity());
            }
        } else {
            adapter = new ArticleAdapter(context, articleList, false, false, getActivity());
            setPrefButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!networkHelper.isNetworkAvailable()) {
                        HelperUtils.showSnackbar(activity.findViewById(R.id.drawer_layout),
                                context.getString(R.string.msg_no_internet_connection), context.getResources().getColor(R.color.snackbarBackGround), context.getResources().getColor(R.color.snackBartext));

                    } else {
                        Intent intent = new Intent(context, MyPreferencesActivity.class);
                        activity.startActivityForResult(intent, 2);
                    }
                }
            });

        }
    }

    /**
     * Add article Ids to list for offline cache call
     */
    private void trackArticleIdCapped() {
        // Same ten-entry cap as trackArticleId, used by parseOnlineArticles.
        if (articleIds.size() < 10) {
            articleIds.add(currentArticle.getArticleId());
            articleTimestamps.add(currentArticle.getModifiedDate());
        }
    }

    /**
     * Parses the first ten cards offline, keeping them for rotation on tablets.
     *
     * @throws JSONException
     */
    private void parseOfflineLandscapeArticles(JSONArray cards) throws JSONException {
        // Reads the first ten cards, or all of them when there are fewer. Position decides
        // the list: card 0 is featured and cards 1 to 9 go to articleList, whatever their featured
        // flag.
        for (int i = 0; i < 10 && i < cards.length(); ++i) {
            JSONObject jsonObject = cards.getJSONObject(i);
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                storedData = storedData + (jsonObject.toString());
                if (i < cards.length() - 1) {
                    storedData = storedData + (",");
                }
            }

            ArticleSummary article = parseArticle(jsonObject);
            if (i == 0) {
                featuredList.add(article);
            } else {
                articleList.add(article);
            }
        }
    }

    /**
     * @param articleList      - List of articles received from online
     * @param localDetailsList - List of articles details from Offline DB
     */
    private void removeStaleCache(List<ArticleSummary> articleList, List<AemDetailsEntity> localDetailsList) {
        // Deletes every cached detail whose id is missing from the given articles, e.g. a cache of
        // A and C checked against a page of A and B deletes C. Each cached row is compared with
        // every article in turn.
        for (int i = 0; i < localDetailsList.size(); i++) {
            AemDetailsEntity cachedDetail = localDetailsList.get(i);
            boolean isStale = true;
            for (int j = 0; j < articleList.size(); j++) {
                ArticleSummary article = articleList.get(j);
                if (cachedDetail.getArticleId().equals(article.getArticleId())) {
                    isStale = false;
                    break;
                }
            }
            if (isStale) {
                database.aemDetailsDao().deleteByArticleId(cachedDetail.getArticleId());

            }
        }
    }

    /**
     * Phone online parser. First-page cards go to featuredList or articleList by flag, with the
     * first ten also collected for the cache sync; later pages append all their cards to
     * articleList.
     */
    private void parseOnlineArticles(JSONArray cards) throws JSONException {
        List<ArticleSummary> firstOfflinePage = new ArrayList<>();
        articleIds.clear();
        for (int i = 0; i < cards.length(); ++i) {
            JSONObject jsonObject = cards.getJSONObject(i);
            currentArticle = parseArticle(jsonObject);

            if (offset < 11) {
                trackArticleIdCapped();
                if (currentArticle.getFeatured().equalsIgnoreCase("Y")) {
                    featuredList.add(currentArticle);
                } else {
                    articleList.add(currentArticle);
                }
                if (i < 10)
                    firstOfflinePage.add(currentArticle);
            } else {
                articleList.add(currentArticle);
            }
        }
        // Syncs the cache only for the first page of the first load, using at most ten articles.
        if (offset < 11 && isFirstLoad) {
            syncOfflineCache(firstOfflinePage);
            isFirstLoad = false;
        }
    }

    /**
     * Redraws the badge from the stored count whenever the fragment resumes.
     */
    private void refreshBadgeOnResume() {
        try {
            Log.i(TAG, "inside onResume InFocusFragment" + String.valueOf(prefs.getInt("NOTIFICATION_COUNT", 0)));
            // The NullPointerException catch covers a resume before onPrepareOptionsMenu has assigned badgeDrawable.
            updateNotificationBadge(getActivity(), String.valueOf(prefs.getInt("NOTIFICATION_COUNT", 0)));

        } catch (NullPointerException ex) {
            Log.i("TAG", "JSON Exception");
        }
    }

    /**
     * Tablet counterpart of the counting in parsePortraitResponse; remainingAtStart is not set
     * here.
     */
    private void updateArticleCount() {
        if (offset < 11) {
            remainingCount = totalMatch - loadedCount;
        } else {
            remainingCount = totalMatch;
        }

        if (articleList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
            recyclerView.setAdapter(adapter);
            updatePreferenceFooter();
        }
    }

    /**
     * Picks the phone or tablet form of ArticleAdapter by portrait_only.
     */
    private void createDeviceAdapter() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            adapter = new ArticleAdapter(context, articleList, true, true, getActivity());
        } else {
            adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
        }
    }

    /**
     * @param view Root view of the fragment
     */
    private void initLandscapeViews(View view) {
        // Binds the tablet views the same way as initPortraitViews, plus the preference footer,
        // which stays hidden until updatePreferenceFooter decides otherwise.
        footerLayout = view.findViewById(R.id.lyt_footer);
        footerLayout.setVisibility(View.GONE);
        setPrefButton = view.findViewById(R.id.set_pref);
        featureRecyclerView = view.findViewById(R.id.feature_recycler_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        errorLayout = view.findViewById(R.id.layout_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);
        nestedContainer = view.findViewById(R.id.nested_container);

        featuredList = new ArrayList<>();
        articleList = new ArrayList<>();

        featureRecyclerView.setLayoutManager(new LinearLayoutManager(context.getApplicationContext()));
        featureRecyclerView.setItemAnimator(new DefaultItemAnimator());
        featureRecyclerView.setNestedScrollingEnabled(false);

        GridLayoutManager layoutManager;
        // Three grid columns in landscape and two otherwise, chosen once when the view is created;
        // a rotation rebuilds the view and chooses again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(context.getApplicationContext(), 3);
        } else {
            layoutManager = new GridLayoutManager(context.getApplicationContext(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);

        nestedScrollView = view.findViewById(R.id.nested);
        activity = (AppCompatActivity) view.getContext();
        networkHelper = new HelperUtils(getContext());
        nestedScrollView.getParent().requestChildFocus(nestedScrollView, nestedScrollView);
        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
        recyclerView.setAdapter(adapter);

        // Same bottom test as on phones, but only while not everything is loaded; for example, 12
        // of 12 loaded skips it. isRotated is cleared so the next load goes to the network instead
        // of storedData.
        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
                if (diff == 0) {
                    if (totalArticles != (featuredList.size() + articleList.size())) {
                        isRotated = false;
                        checkLoadMore();
                    }
                }
            }
        });
    }

    /**
     * Stores an article detail in the offline cache.
     *
     * @return the id of the inserted row, or 0 if nothing was inserted
     */
    private long insertCachedArticle(ArticleDetail article, String detailResponse) {
        // detailResponse is the whole detail response, stored trimmed. If either argument is null,
        // nothing is written and 0 is returned.
        long insertID = 0;
        if (article != null && detailResponse != null) {
            AemDetailsEntity aemDetailsObject = new AemDetailsEntity();
            aemDetailsObject.setArticleId(article.getArticleId());
            aemDetailsObject.setUpdatedTime(article.getModifiedDate());
            aemDetailsObject.setAemResponse(detailResponse.trim());
            insertID = database.aemDetailsDao().insert(aemDetailsObject);
            Log.d(TAG, "OFFLINE CACHE Inserted Data:" + article.getArticleId() + "..." + insertID);
        }

        return insertID;
    }


    /**
     * @param articleList - List of articles received from online
     */
    private void syncOfflineCache(List<ArticleSummary> articleList) {
        // An empty cache starts ArticleCacheTask with an empty id, which fetches every tracked id.
        // A non-empty cache is reconciled with the page: new or changed articles are fetched, and
        // cached ones missing from the page are deleted.
        List<AemDetailsEntity> localDetailList = database.aemDetailsDao().getAll();
        if (localDetailList == null || localDetailList.isEmpty()) { // offline db is empty
            ArticleCacheTask task = new ArticleCacheTask();
            task.execute("");
        } else {
            if (!localDetailList.isEmpty()) {
                syncArticleChanges(articleList, localDetailList);
                removeStaleCache(articleList, localDetailList);
            }
        }
    }

    /**
     * Fetches article details for the offline cache: all tracked ids for an empty id,
     * otherwise the given id, inserted when flagged "newArticleFound" and updated else.
     */
    private class ArticleCacheTask extends AsyncTask<String, String, String> {
        String articleId = "";

        @Override
        protected String doInBackground(String... strings) {
            // Nothing is fetched while articleIds is empty, even for an explicit id, so the
            // tracked ids must be filled before the task runs.
            if (!articleIds.isEmpty()) {
                if (!strings[0].equals("")) {
                    articleId = strings[0];
                    // The second argument "newArticleFound" selects an insert; without it, the
                    // stored row for the id is updated.
                    if (strings.length > 1 && strings[1] != null && strings[1].equalsIgnoreCase("newArticleFound")) {
                        fetchArticleDetail(articleId, false);
                    } else {
                        fetchArticleDetail(articleId, true);
                    }
                } else {
                    for (int i = 0; i < articleIds.size(); i++) {
                        articleId = articleIds.get(i);
                        fetchArticleDetail(articleId, false);
                    }
                }
            }
            return null;
        }
    }


    /**
     * Initialise NPS feedback dialog
     */
    private void setupFeedbackDialog() {
        // Built once per view creation. Its views are kept in fields so that showFeedbackDialog,
        // onClick and onPause can read and restore them. The null arguments leave the button actions to
        // showFeedbackDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogeTheme);
        builder.setPositiveButton(R.string.nps_submit, null);
        builder.setNegativeButton(R.string.nps_notnow, null);
        builder.setCancelable(false);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_feedback_and_rating, null);
        builder.setView(view);
        feedbackDialog = builder.create();
        ratingBar = view.findViewById(R.id.rating_bar);
        ratingTextView = view.findViewById(R.id.rating_text_value);
        designCheckBox = view.findViewById(R.id.cb_design);
        userExperienceCheckBox = view.findViewById(R.id.cb_user_experience);
        contentCheckBox = view.findViewById(R.id.cb_content);
        commentInput = view.findViewById(R.id.comment_input);
        ratingBar.setRating(rating);
    }


    /**
     * Calls the launch API with the device details.
     */
    private void registerDevice() {
        // The payload carries the device id, the push token (possibly null), the app version and
        // the model; a reply goes to saveLaunchResponse. If the package lookup fails, the version
        // is sent as an empty string.
        final String regId = prefs.getString("regId", null);
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String versionName = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "File not found error");
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_id", android_id);
            jsonObject.put("is_android", "Y");
            jsonObject.put("notification_token", regId);
            jsonObject.put("ver", versionName);
            jsonObject.put("device_OS", "Android");
            jsonObject.put("device_type", DeviceInfo.getModel());
            jsonObject.put("app_type", "AndroidApp");
            // Logs only whether a token exists, never its value.
            Log.d(TAG, "notification_token present: " + (regId != null));

            String requestString = jsonObject.toString();

            PrcpClient client = new PrcpClient(getActivity());
            client.sendRequest(requestString, getResources().getString(R.string.sub_url_LAUNCH), false, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    com.android.volley.NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                    } else {
                        prefs.getInt("UID", 0);
                    }
                }

                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "Launch API: " + response);
                    saveLaunchResponse(response);
                }
            });
        } catch (JSONException e) {

            Log.e(TAG, "Infocus Fragment inside total exceptionJSON Exception");
        }
    }

    /**
     * @param response - Response from the Launch API
     */
    private void saveLaunchResponse(String response) {
        // Exception code "-11" sends the user to DownTimeActivity and finishes the host. A reply
        // without success then throws, and the JSONException is logged.
        if (response != null) {
            try {
                JSONObject getJsonObject = new JSONObject(response);
                if (!getJsonObject.has("success")) {
                    if (getJsonObject.has("exceptionCode")) {
                        if (getJsonObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                            startActivity(new Intent(getContext(), DownTimeActivity.class));
                            getActivity().finish();
                        }
                    }
                }
                JSONObject getPreferenceJsonObject = new JSONObject(response);
                if (getPreferenceJsonObject.getString("success").equalsIgnoreCase("true")) {
                    JSONObject launchData = new JSONObject(response).getJSONObject("data");
                    JSONArray categories = new JSONArray();
                    // categoriesForFeedback and feedbackExists are optional and default to an
                    // empty array and true. n_enabled and n_count are required, and a missing one
                    // throws before anything is saved.
                    if (launchData.has("categoriesForFeedback")) {
                        categories = launchData.getJSONArray("categoriesForFeedback");
                    }
                    String notificationStatus = launchData.getString("n_enabled");
                    int notificationCount = launchData.getInt("n_count");
                    boolean isFeedbackExists = true;
                    if (launchData.has("feedbackExists")) {
                        isFeedbackExists = launchData.getBoolean("feedbackExists");
                    }
                    // Written to the same "PREFS_NAME" file that prefs reads. refreshMenu
                    // afterwards lets the menu pick up the new NOTIFICATION_COUNT.
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).edit();
                    editor.putString("NOTIFICATION_STATUS", notificationStatus);
                    editor.putInt("NOTIFICATION_COUNT", notificationCount);
                    editor.putString("NPS_CATEGORY", categories.toString());
                    editor.putBoolean("FEEDBACK_EXISTS", isFeedbackExists);
                    editor.apply();
                    editor.commit();
                    refreshMenu();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");
            }
        }
    }

    /**
     * @param articleList      - List of articles received from online
     * @param localDetailsList - List of articles details from Offline DB
     */
    private void syncArticleChanges(List<ArticleSummary> articleList, List<AemDetailsEntity> localDetailsList) {
        // For network articles A and B against cached A with an older date and C: A matches and,
        // because its date differs, is fetched for an update. B matches nothing and is fetched for
        // an insert.
        for (int i = 0; i < articleList.size(); i++) {
            ArticleSummary articleFromNetwork = articleList.get(i);
            boolean isNewArticleFound = false;
            for (int j = 0; j < localDetailsList.size(); j++) {
                AemDetailsEntity articleFromLocal = localDetailsList.get(j);
                if (articleFromNetwork.getArticleId().equals(articleFromLocal.getArticleId())) {
                    // Same id with a different modified date: the cached detail is fetched again
                    // and updated.
                    if (!articleFromNetwork.getModifiedDate().equals(articleFromLocal.getUpdatedTime())) {
                        // article modificationdate updated. Fetching new content
                        ArticleCacheTask task = new ArticleCacheTask();
                        task.execute(articleFromNetwork.getArticleId());
                    }
                    isNewArticleFound = false;
                    break;
                } else {
                    // Set on every mismatch and reset on a match before the break, so it ends true
                    // only when no cached id matched.
                    isNewArticleFound = true;
                }
            }
            if (isNewArticleFound) {
                // insert the new aricle in to the db by new api call
                ArticleCacheTask task = new ArticleCacheTask();
                task.execute(articleFromNetwork.getArticleId(), "newArticleFound");
            }
        }
    }

    /**
     * Shows the cached article list when offline.
     */
    private void loadOfflineArticles() {
        // Setting offset to 10 makes the parsers treat the cached response as a first page. The
        // lists are new objects, so the adapters are rebuilt during parsing.
        if (!networkHelper.isNetworkAvailable()) {
            try {
                featuredList = new ArrayList<>();
                articleList = new ArrayList<>();
                offset = 10;
                parseArticleResponse(LocalCache.getInFocusCacheData());
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");
            }
        } else {
            if (!((Activity) context).isFinishing()) {
                showOfflineSnackbarFallback();
            }
        }
    }

    /**
     * Submit NPS feedback
     */
    private void submitNpsFeedback(final AlertDialog dialog) {
        // Sends a zero rating with an empty category and comment to the same feedback endpoint as
        // submitFeedback.
        String categoryValue = "";
        for (String category : selectedCategories) {
            categoryValue = categoryValue + category + ",";
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", prefs.getInt("UID", 0));
            jsonObject.put("rating", 0);
            jsonObject.put("category", "");
            jsonObject.put("comment", "");
            String requestString = jsonObject.toString();

            PrcpClient client = new PrcpClient(getActivity());
            client.sendRequest(requestString, getResources().getString(R.string.sub_url_feedback), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    handleFeedbackError(error);
                }

                @Override
                public void onSuccess(String response) {
                    Log.i("VOLLEY", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Log.i(TAG, "NPS Feedback Response " + response);
                        // "true" marks the session pending, and "false" shows the server's message
                        // as a toast. The caller has already dismissed the dialog.
                        if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                            Log.i(TAG, "NPS Feedback Response " + jsonObject.getString("message"));
                            SessionState.getInstance().setPending(true);
                            dialog.dismiss();
                        } else if (jsonObject.getString("success").equalsIgnoreCase("false")) {
                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "ExceptionJSON Exception");
                    }
                }
            });

        } catch (JSONException e) {

            Log.e(TAG, "ExceptionJSON Exception");
        }
    }

    /**
     * Shows the articles kept for rotation
     */
    private void loadStoredArticles(String storedCards) {
        // Rebuilds the tablet lists from saved cards. Card 0 becomes featured and the rest go to
        // articleList, appended to whatever the lists already hold. Malformed text is logged and
        // the footer is left unchanged.
        try {
            JSONArray cards = new JSONArray(storedCards);
            if (cards.length() != 0) {
                articleIds.clear();
                for (int i = 0; i < cards.length(); ++i) {
                    JSONObject jsonObject = cards.getJSONObject(i);
                    currentArticle = parseArticle(jsonObject);
                    addArticleToList(i);
                }
                loadedCount = featuredList.size();
                featureRecyclerView.setVisibility(View.VISIBLE);
                InFocusAdapter featureAdapter = new InFocusAdapter(getActivity(), featuredList);
                featureRecyclerView.setAdapter(featureAdapter);

                if (offset < 11) {
                    remainingCount = totalMatch - loadedCount;
                } else {
                    remainingCount = totalMatch;
                }

                if (articleList.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter = new ArticleAdapter(context, articleList, true, false, getActivity());
                    recyclerView.setAdapter(adapter);
                }
            }
            updatePreferenceFooter();
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    /**
     * Parse the getlist response
     */
    private void parseArticleResponse(String response) throws JSONException {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            parsePortraitResponse(response);
        } else {
            parseLandscapeResponse(response);
        }
    }

    /**
     * Stores an article detail response in the offline cache, updating or inserting it.
     */
    private void cacheArticleDetail(String response, boolean isUpdate) {
        // Exception code "-11" leads to DownTimeActivity. Only the first card is parsed, to get
        // the id and modified date; the whole response text is what gets stored. A reply without
        // success or cards throws, and the exception is logged.
        Log.d(TAG, "Offline cache article detail: " + response);
        try {
            if (!HelperUtils.isNullOrEmpty(response)) {
                JSONObject getJsonObject = new JSONObject(response);
                if (!getJsonObject.has("success")) {
                    if (getJsonObject.has("exceptionCode")) {
                        if (getJsonObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                            startActivity(new Intent(getContext(), DownTimeActivity.class));
                            getActivity().finish();
                        }
                    }
                }
                JSONObject getArticleJSONObj = new JSONObject(response);
                String status = getArticleJSONObj.getString("success");
                JSONObject searchResult = getArticleJSONObj.getJSONObject("search_result");
                JSONArray cards = searchResult.getJSONArray("cards");
                // An empty cards array makes getJSONObject(0) throw, so nothing is cached for that
                // id.
                ArticleDetail detailsObject = parseCacheArticle(cards.getJSONObject(0));
                Log.d(TAG, "OFFLINE_CACHE " + detailsObject.getArticleId());
                if (status.equalsIgnoreCase("true")) {
                    if (isUpdate) {
                        database.aemDetailsDao().updateDetails(detailsObject.getArticleId(), detailsObject.getModifiedDate(), response);

                    } else {
                        insertCachedArticle(detailsObject, response);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    /**
     * Parses the cards online on tablets, keeping them for rotation.
     *
     * @param firstOfflinePage receives the first ten articles of the first page
     * @throws JSONException
     */
    private void parseOnlineLandscapeArticles(JSONArray jsonArray, List<ArticleSummary> firstOfflinePage) throws JSONException {
        // On tablets every card, from any page, is appended to storedData with commas between
        // cards. First-page cards are tracked and placed by position, with the first ten collected
        // for the cache sync; later pages go to articleList.
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                storedData = storedData + (jsonObject.toString());
                if (i < jsonArray.length() - 1) {
                    storedData = storedData + (",");
                }
            }
            ArticleSummary article = parseArticle(jsonObject);
            currentArticle = article;
            if (offset < 11) {
                trackArticleId();
                addArticleToList(i);
                if (i < 10)
                    firstOfflinePage.add(currentArticle);
            } else {
                articleList.add(article);
            }
        }
    }


    /**
     * Listens for the connectivity change action. onPause unregisters it, so each registration must be
     * matched by that call before the next one.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        getActivity().registerReceiver(networkReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Handle Search/Notification menu options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search and notifications open their screens only when online and show the offline
        // snackbar otherwise. Both return false, and all other items go to the superclass.
        switch (item.getItemId()) {

            case R.id.search:
                if (networkHelper.isNetworkAvailable()) {
                    Intent searchIntent = new Intent(context, SearchActivity.class);
                    context.startActivity(searchIntent);
                } else {
                    showOfflineSnackbarFallback();
                }
                return false;

            case R.id.notification:
                Log.i("item id ", item.getItemId() + "");
                if (networkHelper.isNetworkAvailable()) {
                    Intent intent = new Intent(context, NotificationActivity.class);
                    context.startActivity(intent);
                    // Records the "notificationsList" action through HelperUtils after the
                    // notification screen is opened.
                    HelperUtils.recordAction(getActivity(), "notificationsList");
                } else {
                    showOfflineSnackbarFallback();
                }
                return false;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the article list response.
     */
    private void handleArticleListResponse(String response) {
        // Exception code "-11" starts DownTimeActivity and finishes the host, after which parsing
        // still continues.
        try {
            if (!HelperUtils.isNullOrEmpty(response)) {
                JSONObject getJsonObject = new JSONObject(response);
                if (!getJsonObject.has("success")) {
                    if (getJsonObject.has("exceptionCode")) {
                        if (getJsonObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                            startActivity(new Intent(getContext(), DownTimeActivity.class));
                            getActivity().finish();
                        }
                    }
                }
                JSONObject getJSONObj = new JSONObject(response);
                String status = getJSONObj.getString("success");
                if (status.equalsIgnoreCase("true")) {
                    // Advancing offset before parsing is what makes the parsers' offset < 11 test
                    // mean "first page".
                    offset = offset + 10;
                    parseArticleResponse(response);
                } else {
                    showRetryView();
                }
                // Runs for both outcomes and after parsing, because createArticleAdapter reads
                // totalArticles and the list sizes set during parsing.
                createArticleAdapter();
                recyclerView.setAdapter(adapter);
            } else {
                showRetryView();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    /**
     * Update notification badge
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {

        // Reuses an existing BadgeDrawable layer so the count is updated in place. The icon must
        // contain an ic_badge layer for the badge to be placed.
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }
        badge.setCount(count);

        // mutate() keeps the new layer from changing other users of the same drawable resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * The first article goes to the featured list, the rest to the article list.
     */
    private void addArticleToList(int position) {
        if (position == 0) {
            featuredList.add(currentArticle);
        } else {
            articleList.add(currentArticle);
        }
    }

    /**
     * Same message as showOfflineSnackbar, but resolved through getActivity() and getResources() instead of activity
     * and context.
     */
    private void showOfflineSnackbarFallback() {
        HelperUtils.showSnackbar(getActivity().findViewById(R.id.drawer_layout), getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }

    /**
     * Check if load more articles are available
     */
    protected void checkLoadMore() {
        // Returns at once when isAdded() is false. The counters then decide whether a page is due.
        int remaining = remainingCount;
        if (!isAdded()) {
            return;
        }
        boolean loadMore = false;
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Phones: after the first page, when remainingCount still equals remainingAtStart,
            // e.g. 23 and 23 with offset 10; on later pages, when remainingCount is 10.
            if (offset == 10 && remaining == remainingAtStart || offset > 10 && remaining == 10) {
                loadMore = true;
            }
        } else {
            // Tablets: after the first page, when remainingCount is 9, e.g. totalMatch 10 minus
            // one featured card; on later pages, when it is 10.
            if ((offset == 10 && remaining == 9) || (offset > 10 && remaining == 10)) {
                loadMore = true;
            }
        }
        loadMoreIfNeeded(loadMore);
    }

    /**
     * Shows the soft update dialog, whose message is MyApplication's getUpgradeMessage text. Ok opens
     * the store page, and Cancel blocks this dialog for the rest of this instance.
     */
    public void showSoftUpdateDialog() {
        Log.i(TAG, MyApplication.getInstance().getUpgradeMessage() + ".....inside softUpdateDialog");
        // checkUpdateState reads this flag to choose the soft dialog when the type is "normal".
        forceUpdateShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Example Reader");
        builder.setMessage(MyApplication.getInstance().getUpgradeMessage());
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                softUpdateShown = false;
                final String appPackageName = context.getPackageName();
                try {
                    // Opens the app's store page through the market scheme; when no app can handle
                    // that, the web store address is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both checkAppUpdate and checkUpdateState test this flag, so neither shows the
                // soft dialog again.
                softUpdateShown = false;
                softUpdateCancelled = true;
            }
        });
        builder.show();
    }

    @Override
    public void onPause() {
        // Unregisters the receivers that onResume registered. An unregister without a matching register
        // throws IllegalArgumentException, so the two methods must stay balanced.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
        getActivity().unregisterReceiver(notificationReceiver);
        getActivity().unregisterReceiver(networkReceiver);
        // Captures the dialog input so the next showFeedbackDialog or onSaveInstanceState can restore it.
        if (commentInput != null)
            savedComment = commentInput.getText().toString();
        if (ratingBar != null)
            rating = ratingBar.getRating();
        if (ratingTextView != null)
            savedRatingText = ratingTextView.getText().toString();
        super.onPause();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onResume() {
        // Registers both receivers, refreshes footer, title, badge and adapter, then checks update
        // prompts and the NPS conditions.
        super.onResume();
        rootView.announceForAccessibility(getString(R.string.title_infocus));
        // Paired with the unregister calls in onPause.
        getActivity().registerReceiver((notificationReceiver), new IntentFilter("INTENT_FILTER"));
        registerNetworkReceiver();
        updateFooterAlpha();
        Log.i(TAG, "inside onResume");
        ((AppCompatActivity) context).getSupportActionBar().setTitle("In Focus");
        refreshBadgeOnResume();
        refreshAdapter();

        if (MyApplication.getInstance() != null) {
            Log.d(TAG, "getAppupdate_type: " + MyApplication.getInstance().getUpgradeType());
            checkUpdateState();
        } else {
            Log.e(TAG, "inside MyAppplication is null");
        }


        // The dialog is offered only when online, no feedback exists, no submission is pending in
        // SessionState, the visit count is exactly 4 or several screens were visited, and
        // SessionState reports isLoaded.
        boolean isVisitedMoreThanOneScreen = database.npsDataDao().isTimeSpent();
        notNowCount = database.npsDataDao().getRowCount();
        boolean isNavigatedAtleastThreeScreen = SessionState.getInstance().isLoaded();
        int visitCount = database.npsDataDao().getVisitCount();

        Log.i(TAG, "NPS NAVIGATE TO ATLEAST 1 SCREEN" + isNavigatedAtleastThreeScreen);

        Log.i(TAG, "NPS CHECK SCREEN VISIT COUNT" + visitCount);

        Log.i(TAG, "NPS CHECK NOT NOW COUNT" + notNowCount);

        feedbackExists = prefs.getBoolean("FEEDBACK_EXISTS", false);

        boolean isSessionPending = SessionState.getInstance().isPending();
        // Existing feedback empties the NPS table, and the check below then skips the dialog.
        if (feedbackExists) {
            database.npsDataDao().resetNpsData();
            Log.i(TAG, "DELETED TABLE: YES");
        }

        //show feedback dialog
        if (networkHelper.isNetworkAvailable() && !feedbackExists
                && !isSessionPending && (visitCount == 4 || isVisitedMoreThanOneScreen)
                && isNavigatedAtleastThreeScreen) {
            showFeedbackDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tablets only: saves storedData, remainingCount under "mTotalArticles", offset, the
        // rotation marker and the dialog input. onCreateView reads the same keys under the same
        // condition.
        super.onSaveInstanceState(outState);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            outState.putString("storeDataForRotation", storedData);
            outState.putInt("mTotalArticles", remainingCount);
            outState.putInt("offset", offset);
            outState.putBoolean("isDeviceRotated", true);
            outState.putString("NPSComment", savedComment);
            outState.putFloat("NPSStar", rating);
            outState.putString("NPSRatingText", savedRatingText);
            outState.putStringArrayList("NPSCategory", selectedCategories);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeats the launch call when connected, which refreshes the notification count and
        // feedback settings, then rebuilds the menu.
        if (HelperUtils.isNetworkAvailable(getActivity())) {
            registerDevice();
        }
        refreshMenu();
        //Update the count on action bar
    }

    /**
     * Force update dialog with only an Ok button. Ok clears forceUpdateShown, marks the soft
     * prompt as shown and opens the store page the same way as the soft dialog.
     */
    public void showForceUpdateDialog() {
        Log.i(TAG, MyApplication.getInstance().getUpgradeMessage() + ".....inside forceUpdateDialog");
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Example Reader");
            builder.setCancelable(false);
            builder.setMessage(MyApplication.getInstance().getUpgradeMessage());
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    forceUpdateShown = false;
                    softUpdateShown = true;
                    final String appPackageName = context.getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }

                }
            });


            builder.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public void onClick(View view) {
        // Only the three category boxes use this listener, so the cast holds. Checking adds the
        // label and unchecking removes its first occurrence, so checking then unchecking design
        // leaves the list as before.
        boolean isCheckedValue = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            case R.id.cb_design:
                if (isCheckedValue)
                    selectedCategories.add(designCheckBox.getText().toString());
                else
                    selectedCategories.remove(designCheckBox.getText().toString());
                break;
            case R.id.cb_content:
                if (isCheckedValue)
                    selectedCategories.add(contentCheckBox.getText().toString());
                else
                    selectedCategories.remove(contentCheckBox.getText().toString());
                break;
            case R.id.cb_user_experience:
                if (isCheckedValue)
                    selectedCategories.add(userExperienceCheckBox.getText().toString());
                else
                    selectedCategories.remove(userExperienceCheckBox.getText().toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isFirstLoad starts true so the first online page syncs the offline cache.
        isFirstLoad = true;
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added elsewhere before inflating. The titles assume menu_notification lists
        // the notification item first and search second.
        menu.clear();
        inflater.inflate(R.menu.menu_notification, menu);
        menu.getItem(0).setTitle(R.string.title_notification_menu);
        menu.getItem(1).setTitle(R.string.title_search_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the database, then the views, then the dialog, then state restore, and
        // loading last.
        rootView = inflater.inflate(R.layout.fragment_connect, container, false);
        setHasOptionsMenu(true);
        ((AppCompatActivity) context).getSupportActionBar().setTitle("In Focus");
        database = PerspectiveDatabaseProvider.getInstance(getContext()).getDatabase();
        if (getResources().getBoolean(R.bool.portrait_only)) {
            initPortraitViews(rootView);
        } else {
            initLandscapeViews(rootView);
        }

        //Setup NPS Feedback Dialog
        setupFeedbackDialog();

        // Restored only on tablets, matching onSaveInstanceState. A missing storedData cancels the rotation flag so
        // that a normal request is made.
        if (savedInstanceState != null && !getResources().getBoolean(R.bool.portrait_only)) {
            savedComment = savedInstanceState.getString("NPSComment");
            rating = savedInstanceState.getFloat("NPSStar");
            savedRatingText = savedInstanceState.getString("NPSRatingText");
            selectedCategories = savedInstanceState.getStringArrayList("NPSCategory");
            isRotated = savedInstanceState.getBoolean("isDeviceRotated");
            storedData = savedInstanceState.getString("storeDataForRotation");
            if (storedData == null) {
                isRotated = false;
            }
            remainingCount = savedInstanceState.getInt("mTotalArticles");
            offset = savedInstanceState.getInt("offset");

            // A pending "soft" update is shown again after recreation unless it was cancelled.
            softUpdateShown = false;
            if (MyApplication.getInstance().getUpgradeType()!=null
                    && MyApplication.getInstance().getUpgradeType().equalsIgnoreCase("soft")) {
                if (!softUpdateCancelled) {
                    softUpdateShown = true;
                    showSoftUpdateDialog();
                }
            }
            // commentInput exists because setupFeedbackDialog ran just above.
            commentInput.setText(savedComment);
        }
        // Runs after the restore so that isRotated and offset decide between redrawing and
        // requesting.
        loadInitialData();
        return rootView;
    }

    /**
     * Same badge update as setBadgeCount, applied to the menu icon kept in badgeDrawable. The
     * context is used only when a new badge has to be created.
     */
    public void updateNotificationBadge(Context context, String count) {
        Log.i(TAG, "inside onResume InFocusFragment");
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = badgeDrawable.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }
        badge.setCount(count);

        badgeDrawable.mutate();
        badgeDrawable.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.notification);
        // The icon depends on whether NOTIFICATION_COUNT is positive; with nothing stored, the
        // count 0 picks the white icon.
        if (prefs.getInt("NOTIFICATION_COUNT", 0) > 0) {
            item.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_menu_cart));
        } else {
            item.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_menu_cart_white));
        }

        // Both icon drawables must be LayerDrawables for this cast. The field keeps the icon for
        // updateNotificationBadge.
        badgeDrawable = (LayerDrawable) item.getIcon();
        int notificationCount = prefs.getInt("NOTIFICATION_COUNT", 0);

        setBadgeCount(getActivity(), badgeDrawable, String.valueOf(notificationCount));
        item.setEnabled(true);

    }

}
