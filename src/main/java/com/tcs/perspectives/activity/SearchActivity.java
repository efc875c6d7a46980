/*
 * Runs a paged article search: submitting a query clears the list and sends a GET_ARTICLE_LIST
 * request carrying filterBy "search", the query, the stored UID and an offset, and each successful
 * page of cards becomes ArticleSummary items shown through ArticleAdapter. Scrolling the
 * NestedScrollView to its bottom asks for the next page when the last reply's totalMatch was 10
 * and no request is out. On devices not locked to portrait, every card's JSON is also appended to
 * storedData, which onSaveInstanceState saves with the query, offset and count. After recreation
 * those cards are rebuilt from that text without a server call. Failures lead to a 403 token
 * refresh and resend, an error layout with its own retry button, or a no-internet snackbar.
 */
package com.tcs.perspectives.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.adapter.ArticleAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.model.ArticleSummary;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private  final String TAG = SearchActivity.class.getSimpleName();
    private RecyclerView resultsList;
    private ArticleAdapter resultsAdapter;
    private ArrayList<ArticleSummary> articles;
    private HelperUtils connectionUtils;
    /**
     * Query of the current search; later pages and the error-layout retry read it, and the close
     * button resets it to "".
     */
    private String searchQuery;
    private RelativeLayout noDataLayout;
    /**
     * True after recreation from saved state on non-portrait-only devices; while set, loadArticles
     * rebuilds the list from storedData instead of sending a request, and the menu puts
     * searchQuery back in the search box.
     */
    private boolean isDeviceRotated;
    private RelativeLayout errorLayout;
    private Button errorRetryButton;
    private SearchView searchView;
    NestedScrollView scrollView;
    /**
     * Server paging position: advanced by 10 after each non-empty page, reset to 0 on each submit,
     * and saved across recreation.
     */
    private int offset = 0;
    /**
     * When true, an error with no response leaves the screen unchanged instead of showing the
     * error layout.
     */
    boolean loadingDisabled = false;
    /**
     * Set while a page request is out, so that further scroll events at the bottom do not ask
     * for the same page again.
     */
    boolean isLoading = false;
    /** Set once a 403 has fetched a fresh token, so that a 403 after it shows the error layout. */
    boolean tokenRefreshed = false;
    /**
     * The totalMatch of the last successful reply; loadMoreIfAtBottom asks for more only when it
     * equals 10.
     */
    private int totalMatch = 0;
    /**
     * Card objects of every page loaded, joined by commas without brackets, so callers wrap it in
     * "[" and "]" before parsing; filled only on devices not locked to portrait.
     */
    private String storedData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // method invoked on activity creation
        super.onCreate(savedInstanceState);
        initialization(savedInstanceState);
    }

    // method to initialize the search page
    private void initialization(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        resultsList = (RecyclerView) findViewById(R.id.recycler_view);
        errorLayout = (RelativeLayout) findViewById(R.id.lyt_something_went_wromg);
        errorRetryButton = (Button) findViewById(R.id.something_btn_retry);
        noDataLayout = (RelativeLayout) findViewById(R.id.lyt_no_data);
        ImageView noDataImageView = (ImageView) noDataLayout.findViewById(R.id.img_no_data);
        noDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_search_results_icon));
        TextView noDataTextview = (TextView) noDataLayout.findViewById(R.id.txt_no_content_title);
        noDataTextview.setText(R.string.txt_no_search);
        TextView noDataSmallTextview = (TextView) noDataLayout.findViewById(R.id.txt_connection_msg);
        noDataSmallTextview.setText(R.string.txt_no_search_small);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        //records the search action
        HelperUtils.recordAction(this, "search");
        connectionUtils = new HelperUtils(this);
        //Sets the recycler layout type for portrait/landscape or single pane/dual pane
        setupRecyclerLayout();
        resultsList.setItemAnimator(new DefaultItemAnimator());
        resultsList.setNestedScrollingEnabled(false);
        articles = new ArrayList<>();
        resultsAdapter = new ArticleAdapter(this, articles, Boolean.TRUE, false, this);
        resultsList.setAdapter(resultsAdapter);
        scrollView = findViewById(R.id.nested);
        // Asks the scroll view's parent to give focus to the scroll view as the screen opens.
        scrollView.getParent().requestChildFocus(scrollView, scrollView);
        // Each scroll change checks whether the bottom was reached, which is how pages after the
        // first are requested.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                loadMoreIfAtBottom();
            }
        });

        if (savedInstanceState != null) {
            // Restores only when the device is not portrait-only, matching what
            // onSaveInstanceState writes.
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                searchQuery = savedInstanceState.getString("searchQuery");
                isDeviceRotated = savedInstanceState.getBoolean("isDeviceRotated");
                storedData=savedInstanceState.getString("storeDataForRotation");
                // With no stored cards the flag is cleared, so the next loadArticles sends a real
                // request instead of replaying.
                if(storedData==null){
                    isDeviceRotated=false;
                }
                totalMatch = savedInstanceState.getInt("mTotalArticles");
                offset = savedInstanceState.getInt("offset");
                // For example storedData {"a":1},{"b":2} is parsed as [{"a":1},{"b":2}] and both
                // cards are added back to the list.
                parseArticlesFromString("["+storedData+"]");
            }
        }

    }

    //method to load new contents dynamically on scrolling down
    private void loadMoreIfAtBottom() {
        // The last child's bottom minus the visible bottom edge; e.g. a child bottom of 2400 with
        // height 800 and scrollY 1600 gives 0, meaning the end is reached.
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int scrollValue = (view.getBottom() - (scrollView.getHeight() + scrollView
                .getScrollY()));
        if (scrollValue == 0) {
            // Only a full page of 10 suggests more results may exist; a smaller count stops
            // further loading, and a page still on its way is not asked for again.
            if (totalMatch == 10 && !isLoading) {
                if (connectionUtils.isNetworkAvailable()) {
                    // Clearing isDeviceRotated makes loadArticles send a request rather than
                    // replay storedData.
                    isDeviceRotated = false;
                    loadArticles(searchQuery);
                } else {
                    if (!isFinishing()) {
                        showNoInternetSnackbar();
                    }
                }
            }
        }
    }

    //Sets the recycler layout type for portrait/landscape
    private void setupRecyclerLayout() {
        // Portrait-only devices get a single-column list with a divider between rows; others get a
        // grid of 3 columns in landscape or 2 in portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            final DividerItemDecoration divider = new DividerItemDecoration(this, this.getResources().getColor(R.color.color_6f6f6f), 1.0F);
            resultsList.addItemDecoration(divider);
            resultsList.setLayoutManager(linearLayoutManager);
        } else {
            //Here we check the screen layout and set it accordingly
            GridLayoutManager gridLayoutManager = null;
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                gridLayoutManager = new GridLayoutManager(this, 3);
            } else {
                gridLayoutManager = new GridLayoutManager(this, 2);
            }
            resultsList.setLayoutManager(gridLayoutManager);
            // On the first call from initialization the adapter does not exist yet, so it is
            // attached there afterwards; later calls reattach the existing one.
            if(resultsAdapter!=null) {
                resultsList.setAdapter(resultsAdapter);
            }
        }
    }

    /**
     * Sends the trimmed query; onQueryTextSubmit then stores the text as typed in searchQuery,
     * which later pages use.
     */
    private void retrySearch(String query) {
        if (connectionUtils.isNetworkAvailable()) {
            isDeviceRotated = false;
            loadArticles(query.trim());
        } else {
            if (!isFinishing()) {
                showNoInternetSnackbar();
            }
        }
    }

    /**
     * Runs after a token refresh; a null or empty token reply ends the retry, and otherwise the
     * same query is sent again at the current offset.
     */
    private void handleSearchRetryResponse(String result, String query) {
        if (!HelperUtils.isNullOrEmpty(result)) {
            if (connectionUtils.isNetworkAvailable()) {
                isDeviceRotated = false;
                loadArticles(query);
            } else {
                showNoInternetSnackbar();
            }
        }
    }

    /**
     * Either sends a page request for query at the current offset or, right after recreation,
     * rebuilds the list from storedData.
     */
    private void loadArticles(final String query) {
        JSONObject jsonObject;

        if (!isDeviceRotated) {
            SharedPreferences preferences = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);

            try {
                jsonObject = new JSONObject();
                jsonObject.put("projectName", "perspectives");
                jsonObject.put("offset",offset);
                // UID defaults to 0 when no user id has been stored.
                jsonObject.put("uid", preferences.getInt("UID", 0));
                jsonObject.put("filterBy", "search");
                jsonObject.put("filterValue", query);
                // isTab is "N" on portrait-only devices and "Y" on others.
                jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only)? "N":"Y");
                String jsonObjectString = jsonObject.toString();
                PrcpClient prcpClient = new PrcpClient(this);
                // Raised just before sending; both callbacks clear it so a later scroll to the
                // bottom can load again.
                isLoading = true;
                prcpClient.sendRequest(jsonObjectString, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        isLoading = false;
                        handleArticleError(error, prcpClient, query);
                    }

                    @Override
                    public void onSuccess(String result) {
                        isLoading = false;
                        // A success resets the token guard, so a 403 on a later request may
                        // refresh once more.
                        tokenRefreshed = false;
                        if (!HelperUtils.isNullOrEmpty(result)) {
                            parseSearchResponse(result);
                        } else {
                            // A null or empty reply shows the error layout.
                            showErrorState();
                        }
                        // Hides the keyboard after a successful reply, whether or not the reply
                        // had content.
                        hideKeyboard();
                    }
                });
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");
            }
        }else{
            // Portrait-only devices never fill storedData, so nothing is replayed there.
            if(!getResources().getBoolean(R.bool.portrait_only)) {
                parseArticlesFromString("[" + storedData + "]");
            }
        }
    }

    /**
     * A 403 refreshes the CSRF token and repeats the search; a 403 after that refresh and other
     * HTTP errors show the error layout. An error with no response shows the error layout unless
     * loadingDisabled is set.
     */
    private void handleArticleError(VolleyError error, PrcpClient prcpClient, String query) {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN && !tokenRefreshed) {
                tokenRefreshed = true;
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        // A failed token fetch only logs; no error layout is shown, and isLoading
                        // is already false so scrolling can try again.
                        Log.e(TAG, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String result) {
                        handleSearchRetryResponse(result, query);
                    }
                });
            } else {
                showErrorState();
            }
        } else {
            if (loadingDisabled) {
                return;
            } else {
                showErrorState();
            }
        }
    }

    private void showErrorState() {
        //Set visibility of Layouts
        noDataLayout.setVisibility(View.GONE);
        resultsList.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        // The listener is replaced on each call; a tap resets both guards and reloads searchQuery
        // at the current offset, so a failed later page is requested again from where it stopped.
        errorRetryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isDeviceRotated=false;
                tokenRefreshed=false;
                loadArticles(searchQuery);
            }
        });
    }

    private void showNoInternetSnackbar() {
        // The snackbar is anchored to the no-data layout and uses the snackbar colour resources.
        HelperUtils.showSnackbar(noDataLayout, getResources().getString(R.string.msg_no_internet_connection)
                , getResources().getColor(R.color.snackbarBackGround)
                , getResources().getColor(R.color.snackBartext));
    }

    private void parseSearchResponse(String result) {
        try {
            // checkDowntime may open the downtime screen; a reply without "success" then makes the
            // getString below throw, and the catch only logs.
            checkDowntime(new JSONObject(result));
            String success = new JSONObject(result).getString("success");
            if (success.equalsIgnoreCase("true")) {
                // Adds a separator before this page's cards when earlier cards are stored; e.g.
                // stored {A} and a page of {B},{C} becomes {A},{B},{C}.
                if(!"".equalsIgnoreCase(storedData)){
                    storedData+=",";
                }
                resultsList.setVisibility(View.VISIBLE);
                JSONObject data = new JSONObject(result).getJSONObject("search_result");
                // totalMatch arrives as a string; the parsed count decides in loadMoreIfAtBottom
                // whether scrolling asks for another page.
                totalMatch = Integer.parseInt(data.getString("totalMatch"));
                Log.d(TAG,"count: "+totalMatch);

                parseArticleArray(data.getJSONArray("cards"));
                errorLayout.setVisibility(View.GONE);
            }else{showErrorState();}
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    /**
     * Appends each card to articles and, off portrait-only devices, its JSON to storedData with
     * commas only between cards of the page. A non-empty page sets a new adapter over the whole
     * list and moves offset on by 10, e.g. from 0 to 10 after the first page.
     */
    private void parseArticleArray(JSONArray articleData) throws JSONException {
        if (articleData.length() != 0) {

            for (int index = 0; index < articleData.length(); index++) {
                JSONObject articleJson = articleData.getJSONObject(index);
                if(!getResources().getBoolean(R.bool.portrait_only)){
                    storedData+= articleJson.toString();
                    if(index<articleData.length()-1){
                        storedData+=",";
                    }
                }
                ArticleSummary item = parseArticle(articleJson);
                articles.add(item);
            }
            resultsList.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            resultsAdapter = new ArticleAdapter(this, articles, Boolean.TRUE, false, this);
            resultsList.setAdapter(resultsAdapter);
            offset = offset + 10;
        } else {
            // An empty page shows the no-results layout only when nothing was loaded before;
            // otherwise earlier results stay visible.
            if(articles.size() == 0){
                noDataLayout.setVisibility(View.VISIBLE);
                resultsList.setVisibility(View.GONE);
            }else{
                noDataLayout.setVisibility(View.GONE);
                resultsList.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Rebuilds items from a JSON array string without changing offset or storedData, which were
     * restored separately; an empty array changes nothing, and a parse failure only logs.
     */
    private void parseArticlesFromString(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() != 0) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    ArticleSummary item = parseArticle(jsonObject);
                    articles.add(item);
                }
                resultsList.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                resultsAdapter = new ArticleAdapter(this, articles, Boolean.TRUE, false, this);
                resultsList.setAdapter(resultsAdapter);
            }
        }catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    private ArticleSummary parseArticle(JSONObject articleJson) {
        return ArticleSummary.fromJson(articleJson);
    }

    /**
     * Sets up the SearchView: puts back the query text after recreation, starts a new search on
     * submit, shows the close button once text is typed, and colours the search plate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searchview, menu);
        //Create Menu for the Top
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem menuItem = menu.getItem(0);
        menuItem.setTitle(R.string.title_search_menu);
        SearchView searchView = (SearchView) searchItem.getActionView();
        this.searchView = searchView;
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.ic_search_24_24);
        EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
        editText.setPadding(0, 8, 0, 8);
        // The query text is put back only after recreation and only when it is not empty.
        if (isDeviceRotated) {
            if (null != searchQuery && !"".equalsIgnoreCase(searchQuery)) {
                editText.setText(searchQuery);
            }
        }

        editText.setFocusable(true);
        editText.setCursorVisible(true);
        // ContextCompat.getColor resolves the colour resource for this context.
        editText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.bg_row_background));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchTextChanged(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit starts over: list, offset and storedData are cleared before the request
                // so the first page replaces the old results; searchQuery is set after sending,
                // since loadArticles takes the query as an argument.
                articles.clear();
                offset = 0;
                storedData="";
                retrySearch(query);
                searchQuery = query;
                searchView.clearFocus();
                return false;
            }
        });
        // Lets the search box widen to the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Shows the search box already expanded rather than as an icon.
        searchView.setIconified(false);
        searchView.setQueryHint("Search here...");

        final ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setPadding(0, 6, 0, 6);
        closeButton.setVisibility(View.GONE);
        // After recreation this shows the close button and hides the keyboard, since the query
        // text was put back above.
        resetSearchView(searchView, closeButton);

        // Finds the framework's search plate and its text view by resource name; the null checks
        // skip the styling when either view is not found.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.DKGRAY);
            int searchTextId = searchPlate.getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            TextView searchTextView = (TextView) searchPlate.findViewById(searchTextId);
            if (searchTextView != null) {
                searchTextView.setTextColor(Color.WHITE);
                searchTextView.setHintTextColor(Color.WHITE);
            }
        }

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                hideKeyboard();
                searchView.clearFocus();
                Log.e("Click 1", "clicked");
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Used to clear the searchBox

                EditText searchEditText = (EditText) findViewById(R.id.search_src_text);
                // Pressing close on an already empty box finishes the screen; otherwise the text
                // and searchQuery are cleared while the loaded results stay.
                if (searchEditText.getText().toString().isEmpty())
                    finish();


                else {
                    closeButton.setVisibility(View.GONE);
                    searchEditText.setText("");
                    searchView.setQuery("", false);
                    searchQuery = "";
                }

            }
        });
        return true;
    }

    private void resetSearchView(SearchView searchView, ImageView closeButton) {
        if (isDeviceRotated) {
            closeButton.setVisibility(View.VISIBLE);
            searchView.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * Opens the downtime screen and finishes this one when the reply has no "success" key but has
     * exceptionCode "-11" in any letter case.
     */
    private void checkDowntime(JSONObject result) throws JSONException {
        if (!result.has("success")) {
            if (result.has("exceptionCode")) {
                if (result.getString("exceptionCode").equalsIgnoreCase("-11")) {
                    startActivity(new Intent(this, DownTimeActivity.class));
                    finish();
                }
            }
        }
    }

    private void onSearchTextChanged(String newText) {
        // The close button appears when the length is exactly 1, that is when typing into an empty
        // box begins.
        if (newText.length() == 1) {
            ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setPadding(0, 6, 0, 6);
        }
        // The no-results message is hidden once any text is typed or results are present.
        if (newText.length() != 0 || articles.size() != 0) {
            // hide no articles msg
            noDataLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item is consumed here because its action view handles all input.
        if (id == R.id.action_search) {
            return true;
        } else if (id == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //hides the keyboard when the activity is paused
    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Saved only on non-portrait-only devices; isDeviceRotated is written as true so the recreated
     * activity rebuilds the list from storedData instead of asking the server again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            savedInstanceState.putString("storeDataForRotation",storedData);
            savedInstanceState.putInt("mTotalArticles", totalMatch);
            savedInstanceState.putInt("offset", offset);
            savedInstanceState.putBoolean("isDeviceRotated", true);
            savedInstanceState.putString("searchQuery", searchQuery);
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
