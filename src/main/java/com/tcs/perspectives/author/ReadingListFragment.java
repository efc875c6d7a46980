/*
 * Shows the user's reading list as article cards that are fetched from the server ten positions at
 * a time. onCreateView builds the views through initViews, records the screen visit in the local
 * database and, on tablets, restores the text saved before rotation. onStart then either fetches
 * the first page or replays the saved card JSON. fetchArticles posts a JSON request through
 * PrcpClient. A success goes to parseSearchResponse, which appends cards and moves offset; a
 * failure goes to handleError, which may renew the session and fetch again. offset, storedData and
 * the articles list are shared state that every loading path reads and changes.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.activity.SearchActivity;
import com.tcs.perspectives.adapter.ArticleAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.network.NetworkChangeReceiver;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingListFragment extends Fragment {
    /**
     * Log tag for every message this fragment writes.
     */
    private static final String TAG = com.tcs.perspectives.author.ReadingListFragment.class.getSimpleName();
    View rootView;
    Context context;
    NetworkChangeReceiver networkReceiver;
    IntentFilter intentFilter;
    boolean loading;
    /**
     * Start position sent with each request. It rises by 10 after each non-empty batch and is
     * reset to 0 when onStart begins a fresh load.
     */
    int offset = 0;
    /**
     * Read in handleError: an error without a network response shows the error layout only while
     * this is false.
     */
    boolean detached = false;
    private RecyclerView recyclerView;
    private RelativeLayout noDataLayout;
    private ArticleAdapter adapter;
    private List<ArticleSummary> articles;
    private HelperUtils connectionUtils;
    private SharedPreferences prefs;
    private ConstraintLayout rootLayout;
    private RelativeLayout errorLayout;
    private Button retryButton;
    /**
     * True only when tablet state was restored in onCreateView; it makes onStart replay storedData
     * instead of calling the server.
     */
    private boolean reloadPending;

    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // When the broadcast reports CONNECTED, this receiver unregisters itself. It returns
            // early when getActivity() is null, so there is nothing to unregister from.
            if (extras.getString("message").equalsIgnoreCase("CONNECTED")) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().unregisterReceiver(connectivityReceiver);
            }
        }

    };

    private PerspectiveAppDatabase database;
    /**
     * Parsed from search_result.totalMatch and carried across rotation with the other tablet
     * state.
     */
    private int totalMatch = 0;
    // Loaded cards as comma-separated JSON, kept so the list can be rebuilt after rotation on tablets
    private String storedData = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for starting activities and opening preferences, and cast to Activity for the
        // isFinishing checks, so it must be an Activity.
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so only the search menu shows; the retitle assumes the search
        // entry is the first item of menu_search.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.getItem(0).setTitle(R.string.title_search_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_main, container, false);
        setHasOptionsMenu(true);
        networkReceiver = new NetworkChangeReceiver();
        intentFilter = new IntentFilter();
        // Used with networkReceiver, which onResume registers and onPause unregisters.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // This receiver listens for the custom action "broadCastName", not for system connectivity
        // changes. Those are handled by networkReceiver in onResume and onPause.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(
                "broadCastName"));

        // Restore the list saved before rotation on tablets
        if ((savedInstanceState != null) && (getResources().getBoolean(R.bool.portrait_only) == false)) {
            reloadPending = savedInstanceState.getBoolean("isDeviceRotated");
            storedData = savedInstanceState.getString("storeDataForRotation");
            totalMatch = savedInstanceState.getInt("mTotalArticles");
            offset = savedInstanceState.getInt("offset");
        }
        // initViews must run before onStart, because it creates connectionUtils, the articles list
        // and the adapter that onStart and the parsers use.
        initViews(rootView);

        database = PerspectiveDatabaseProvider.getInstance(getContext()).getDatabase();
        // An empty table gets a first row for this screen; otherwise the existing entry is marked
        // as visited.
        if (database.npsDataDao().getRowCount() == 0) {
            database.npsDataDao().saveScreenStatus("Reading List", "Y");
        } else {
            database.npsDataDao().markScreenVisited("Reading List");
        }

        SessionState session = SessionState.getInstance();
        session.setLoaded(true);
        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.search) {
            if (connectionUtils.isNetworkAvailable()) {
                Intent intent = new Intent(context, SearchActivity.class);
                context.startActivity(intent);
            } else {
                showNoInternetMessage();
            }
            // The search item is consumed here, with false returned whether or not the activity
            // was started.
            return false;
        } else {

            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Hides the list and the no-data layout and shows the error layout. Retry clears reloadPending
     * and fetches again at the current offset, so a failed later page is requested again rather
     * than page one.
     */
    private void showError() {
        noDataLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadPending = false;
                if (connectionUtils.isNetworkAvailable()) {
                    fetchArticles();
                } else {
                    showNoInternetMessage();
                }
            }
        });
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = null;
        GridLayoutManager gridLayoutManager = null;
        // Phones get a single-column list with a divider decoration. Other devices get a grid with
        // 3 columns in landscape and 2 in portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            linearLayoutManager = new LinearLayoutManager(getActivity());
            DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(),
                    getResources().getColor(R.color.color_6f6f6f), 1.0f, true);
            recyclerView.addItemDecoration(itemDecor);
            recyclerView.setLayoutManager(linearLayoutManager);

        } else {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridLayoutManager = new GridLayoutManager(getActivity(), 3);
            } else {
                gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            }

            if (recyclerView != null) {
                recyclerView.setLayoutManager(gridLayoutManager);
            }
            adapter = getResources().getBoolean(R.bool.portrait_only) ? new ArticleAdapter(getActivity(), articles, true, true, getActivity()) : new ArticleAdapter(getActivity(), articles, true, false, getActivity());


            recyclerView.setAdapter(adapter);
        }

    }

    private ArticleSummary parseArticle(JSONObject jsonObject) {
        return ArticleSummary.fromJson(jsonObject);
    }

    private void initViews(View view) {
        rootLayout = view.findViewById(R.id.root_view_main);
        errorLayout = view.findViewById(R.id.lyt_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);
        recyclerView = view.findViewById(R.id.recycler_view);
        noDataLayout = view.findViewById(R.id.lyt_no_data);
        ((ImageView) view.findViewById(R.id.img_no_data)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bookmark_icon));
        ((TextView) view.findViewById(R.id.txt_no_content_title)).setText(R.string.txt_no_article);
        ((TextView) view.findViewById(R.id.txt_connection_msg)).setText(R.string.txt_no_article_small);

        connectionUtils = new HelperUtils(getContext());

        // Any adapter set inside setupRecyclerView is replaced below by one bound to the articles
        // list that the parsers fill.
        setupRecyclerView();
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);


        articles = new ArrayList<>();

        // The fourth argument is true on phones and false on tablets; the rest are the same.
        adapter = getResources().getBoolean(R.bool.portrait_only) ? new ArticleAdapter(getActivity(), articles, true, true, getActivity()) : new ArticleAdapter(getActivity(), articles, true, false, getActivity());

        recyclerView.setAdapter(adapter);

        // Supplies the UID sent with each request; 0 is used when none is stored.
        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
    }

    private void handleError(VolleyError error) {
        // With a network response, a 403 leads to a session renewal and other statuses show the
        // error layout. Without one, the error layout is shown only when the activity is not
        // finishing and detached is false.
        if (error.networkResponse != null) {
            // On a 403 response the session token is refreshed. The request is repeated through
            // retryAfterTokenRefresh only when the refresh returns a non-empty string.
            if (error.networkResponse.statusCode == 403) {
                // Forbidden: renew the session, then retry the request
                new PrcpClient(getActivity())
                        .fetchCsrfToken(new PrcpClient.ResponseCallback() {
                            @Override
                            public void onError(VolleyError error) {
                                // A failed renewal is only logged; the screen is left as it was.
                                Log.e(TAG, error.toString());
                            }

                            @Override
                            public void onSuccess(String s) {
                                retryAfterTokenRefresh(s);
                            }
                        });
            } else {
                showError();
            }
        } else {
            if (!((Activity) context).isFinishing() && !detached)
                showError();
        }

    }

    private void retryAfterTokenRefresh(String s) {
        // An empty or null renewal result stops here, so no request is repeated.
        if (HelperUtils.isNullOrEmpty(s)) {
            return;
        }
        if (connectionUtils.isNetworkAvailable()) {
            fetchArticles();
        } else {

            if (!((Activity) context).isFinishing()) {
                showNoInternetMessage();
            }

        }
    }

    /**
     * Each card is parsed and appended to articles. On tablets its JSON text is also added to
     * storedData, with a comma between cards of the same batch: cards a, b and c add "{a},{b},{c}"
     * with no trailing comma. The separator between batches is added by parseSearchResponse.
     */
    private void addArticles(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            if (!getResources().getBoolean(R.bool.portrait_only)) {
                storedData = storedData + jsonObject.toString();
                if (i < (jsonArray.length() - 1)) {
                    storedData = storedData + ",";
                }
            }

            ArticleSummary article = parseArticle(jsonObject);
            articles.add(article);
        }

    }

    private void parseSearchResponse(String response) {
        try {
            JSONArray jsonArray = null;
            JSONObject jsonObject = new JSONObject(response);
            // A response without "success" but with exceptionCode "-11" opens DownTimeActivity and
            // finishes the host. Parsing still goes on: the getString below throws JSONException
            // when "success" is missing, and that exception is caught and logged.
            if (!jsonObject.has("success")) {
                if (jsonObject.has("exceptionCode")) {
                    String errCode = jsonObject.getString("exceptionCode");
                    if (errCode.equalsIgnoreCase("-11")) {
                        final Intent goToDown = new Intent(getContext(), DownTimeActivity.class);
                        startActivity(goToDown);
                        getActivity().finish();
                    }
                }
            }

            String success = new JSONObject(response).getString("success");
            if (success.equalsIgnoreCase("true")) {

                // Before a new batch is appended, a separator is added when earlier cards are
                // already stored, so batches stay joined by commas. For example, "{a},{b}"
                // followed by a batch of {c} becomes "{a},{b},{c}", and onStart later wraps that as
                // "[{a},{b},{c}]".
                if (!"".equalsIgnoreCase(storedData)) {
                    storedData = storedData + ",";
                }
                totalMatch = Integer.parseInt(new JSONObject(response).getJSONObject("search_result").getString("totalMatch"));
                jsonArray = new JSONObject(response).getJSONObject("search_result").getJSONArray("cards");
                // An empty batch shows the no-data layout only when nothing has been loaded yet;
                // otherwise the list stays visible and offset is left unchanged.
                if (jsonArray.length() == 0) {
                    if (articles.size() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    addArticles(jsonArray);
                    adapter.notifyDataSetChanged();
                    // The step is fixed at 10 whatever the batch size, so a first batch of 4 cards
                    // still moves offset from 0 to 10.
                    offset = offset + 10;
                    recyclerView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
                // Any earlier error layout is hidden once a successful response arrives, whether
                // or not it held cards.
                errorLayout.setVisibility(View.GONE);
            } else {
                showError();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }

    }

    /**
     * Rebuilds the list from saved card text, which onStart wraps in brackets to form a JSON
     * array. An empty array shows the no-data layout only when the list is also empty. Parse
     * failures are logged and leave the list as it was.
     */
    private void parseStoredArticles(String storedCards) {
        try {
            JSONArray jsonArray = new JSONArray(storedCards);
            if (jsonArray.length() == 0) {
                if (articles.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    noDataLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ArticleSummary article = parseArticle(jsonArray.getJSONObject(i));
                    articles.add(article);
                }
                adapter.notifyDataSetChanged();
                offset = offset + 10;
                recyclerView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSONException == JSON Exception");
        }

    }

    private void fetchArticles() {
        String jsonSearchRequest = null;
        try {
            // The body carries projectName, filterBy "readinglist", the current offset, the stored
            // UID, and isTab "Y" on tablets or "N" on phones.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("projectName", "perspectives");
            jsonObject.put("filterBy", "readinglist");
            jsonObject.put("offset", offset);
            jsonObject.put("uid", prefs.getInt("UID", 0));
            jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
            jsonSearchRequest = jsonObject.toString();

            new PrcpClient(getActivity())
                    .sendRequest(jsonSearchRequest, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            handleError(error);
                        }

                        @Override
                        public void onSuccess(String s) {
                            Log.d(TAG, "Infocus list = " + offset + " " + s);
                            // loading is cleared before the visibility check, so it is reset even
                            // when the response is dropped.
                            loading = false;
                            // The response is applied only while both isAdded() and isVisible() hold, so views
                            // are not touched after this condition has stopped holding. The
                            // loading flag is reset whether or not the response is applied.
                            if (ReadingListFragment.this.isAdded() && ReadingListFragment.this.isVisible()) {
                                // An empty response body counts as a failure and shows the error
                                // layout.
                                if (!HelperUtils.isNullOrEmpty(s)) {


                                    parseSearchResponse(s);
                                } else {
                                    showError();
                                }
                            }

                        }
                    });

        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }

    }

    private void showNoInternetMessage() {
        // Shows the no-connection message in a snackbar anchored to the root layout, using the
        // app's snackbar colours.
        HelperUtils.showSnackbar(rootLayout, getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh load needs a network and no pending replay: offset, articles and storedData are
        // reset, then page one is requested. Without a network and with nothing to replay, no load
        // starts and the list keeps its current contents.
        if (connectionUtils.isNetworkAvailable() && !reloadPending) {
            offset = 0;
            articles.clear();
            storedData = "";
            fetchArticles();
        }else if (!((Activity) context).isFinishing() && reloadPending && storedData != null) {
            parseStoredArticles("[" + storedData + "]");
        }
        // The flag is cleared whichever branch ran, so a later call of onStart fetches again instead of
        // replaying the saved text.
        reloadPending = false;
    }


    @Override
    public void onResume() {
        super.onResume();
        ((InFocusActivity) getActivity()).setTitle("Reading List");
        // networkReceiver is registered here and unregistered in onPause, so the two calls must stay
        // paired.
        getActivity().registerReceiver(networkReceiver, intentFilter);
        // Announces the screen title so accessibility services report the screen change.
        rootView.announceForAccessibility(getString(R.string.title_reading));

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is retained across configuration changes. Its views are still
        // rebuilt in onCreateView, where initViews creates a new, empty articles list.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only on tablets. For example, after two full pages it stores offset 20,
        // and the true flag makes the next onCreateView set reloadPending so that onStart replays
        // the saved cards.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            outState.putString("storeDataForRotation", storedData);
            outState.putInt("mTotalArticles", totalMatch);
            outState.putInt("offset", offset);
            outState.putBoolean("isDeviceRotated", true);
        }
    }
}
