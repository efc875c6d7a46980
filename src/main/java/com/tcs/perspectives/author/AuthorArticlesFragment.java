/*
 * Shows a paged list of one author's articles in a RecyclerView. Pages of cards are requested from
 * the article-list endpoint through PrcpClient and appended to a shared list that the adapter
 * reads. onCreateView binds the views, then either requests the current page or, after a rotation
 * on devices that are not portrait-only, replays the saved card JSON; EndlessScrollListener asks
 * for the next page once the last item is on screen. A good response goes through onFetchSuccess
 * and parseArticles, which add articles, advance offset and grow cachedJson for
 * onSaveInstanceState. A 403 fetches a CSRF token and then requests again, and other failures show
 * a retry panel.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.NoInternetActivity;
import com.tcs.perspectives.adapter.ArticleAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.ArticleSummary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorArticlesFragment extends Fragment {
    View rootView;
    Context context;
    HelperUtils networkHelper;
    RelativeLayout retryLayout;
    Button retryButton;
    /**
     * True while the no-internet dialog is open, so the scroll and 403 paths do not stack a second
     * one; pressing Ok sets it false again.
     */
    boolean dialogShown = false;
    /**
     * Read only in onFetchError: a failure with no network response shows the retry panel only
     * while this is false.
     */
    boolean stopped = false;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private List<ArticleSummary> articles;
    private RelativeLayout noDataLayout;
    /**
     * When true, fetchArticles replays cachedJson instead of calling the server, so every path
     * that must reach the server sets it false first.
     */
    private boolean fromRotation;
    /**
     * Set true when a request is sent and false again only after a successful response; the scroll
     * listener starts a fetch only while it is false.
     */
    boolean loading;
    /**
     * Card offset sent with each request; it grows by 10 per non-empty page and reloadForAuthor
     * resets it to 0.
     */
    private int offset = 0;
    private String authorId;
    /**
     * Card objects joined by commas with no brackets, such as {a},{b}; readers wrap it in "[" and
     * "]" before parsing it as an array.
     */
    private String cachedJson = "";
    /**
     * Taken from search_result of the latest response; the scroll listener requests another page
     * only when it equals 10.
     */
    private int totalMatch = 0;
    private String logTag = AuthorArticlesFragment.class.getSimpleName();
    /**
     * From the FROM_AUTHORS_ACTIVITY argument; picks a grid instead of a list on devices that are
     * not portrait-only.
     */
    private boolean gridMode;

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // context is null until onAttach, so the resource check needs that guard; the call only
        // logs.
        if (visible) {
            if (context != null && context.getResources().getBoolean(R.bool.portrait_only)) {
                Log.i("test", "setMenuVisibility AuthorArticle opened");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs rootView from onCreateView; the author title is announced each time the page
        // resumes.
        rootView.announceForAccessibility(getString(R.string.title_auther));
    }

    /**
     * Fills the no-data panel with the work-in-progress texts and creates the empty article list
     * before setupRecycler, because the adapter is built over that same list and later appends
     * show through it.
     */
    private void bindViews(View view) {

        recyclerView = view.findViewById(R.id.recycler_view);
        noDataLayout = view.findViewById(R.id.lyt_no_data);
        ImageView img_no_data = view.findViewById(R.id.img_no_data);
        img_no_data.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_search_results_icon));
        TextView txt_no_content_title = view.findViewById(R.id.txt_no_content_title);
        txt_no_content_title.setText(R.string.txt_wip);
        TextView txt_connection_msg = view.findViewById(R.id.txt_connection_msg);
        txt_connection_msg.setText(R.string.txt_wip_small);
        networkHelper = new HelperUtils(getContext());
        retryLayout = view.findViewById(R.id.lyt_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        articles = new ArrayList<>();
        setupRecycler();
        recyclerView.addOnScrollListener(new EndlessScrollListener());
    }

    /**
     * Runs only where onCreateView restores state, so both sides agree; the cards, the paging
     * position and a replay flag are saved so the list can be rebuilt without a new request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            outState.putString("storeDataForRotation", cachedJson);
            outState.putInt("offset", offset);
            outState.putInt("totalMatch", totalMatch);
            outState.putBoolean("isDeviceRotated", true);
        }
    }

    /**
     * Appends one ArticleSummary per object in a bracketed JSON array; an empty array changes
     * nothing, and a malformed entry stops the loop but keeps the entries already added.
     */
    public void restoreCachedArticles(String jsonString) {
        ArticleSummary articleSummary;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() != 0) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    articleSummary = ArticleSummary.fromJson(object);
                    articles.add(articleSummary);
                }
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            Log.e(logTag, "JSONException = JSON Exception");
        }
    }

    /**
     * Switches to another author: the paging position, the list and the cache are reset and replay
     * is turned off, so fetchArticles requests that author's first page.
     */
    public void reloadForAuthor(String authorId) {
        this.authorId = authorId;
        this.offset = 0;
        if (this.articles != null) {
            this.articles.clear();
        }
        this.cachedJson = "";
        this.fromRotation = false;
        fetchArticles();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is created; setRetainInstance keeps this
        // instance and its fields across configuration changes.
        authorId = getArguments().getString("AUTHOR_ID");
        gridMode = getArguments().getBoolean("FROM_AUTHORS_ACTIVITY", false);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_main, container, false);
        this.rootView = rootView;
        bindViews(rootView);
        networkHelper = new HelperUtils(context);

        if (savedInstanceState != null && !getResources().getBoolean(R.bool.portrait_only)) {
            fromRotation = savedInstanceState.getBoolean("isDeviceRotated");
            cachedJson = savedInstanceState.getString("storeDataForRotation");
            // A missing saved string would turn into "[null]" when wrapped, and an empty one holds
            // no cards, so the rotation replay is turned off instead and the articles are fetched.
            if (HelperUtils.isNullOrEmpty(cachedJson)) {
                fromRotation = false;
            }
            offset = savedInstanceState.getInt("offset");
            totalMatch = savedInstanceState.getInt("totalMatch");

            // Offline, the saved cards are shown straight away, because the fetchArticles call
            // below is reached only with a network.
            if (!networkHelper.isNetworkAvailable()) {
                restoreCachedArticles("[" + cachedJson + "]");
            }
        }
        // With a network and fromRotation still true, fetchArticles replays the cache; for
        // example, after a rotation at offset 20 the cards come back and the next scroll requests
        // offset 20.
        if (networkHelper.isNetworkAvailable()) {
            fetchArticles();
        } else if (!((Activity) context).isFinishing() && fromRotation == false) {
            showNoInternetDialog();
        }

        SessionState.getInstance().setLoaded(true);
        return rootView;
    }

    // Setup the recycler view
    private void setupRecycler() {
        // Portrait-only devices get a single list with a 1.0F divider in color_6f6f6f. Other
        // devices get either a grid, with 3 columns in landscape and 2 in portrait and no divider,
        // or a list with a white 0.0F divider.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            LinearLayoutManager layoutManger = new LinearLayoutManager(getActivity());

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), getResources().getColor(R.color.color_6f6f6f), 1.0F);
            recyclerView.addItemDecoration(dividerItemDecoration);

            recyclerView.setLayoutManager(layoutManger);
            adapter = new ArticleAdapter(context, articles, false, false, getActivity());
            recyclerView.setAdapter(adapter);
        } else {
            // GridLayoutManager is a subclass of LinearLayoutManager, so both kinds fit this
            // variable.
            LinearLayoutManager layoutManager;
            if (gridMode) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutManager = new GridLayoutManager(getActivity(), 3);
                } else {
                    layoutManager = new GridLayoutManager(getActivity(), 2);
                }
                adapter = new ArticleAdapter(context, articles, false, false, getActivity());
            } else {
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), getResources().getColor(R.color.white), 0.0F);
                layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.addItemDecoration(dividerItemDecoration);
                adapter = new ArticleAdapter(context, articles, false, false, getActivity());

            }
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }


    }

    // Fetch next page of data
    private void fetchArticles() {
        // The request carries the current offset, the author id, the stored UID (0 when none is
        // saved) and isTab, which is "N" on portrait-only devices and "Y" otherwise.
        if (fromRotation == false) {
            loading = true;
            SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME",
                    Context.MODE_PRIVATE);
            try {
                JSONObject requestObject = new JSONObject();
                requestObject.put("projectName", "perspectives");
                requestObject.put("offset", offset);
                requestObject.put("filterBy", "authorArticles");
                requestObject.put("filterValue", authorId);
                requestObject.put("uid", prefs.getInt("UID", 0));
                requestObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
                String jsonString = requestObject.toString();
                PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.sendRequest(jsonString, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        onFetchError(error);
                    }

                    @Override
                    public void onSuccess(String responseData) {
                        // A success is processed only while the fragment is attached, since
                        // parsing reads resources and updates views.
                        if (isAdded()) {
                            onFetchSuccess(responseData);
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        } else {
            // Replay path: no request is made and loading is left unchanged.
            restoreCachedArticles("[" + cachedJson + "]");
        }
    }

    // Show retry layout if something goes wrong
    private void showRetry() {
        recyclerView.setVisibility(View.GONE);
        retryLayout.setVisibility(View.VISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromRotation = false;
                fetchArticles();
            }
        });
    }

    // Parse an article JSON object into an ArticleSummary instance
    private ArticleSummary parseArticle(JSONObject articleObject) {
        return ArticleSummary.fromJson(articleObject);
    }

    // Update UI when no item has been matched
    private void updateEmptyState() {
        if (articles.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    // Handle error when fetching paged data
    private void onFetchError(VolleyError error) {
        // A 403 fetches a CSRF token and then repeats the request through onRetryResponse. Another
        // status code shows the retry panel. No response at all shows it only while the activity
        // is not finishing and stopped is false.
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            if (networkResponse.statusCode == 403) {
                PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(logTag, "Volley Error");
                        showRetry();
                    }

                    @Override
                    public void onSuccess(String responseData) {
                        onRetryResponse(responseData);
                    }
                });
            } else {
                showRetry();
            }
        } else {
            if (!((Activity) context).isFinishing() && stopped == false) {
                showRetry();
            }
        }
    }


    // Handle success when fetching paged data
    private void onFetchSuccess(String responseData) {
        // loading is cleared before parsing so the next scroll can page. A null or empty body
        // shows the retry panel instead.
        loading = false;
        if (!HelperUtils.isNullOrEmpty(responseData)) {
            parseArticles(responseData);
            retryLayout.setVisibility(View.GONE);
        } else {
            if (!((Activity) context).isFinishing()) {
                showRetry();
            }
        }

    }


    // Parse a set of article JSON data into ArticleSummary instances
    private void parseArticles(String responseData) {

        try {
            // Example: with cachedJson "{a}" and a page of {b},{c}, the separator gives "{a},",
            // and the loop builds "{a},{b}," and then "{a},{b},{c}". The offset then goes from 0
            // to 10.
            JSONObject jsonResponse = new JSONObject(responseData);
            JSONObject searchDataObj = jsonResponse.getJSONObject("search_result");
            totalMatch = searchDataObj.getInt("totalMatch");
            JSONArray cardsArray = searchDataObj.getJSONArray("cards");
            // Adds the separator between the earlier pages and this one, only when this page has
            // cards, so cachedJson never keeps a trailing comma.
            if (!"".equalsIgnoreCase(cachedJson) && cardsArray.length() != 0) {
                cachedJson = cachedJson + ",";
            }
            if (cardsArray.length() != 0) {
                for (int i = 0; i < cardsArray.length(); i++) {
                    JSONObject articleObject = cardsArray.getJSONObject(i);
                    // Only devices that are not portrait-only grow the cache, matching what
                    // onSaveInstanceState stores.
                    if (!getResources().getBoolean(R.bool.portrait_only)) {
                        cachedJson = cachedJson + articleObject.toString();
                        if (i < cardsArray.length() - 1) {
                            cachedJson = cachedJson + ",";
                        }
                    }
                    ArticleSummary article = parseArticle(articleObject);
                    articles.add(article);
                }
                noDataLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                // The step is a fixed 10, whatever the number of cards on the page.
                offset = offset + 10;
            } else {
                // An empty page leaves offset unchanged and shows the no-data panel only if no
                // earlier cards exist.
                updateEmptyState();
            }

        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }


    }

    // Load again once the request after a 403 response has succeeded
    private void onRetryResponse(String responseData) {
        // A non-empty token response requests the page again while online, or shows the dialog
        // offline; an empty response does nothing.
        if (!HelperUtils.isNullOrEmpty(responseData)) {
            if (networkHelper.isNetworkAvailable()) {
                fromRotation = false;
                fetchArticles();
            } else if (!((Activity) context).isFinishing() && dialogShown == false) {
                showNoInternetDialog();
            }
        }
    }

    // Show no internet dialog
    private void showNoInternetDialog() {
        // Set before showing the dialog so that scroll events during it cannot open another one.
        dialogShown = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                context);

        // Setting Dialog Title
        alertDialog.setTitle("Horizon Reader");

        // Setting Dialog Message
        alertDialog.setMessage(context.getString(R.string.msg_no_internet_connection));

        // Setting Positive "Ok" Button
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                        TextView myMsg = new TextView(context);
                        myMsg.setText("Central");
                        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                        alertDialog.setView(myMsg);
                        dialogShown = false;

                        // Open the no-connection screen
                        Intent i = new Intent(context, NoInternetActivity.class);
                        startActivity(i);


                        Log.d(logTag, " " + which + " " + dialog);

                    }
                });

        alertDialog.show();
    }

    // Paging handler
    public class EndlessScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            RecyclerView.LayoutManager layoutManager = recyclerView
                    .getLayoutManager();
            // An empty list has no child, and getChildAt would otherwise be asked for index -1.
            if (layoutManager.getChildCount() > 0) {
                int itemCount = layoutManager.getItemCount();
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)
                        layoutManager.getChildAt(layoutManager.getChildCount() - 1).getLayoutParams();

                int lastVisiblePosition = lp.getViewLayoutPosition();
                if (lastVisiblePosition == itemCount - 1 && !loading && totalMatch == 10) {
                    if (networkHelper.isNetworkAvailable()) {
                        fromRotation = false;
                        fetchArticles();
                    } else if (!((Activity) context).isFinishing() && dialogShown == false) {
                        showNoInternetDialog();
                    }
                }
            }
        }
    }

}
