/*
 * Shows a paged list of article cards for the current menu group and tag. Each page is requested
 * by posting a JSON body through PrcpClient, and the cards are read from the reply's search_result
 * object. Phones (portrait_only) get a single vertical list; tablets get a two- or three-column
 * grid plus a featured list that can take the first card of a page. Each page is added to the
 * shared cards and featureCards lists, and offset moves forward by 10 after a full page. On
 * tablets the raw card JSON is also appended to savedData, so onSaveInstanceState can store it and
 * a recreated view can rebuild the lists without a network call. A RecyclerView scroll listener
 * drives paging on phones and a NestedScrollView scroll-changed listener on tablets; both check
 * isLoading and the network first.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.activity.NoInternetActivity;
import com.tcs.perspectives.activity.SearchActivity;
import com.tcs.perspectives.adapter.ArticleAdapter;
import com.tcs.perspectives.adapter.InFocusAdapter;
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

/**
 * Calls setRetainInstance, so the instance and its fields outlive a rotation. Even so, the view
 * setup methods replace the lists and adapters each time the view is created.
 */
public class IndustriesListFragment extends Fragment {

    View rootView;

    RelativeLayout errorLayout;
    Button retryButton;

    /**
     * Sent as the request's offset. It starts at 0, is reset on a fresh load, and rises by 10 in
     * onPageLoaded only when a page brings at least 10 cards. For example, pages of 10, 10 and 7
     * are requested at offsets 0, 10 and 20, and offset stays 20 after the short page.
     */
    int offset = 0;
    /**
     * Read from search_result.totalMatch of the latest reply; checkLoadMore and loadMoreIfNeeded
     * only fetch again while it equals 10.
     */
    int totalCount = 0;

    /**
     * Set true when a request is sent and cleared only in the success callback; onError does not
     * touch it.
     */
    boolean isLoading;

    HelperUtils connectionHelper;

    private RecyclerView recyclerView;
    private RecyclerView featureRecyclerView;
    private ConstraintLayout rootLayout;
    private List<ArticleSummary> cards;
    private List<ArticleSummary> featureCards;

    private NestedScrollView nestedScrollView;
    private RecyclerView.Adapter featureAdapter;
    private ArticleAdapter cardAdapter;

    private SharedPreferences prefs;

    //Rotate Screen
    private Bundle savedState;
    /**
     * True when the view was recreated from a saved tablet state. While it is true, fetchArticles
     * rebuilds from savedState instead of sending a request. Scroll-triggered loads and the retry
     * button set it false first.
     */
    private boolean restoring;
    /**
     * Comma-joined JSON text of every card received on tablets, kept without surrounding brackets;
     * adding a leading [ and a trailing ] turns it into a JSON array for restoreFromJson. It
     * starts empty, so the first page gets no leading comma.
     */
    private String savedData = "";
    /**
     * True while the no-internet dialog is up; the other no-network paths check it so they do not
     * add a snackbar or a second dialog.
     */
    boolean dialogShown = false;

    /**
     * Assigned in onAttach; several paths cast it to Activity, so the host must be an Activity.
     */
    Context context;

    boolean isPaused = false;


    /**
     * Builds the phone layout: a vertical list with a divider decoration and a new cards list
     * bound to ArticleAdapter. It then either starts a first-page fetch from offset 0 or shows the
     * no-internet snackbar. The scroll listener is attached after the first request has been sent.
     */
    private void setupPortraitViews(View portraitView) {
        rootLayout = portraitView.findViewById(R.id.root_view_main);
        recyclerView = portraitView.findViewById(R.id.recycler_view);

        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);


        LinearLayoutManager layoutManager = new LinearLayoutManager(context.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, getResources().getColor(R.color.color_6f6f6f), 1.0f, true);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);

        cards = new ArrayList<>();
        // The adapter is built over this same list instance, so later add and clear calls on cards
        // appear after notifyDataSetChanged without swapping the list.
        cardAdapter = new ArticleAdapter(context, cards, true, true, getActivity());
        recyclerView.setAdapter(cardAdapter);

        connectionHelper = new HelperUtils(getContext());

        errorLayout = portraitView.findViewById(R.id.lyt_something_went_wromg);
        retryButton = portraitView.findViewById(R.id.something_btn_retry);

        if (connectionHelper.isNetworkAvailable()) {
            cards.clear();
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                featureCards.clear();
            }
            offset = 0;
            fetchArticles();
        } else {
            // isFinishing keeps the snackbar off an activity that is already closing.
            if (!((Activity) context).isFinishing() && !dialogShown) {
                showNoInternetSnackbar();
            }
        }
        recyclerView.addOnScrollListener(new IndustriesListFragment.PaginationScrollListener());


    }

    /**
     * Builds the tablet layout: a featured list above a grid, both inside a NestedScrollView. The
     * grid has 2 columns in portrait and 3 in landscape. Nested scrolling is off on both inner
     * lists, so the outer scroll view's position is what drives paging.
     */
    private void setupTabletViews(View tabletView) {

        nestedScrollView = tabletView.findViewById(R.id.nested);
        nestedScrollView.getParent().requestChildFocus(nestedScrollView, nestedScrollView);

        rootLayout = tabletView.findViewById(R.id.root_view_main);
        recyclerView = tabletView.findViewById(R.id.recycler_view);

        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);

        featureRecyclerView = tabletView.findViewById(R.id.feature_recycler_view);
        featureRecyclerView.setLayoutManager(new LinearLayoutManager(context.getApplicationContext()));
        featureRecyclerView.setItemAnimator(new DefaultItemAnimator());
        featureRecyclerView.setNestedScrollingEnabled(false);
        featureCards = new ArrayList<>();
        featureAdapter = new InFocusAdapter(getActivity(), featureCards);
        featureRecyclerView.setAdapter(featureAdapter);

        // GridLayoutManager extends LinearLayoutManager, which is why the wider declared type can
        // hold either column count.
        LinearLayoutManager layoutManager = new GridLayoutManager(context.getApplicationContext(), 2);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutManager = new GridLayoutManager(context.getApplicationContext(), 3);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);

        cards = new ArrayList<>();
        cardAdapter = new ArticleAdapter(context, cards, true, false, getActivity());
        recyclerView.setAdapter(cardAdapter);

        connectionHelper = new HelperUtils(getContext());

        errorLayout = tabletView.findViewById(R.id.lyt_something_went_wromg);
        retryButton = tabletView.findViewById(R.id.something_btn_retry);

        // Either starts a fresh first page or, when offline after a rotation, rebuilds from the
        // saved card JSON.
        loadContent();
        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // The last child is the scroll view's content. diff is the gap between the visible
                // bottom and the content bottom: content bottom 2400, height 800 and scrollY 1600
                // give 0, so the end is reached. Only an exact 0 counts.
                View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);

                int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
                if (diff == 0) {
                    // your pagination code
                    restoring = false;
                    // restoring is cleared so fetchArticles sends a request rather than rebuilding
                    // from savedState.
                    loadMoreIfNeeded();
                }
            }
        });
    }

    /**
     * When online, the saved state is ignored: both lists are cleared and paging restarts at
     * offset 0.
     */
    private void loadContent() {
        if (connectionHelper.isNetworkAvailable()) {
            cards.clear();
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                featureCards.clear();
            }
            offset = 0;
            fetchArticles();
        } else {
            // Offline rebuild needs both a non-empty savedData and a saved bundle. Without them
            // only the snackbar is shown, and the lists stay as setupTabletViews left them, empty.
            if (restoring && savedData != null && !"".equalsIgnoreCase(savedData)) {
                if (savedState != null) {
                    String storeDataForRotation = savedState.getString("storeDataForRotation");
                    totalCount = savedState.getInt("mTotalContent");
                    offset = savedState.getInt("offset");
                    // Wrapping makes an array text, e.g. {a},{b} becomes [{a},{b}].
                    storeDataForRotation = "[" + storeDataForRotation + "]";
                    restoreFromJson(storeDataForRotation);
                }

            } else if (!((Activity) context).isFinishing() && !dialogShown) {
                showNoInternetSnackbar();
            }
        }
    }

    /**
     * Handles a reply body. A reply without a success key and with exceptionCode -11 opens
     * DownTimeActivity and finishes the host. The body is then read for totalMatch and the cards
     * array. A null or empty body shows the error view unless the host is finishing or the
     * fragment is paused.
     */
    private void parseResponse(String response) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            try {
                JSONObject responseObject = new JSONObject(response);
                if (!(responseObject.has("success")) && (responseObject.has("exceptionCode")) && responseObject.getString("exceptionCode").
                        equalsIgnoreCase("-11")) {
                    startActivity(new Intent(getActivity(), DownTimeActivity.class));
                    getActivity().finish();
                }

                JSONObject obj = new JSONObject(response);
                obj = obj.getJSONObject("search_result");
                totalCount = Integer.parseInt(obj.getString("totalMatch"));
                JSONArray jsonArray = obj.getJSONArray("cards");
                // Separates this page's text from earlier pages, e.g. "{a},{b}" becomes "{a},{b},"
                // before "{c},{d}" is appended. On phones savedData stays empty, so no comma is
                // ever added there.
                if (!"".equalsIgnoreCase(savedData))
                    savedData = savedData + ",";
                // An empty page leaves the lists, the adapters and offset untouched.
                if (jsonArray.length() != 0) {
                    addCardsAndSave(jsonArray);
                    onPageLoaded(jsonArray);
                }
            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        } else if (!((Activity) context).isFinishing() && !isPaused) {
            showErrorView();
        }
    }

    /**
     * Places each card of a page and, on tablets, appends its JSON to savedData, with commas
     * between cards but none after the last one of the page.
     */
    private void addCardsAndSave(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                savedData += jsonObject.toString();
                if (i < jsonArray.length() - 1)
                    savedData += ",";
            }

            ArticleSummary card = parseCard(jsonObject);

            // Phones always put the card in the list; tablets choose between featured and grid
            // according to orientation.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                cards.add(card);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                addLandscapeCard(jsonArray, i, card);
            } else {
                addTabletCard(jsonArray, i, card);
            }
        }
    }

    /**
     * Places cards the same way as addCardsAndSave but leaves savedData alone. restoreFromJson
     * uses it, so restored cards are not written into savedData a second time.
     */
    private void addCards(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            ArticleSummary card  = parseCard(jsonArray.getJSONObject(i));

            if (getResources().getBoolean(R.bool.portrait_only)) {
                cards.add(card);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                addLandscapeCard(jsonArray, i, card);
            } else {
                addTabletCard(jsonArray, i, card);
            }
        }
    }

    // The first card of a large enough page becomes the featured card, the rest go to the grid.
    private void addLandscapeCard(JSONArray jsonArray, int i, ArticleSummary card) {
        if (i == 0 && jsonArray.length() >= 4 && featureCards.isEmpty()) {
            featureCards.add(card);
        } else {
            cards.add(card);
        }
    }

    /**
     * Portrait counterpart of addLandscapeCard with a threshold of 3 instead of 4. A first page of
     * 3 cards puts card 0 in featureCards and 2 cards in the grid, while in landscape the same
     * page sends all 3 to the grid. Since featureCards must be empty, later pages add no featured
     * card.
     */
    private void addTabletCard(JSONArray jsonArray, int i, ArticleSummary card) {
        if (i == 0 && jsonArray.length() >= 3 && featureCards.isEmpty()) {
            featureCards.add(card);
        } else {
            cards.add(card);
        }
    }

    private ArticleSummary parseCard(JSONObject jsonObject) {
        return ArticleSummary.fromJson(jsonObject);
    }

    /**
     * Shows the new cards: the featured list is hidden when empty, both adapters are refreshed,
     * offset advances after a full page, and the error layout gives way to the list.
     */
    private void onPageLoaded(JSONArray jsonArray) {
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            if (!(featureCards.size() > 0)) {
                featureRecyclerView.setVisibility(View.GONE);
            } else {
                featureRecyclerView.setVisibility(View.VISIBLE);
            }
            featureAdapter.notifyDataSetChanged();
        }

        cardAdapter.notifyDataSetChanged();

        // A page of 10 or more cards moves offset by exactly 10; a shorter page keeps it, so a
        // later request asks for the same offset again.
        if (jsonArray.length() >= 10) {
            offset = offset + 10;
        }

        recyclerView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * A 403 reply fetches a CSRF token; if that succeeds, retryAfterCheck requests the same page
     * again, and if it fails the error view is shown. Any other HTTP status shows the error view
     * at once. A failure with no network response shows it unless the host is finishing or the
     * fragment is paused.
     */
    private void onLoadError(VolleyError error) {

        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 403) {
                PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e("IndustriesListFragment", "Volley Error");
                        showErrorView();
                    }

                    @Override
                    public void onSuccess(String response) {
                        retryAfterCheck(response);
                    }
                });
                // Returning here leaves the error view to the token callbacks.
                return;
            }

        } else if (((Activity) context).isFinishing() || isPaused) {
            return;
        }
        showErrorView();
    }

    /**
     * Only a non-empty token reply leads to a new request; offline, the dialog is shown instead,
     * and an empty reply does nothing.
     */
    private void retryAfterCheck(String response) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (connectionHelper.isNetworkAvailable()) {
                fetchArticles();
            } else if (!((Activity) context).isFinishing() && !dialogShown) {
                showNoInternetDialog();
            }
        }
    }

    private void showNoInternetSnackbar() {
        HelperUtils.showSnackbar(rootLayout, getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), Color.WHITE);
    }

    /**
     * dialogShown is set before the dialog appears, so other paths skip their warnings while it is
     * open. Pressing Ok clears the flag and opens NoInternetActivity.
     */
    private void showNoInternetDialog() {
        dialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Sample Digest");
        builder.setMessage(context.getString(R.string.msg_no_internet_connection));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                TextView title = new TextView(context);
                title.setText("Central");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                builder1.setView(title);
                dialogShown = false;

                Intent intent = new Intent(context, NoInternetActivity.class);
                startActivity(intent);
                Log.d("IndustriesListFragment", " " + dialogInterface + " " + i);
            }
        });
        builder.show();
    }

    /**
     * Swaps the list for the error layout and binds the retry button. Retry clears restoring and
     * requests the current offset again, so a failed later page is retried without refetching
     * earlier ones.
     */
    private void showErrorView() {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoring = false;
                fetchArticles();
            }
        });
    }

    /**
     * Tablet only: installs a new grid with 2 or 3 columns for the current orientation, then
     * rebinds adapters through refreshFeatureSection.
     */
    private void updateLayoutManager() {
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            GridLayoutManager layoutManager = new GridLayoutManager(context.getApplicationContext(), 2);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutManager = new GridLayoutManager(context.getApplicationContext(), 3);

            if (recyclerView != null)
                recyclerView.setLayoutManager(layoutManager);

            refreshFeatureSection();
        }
    }

    /**
     * With no cards in either list the grid is hidden. Otherwise the featured adapter is set
     * again, and a new ArticleAdapter is built over the same cards list so the grid lays out under
     * the new manager.
     */
    private void refreshFeatureSection() {
        if (cards.size() + featureCards.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            featureRecyclerView.setAdapter(featureAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            cardAdapter = new ArticleAdapter(context, cards, true, false, getActivity());
            recyclerView.setAdapter(cardAdapter);
        }
    }

    /**
     * Phones get a new adapter over the same list; tablets only toggle the featured list's
     * visibility and notify both existing adapters.
     */
    private void refreshAdapters() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            cardAdapter = new ArticleAdapter(context, cards, true, true, getActivity());
            recyclerView.setAdapter(cardAdapter);
        } else {
            if (featureCards.size() > 0) {
                featureRecyclerView.setVisibility(View.VISIBLE);
            } else {
                featureRecyclerView.setVisibility(View.GONE);
            }
            featureAdapter.notifyDataSetChanged();
            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Phone paging. Each scroll finds the layout position of the last attached child and passes it
     * to checkLoadMore with the item count. Lists with fewer than 10 items never page.
     */
    public class PaginationScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // No attached children means nothing has been laid out yet, e.g. before the first page
            // arrives.
            if (layoutManager.getChildCount() <= 0)
                return;

            int totalItemCount = layoutManager.getItemCount();
            RecyclerView.LayoutParams lastChildParams = (RecyclerView.LayoutParams) layoutManager.getChildAt(layoutManager.getChildCount() - 1).getLayoutParams();

            int currentPosition = lastChildParams.getViewLayoutPosition();
            if (totalItemCount < 10)
                return;

            checkLoadMore(currentPosition, totalItemCount);
        }

        /**
         * Fetches only when the last item is in view, no request is pending and totalCount is 10.
         * With 20 items, position 19 qualifies and 18 does not.
         */
        private void checkLoadMore(int pos, int totalItemCount) {
            if (pos == totalItemCount - 1) {
                if (!isLoading && totalCount == 10) {
                    if (connectionHelper.isNetworkAvailable()) {
                        restoring = false;
                        fetchArticles();
                    } else if (!((Activity) context).isFinishing() && !dialogShown) {
                        showNoInternetSnackbar();
                    }
                }
            }
        }
    }

    /**
     * Sends the list request for the current offset, menu group and tag. While restoring, it
     * instead rebuilds from savedState without a request.
     */
    private void fetchArticles() {

        if (!restoring) {
            prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);

            isLoading = true;

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectName", "perspectives");
                jsonObject.put("filterBy", SessionState.getMenuGroupId());
                jsonObject.put("filterValue", SessionState.getTagId());
                jsonObject.put("offset", offset);
                // Sends 0 when no UID has been stored.
                jsonObject.put("uid", prefs.getInt("UID", 0));
                jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");


                String requestBody = jsonObject.toString();

                PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.sendRequest(requestBody, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true,
                        new PrcpClient.ResponseCallback() {
                            @Override
                            public void onError(VolleyError error) {
                                onLoadError(error);
                            }

                            @Override
                            public void onSuccess(String response) {
                                Log.d("IndustriesListFragment", "Infocus list = " + offset + " " + response);
                                // isLoading is cleared before the isAdded check, so a reply that
                                // arrives late still unblocks paging.
                                isLoading = false;
                                // A reply that comes after the user has left is dropped.
                                if (isAdded()) {
                                    parseResponse(response);
                                }
                            }
                        });
            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        } else {
            // With no saved bundle nothing happens, and restoring stays true until a scroll or a
            // retry clears it.
            if (savedState != null) {
                String storeDataForRotation = savedState.getString("storeDataForRotation");
                totalCount = savedState.getInt("mTotalContent");
                offset = savedState.getInt("offset");
                storeDataForRotation = "[" + storeDataForRotation + "]";
                restoreFromJson(storeDataForRotation);
            }

        }
    }

    /**
     * Replaces both lists with cards parsed from a JSON array string, so restoring twice gives no
     * duplicates. On a portrait tablet, [{a},{b},{c}] puts a in featureCards and b and c in the
     * grid. The grid layout is rebuilt for the current orientation even when parsing fails.
     */
    private void restoreFromJson(String data) {
        cards.clear();
        featureCards.clear();

        try {
            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray.length() != 0) {
                addCards(jsonArray);
                refreshAdapters();
                recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.e("IndustriesListFragment", "JSONException == JSON Exception");
        }
        updateLayoutManager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search opens only when online; returning false after handling it still counts as
        // consumed here, since the super call is skipped.
        if (item.getItemId() == R.id.search) {
            if (connectionHelper.isNetworkAvailable()) {
                Intent intent = new Intent(context, SearchActivity.class);
                context.startActivity(intent);
            } else {
                showNoInternetSnackbar();
            }
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Announces the screen title for accessibility on every resume. The cast below requires
        // the host to be InFocusActivity.
        rootView.announceForAccessibility(getString(R.string.title_Industries));
        ((InFocusActivity) getActivity()).setTitle(SessionState.getMenuTitle());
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
        // Keeps this instance across configuration changes, which the rotation handling relies on
        // for paging fields such as isLoading.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items from the host or earlier fragments showing beside the search
        // item. getItem(0) needs menu_search to hold at least one item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.getItem(0);
        item.setTitle(R.string.title_search_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
    ) {
        // State is only restored on the tablet layout, because only there is it written by onSaveInstanceState. On
        // phones the list is always fetched again.
        if (savedInstanceState != null && !getResources().getBoolean(R.bool.portrait_only)) {
            savedState = savedInstanceState;
            // onSaveInstanceState always writes true here, so any restored tablet bundle starts in
            // restoring mode.
            restoring = savedInstanceState.getBoolean("isDeviceRotated");
            savedData = savedInstanceState.getString("storeDataForRotation");
            totalCount = savedState.getInt("mTotalContent");
            offset = savedState.getInt("offset");
        }

        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);

        rootView = inflater.inflate(R.layout.fragment_industries, container, false);

        setHasOptionsMenu(true);

        if (portraitOnly)
            setupPortraitViews(rootView);
        else
            setupTabletViews(rootView);

        // Records in the shared session state that this list screen has been created.
        SessionState.getInstance().setLoaded(true);

        return rootView;
    }

    /**
     * Tablet only: saves the card text, totalCount, offset and the flag that onCreateView turns
     * into restoring. One trailing comma is trimmed first; it appears when an empty page followed
     * earlier cards, e.g. "{a},{b}," becomes "{a},{b}" so the bracketed text parses.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            if (savedData != null && !"".equalsIgnoreCase(savedData) && savedData.substring(savedData.length() - 1).equalsIgnoreCase(","))
                savedData = savedData.substring(0, savedData.length() - 1);
            outState.putString("storeDataForRotation", savedData);
            outState.putInt("mTotalContent", totalCount);
            outState.putInt("offset", offset);
            outState.putBoolean("isDeviceRotated", true);
        }
    }

    /**
     * Tablet paging. The condition amounts to offset at least 10 and totalCount equal to 10, so
     * after a first full page (offset 10) reaching the bottom loads the next one, and at offset 0
     * it never fires. Offline it shows the dialog, not the snackbar used by the phone path.
     */
    protected void loadMoreIfNeeded() {
        boolean canLoadMore = false;
        if ((offset == 10 && totalCount == 10) || (offset > 10 && totalCount == 10)) {
            canLoadMore = true;
        }
        if (!isLoading && canLoadMore) {
            if (connectionHelper.isNetworkAvailable()) {
                fetchArticles();
            } else if (!((Activity) context).isFinishing() && !dialogShown) {
                showNoInternetDialog();
            }
        }
    }

}
