/*
 * Shows a paged list of article cards fetched from the server with the filter in filterBy, in one
 * of two layouts chosen by the portrait_only resource flag. With the flag set, the cards go into
 * one vertical list, and the next page loads when its last row scrolls into view. Otherwise the
 * first card of the first page goes into a separate feature list, the rest fill a two- or
 * three-column grid, and paging starts when the enclosing scroll view reaches its bottom. Every
 * page goes through fetchArticles, handleResponse and parseSearchResult, which append cards and
 * advance offset by 10, while failures reach an error screen with a retry button through
 * handleError. In the grid layout the raw card JSON builds up in articlesJson and is saved with
 * the instance state, so a recreated view can rebuild its lists without a network call.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import com.tcs.perspectives.activity.SearchActivity;
import com.tcs.perspectives.adapter.ArticleAdapter;
import com.tcs.perspectives.adapter.InFocusAdapter;
import com.tcs.perspectives.adapter.PerspectivesAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an InFocusActivity, because onResume casts to it, and context must be an
 * Activity, because several branches cast it to check isFinishing.
 */
public class MostPopularFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    private PerspectiveAppDatabase database;

    private RecyclerView featureRecyclerView;

    private List<ArticleSummary> featureArticles;
    private RecyclerView.Adapter featureAdapter;
    private ConstraintLayout rootLayout;
    private HelperUtils connectionHelper;
    private List<ArticleSummary> articles;

    private RelativeLayout noDataLayout;

    private RelativeLayout errorLayout;
    private Button retryButton;

    private SharedPreferences prefs;
    Context context;
    View rootView;

    /**
     * isLoading is set before each request and cleared only after a page with cards is parsed or
     * saved cards are restored; while it is set, both scroll paths skip fetching.
     */
    boolean isLoading,isDestroyed = false;

    /**
     * Server offset of the next page: it starts at 0, grows by 10 after each page with cards, and
     * a value of 0 makes handleResponse clear the lists before adding.
     */
    int offset = 0;
    /**
     * The last totalMatch reported by the server; paging continues only while it equals exactly
     * 10.
     */
    private int totalArticles = 0;

    private NestedScrollView nestedScrollView;

    /**
     * Starts empty so the first page adds no leading comma; only the grid layout appends to it.
     */
    private String articlesJson = "";
    /**
     * While true, fetchArticles rebuilds from savedState instead of sending a request; every
     * scroll- or retry-triggered fetch clears it first.
     */
    private boolean isDeviceRotated;

    /**
     * Kept from onCreateView so fetchArticles can read the saved cards later, after the views
     * exist.
     */
    private Bundle savedState;
    /**
     * The list's server filter, its NPS screen row and its title; RecommendedFragment sets its own.
     */
    String filterBy = "mostpopular", screenName = "Most Popular", title = "Most Popular";
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    /**
     * Attached only by initPortraitViews, so it drives paging for the vertical list alone; the
     * grid relies on setupScrollListener instead.
     */
    public class InfiniteScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager.getChildCount() > 0) {
                final int itemCount = layoutManager.getItemCount();
                // The last attached child is the lowest laid-out row of the vertical list, so its
                // layout position tells how far down the user has scrolled.
                final int lastVisibleItemPosition = ((RecyclerView.LayoutParams) layoutManager.getChildAt(layoutManager.getChildCount() - 1).getLayoutParams()).getViewLayoutPosition();
                // A list shorter than one page of 10 never asks for more.
                if (itemCount >= 10) {
                    loadMoreIfAtEnd(itemCount, lastVisibleItemPosition);
                }
            }
        }

        private void loadMoreIfAtEnd(int itemCount, int lastVisibleItemPosition) {
            // With 10 items, a last visible position of 9 counts as the end and fetches the page
            // at the current offset, e.g. 10.
            if (lastVisibleItemPosition == (itemCount - 1)) {
                if (!isLoading && totalArticles==10) {
                    if (connectionHelper.isNetworkAvailable()) {
                        isDeviceRotated = false;
                        fetchArticles();
                    } else {
                        if( !((Activity)context).isFinishing()){
                            showNoInternetSnackbar();
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields such as the lists and offset, across
        // configuration changes instead of creating a new fragment.
        setRetainInstance(true);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the grid layout saves state, matching the restore check in onCreateView; the
        // portrait layout refetches from offset 0 instead.
        if(!getResources().getBoolean(R.bool.portrait_only)) {
            savedInstanceState.putString("storeDataForRotation", articlesJson);
            savedInstanceState.putInt("mTotalArticles", totalArticles);
            savedInstanceState.putInt("offset", offset);
            // Stored as true so the recreated view takes the restore branch in fetchArticles and
            // reload rather than requesting page 0 again.
            savedInstanceState.putBoolean("isDeviceRotated", true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps the search item from being added a second time when the host has
        // already filled the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.getItem(0).setTitle(R.string.title_search_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            if (connectionHelper.isNetworkAvailable()) {
                Intent searchScreenIntent = new Intent(context, SearchActivity.class);
                context.startActivity(searchScreenIntent);
            } else {
                showNoInternetSnackbar();
            }
            // Returns false even after handling search, so the selection is still reported as
            // unconsumed.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        // rootView is set in onCreateView, which runs before onResume, so it is not null here.
        rootView.announceForAccessibility(getString(R.string.title_most_popular));
        ((InFocusActivity) getActivity()).setTitle(title);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {


        database = PerspectiveDatabaseProvider.getInstance(getContext()).getDatabase();
        // On an empty NPS table the first row is written with status "Y" for this screen;
        // otherwise the existing row for screenName is marked as visited.
        if (database.npsDataDao().getRowCount() == 0) {
            database.npsDataDao().saveScreenStatus(screenName, "Y");
        } else {
            database.npsDataDao().markScreenVisited(screenName);
        }
        // Saved values are restored only on layouts where portrait_only is false, matching where
        // onSaveInstanceState writes them.
        if(savedInstanceState!=null && !getResources().getBoolean(R.bool.portrait_only)){
            savedState = savedInstanceState;
            isDeviceRotated=savedInstanceState.getBoolean("isDeviceRotated");
            articlesJson=savedInstanceState.getString("storeDataForRotation");
            totalArticles=savedState.getInt("mTotalArticles");
            offset=savedState.getInt("offset");

        }


        // Each branch inflates its own layout and wires views; both init methods end up starting
        // the first fetch.
        if(getResources().getBoolean(R.bool.portrait_only)){
            rootView = inflater.inflate(R.layout.content_main , container, false);
            setHasOptionsMenu(true);
            initPortraitViews(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_most_popular, container, false);
            setHasOptionsMenu(true);
            initTabletViews(rootView);
        }
        SessionState.getInstance().setLoaded(true);
        return rootView;
    }

    private void initTabletViews(View view) {
        rootLayout =  view.findViewById(R.id.root_view_main);
        errorLayout = view.findViewById(R.id.layout_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);
        noDataLayout = view.findViewById(R.id.lyt_no_data);
        ImageView imgNoContent = view.findViewById(R.id.img_no_data);
        imgNoContent.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_search_results_icon));
        TextView txtNoContentTitle = view.findViewById(R.id.txt_no_content_title);
        txtNoContentTitle.setText(R.string.no_data_available);
        TextView txtNoContent = view.findViewById(R.id.txt_connection_msg);
        txtNoContent.setText(R.string.txt_no_recommended_small);
        nestedScrollView=view.findViewById(R.id.nested);
        ViewParent pr=nestedScrollView.getParent();
        // Asks the parent to treat the scroll view as its focused child.
        pr.requestChildFocus(nestedScrollView,nestedScrollView);
        connectionHelper = new HelperUtils(getContext());
        // prefs and connectionHelper must be set before reload runs, because buildRequest reads
        // the UID from prefs and reload checks the network.
        prefs = context.getSharedPreferences(
                "PREFS_NAME", AppCompatActivity.MODE_PRIVATE);

        featureRecyclerView =  view.findViewById(R.id.feature_recycler_view);
        featureRecyclerView.setLayoutManager(new LinearLayoutManager(context.getApplicationContext()));
        featureRecyclerView.setItemAnimator(new DefaultItemAnimator());
        featureRecyclerView.setNestedScrollingEnabled(false);
        featureArticles = new ArrayList<>();
        // Holds only the first card of the first page, which addArticles and restoreArticles route
        // here.
        featureAdapter = new InFocusAdapter(getActivity(), featureArticles);
        featureRecyclerView.setAdapter(featureAdapter);

        //for RecyclerView
        recyclerView =  view.findViewById(R.id.recycler_view);
        articles = new ArrayList<>();

        // reload must come after the adapter and scroll listener are in place, because its results
        // notify the adapter and a restore may fill the lists at once.
        setupGridLayout();
        setupScrollListener();
        reload();
    }
    private void setupScrollListener() {
        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                // diff is 0 only when the last child's bottom equals the visible bottom, e.g.
                // child bottom 2000, height 800, scrollY 1200.
                int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
                if (diff == 0) {
                    isDeviceRotated = false;
                    loadMoreIfNeeded();
                }
            }
        });
    }

    private void setupGridLayout() {
        // Uses 3 columns in landscape and 2 otherwise, so the grid is rebuilt with the new count
        // each time the view is recreated.
        GridLayoutManager gridLayoutManager = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? new GridLayoutManager(context.getApplicationContext(), 3) : new GridLayoutManager(context.getApplicationContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        // Only the grid setup calls this, where portrait_only is false, so the second constructor
        // form is the one used.
        adapter = getResources().getBoolean(R.bool.portrait_only)? new ArticleAdapter(context, articles, true,true,getActivity()) : new ArticleAdapter(context, articles, true, false,getActivity());
        recyclerView.setAdapter(adapter);
    }

    private void reload() {
        // When online, both lists are cleared before fetching; after a rotation fetchArticles
        // still restores from savedState rather than the network.
        if (connectionHelper.isNetworkAvailable()) {
            articles.clear();
            if(!getResources().getBoolean(R.bool.portrait_only)) {
                featureArticles.clear();
            }
            fetchArticles();

        } else {
            if(!((Activity)context).isFinishing()){
                // When offline after a rotation, the saved cards are wrapped into a JSON array and
                // shown so the screen is not left blank.
                if(isDeviceRotated){
                    if(articlesJson!=null && !"".equalsIgnoreCase(articlesJson)) {
                        String json = "[" + articlesJson + "]";
                        restoreArticles(json);
                    }
                }
                // The network is checked again so the snackbar appears only if the connection is
                // still down.
                if (!connectionHelper.isNetworkAvailable()) {
                    showNoInternetSnackbar();
                }

            }

        }
    }

    private ArticleSummary parseArticle(JSONObject articlesJSON) {
        return ArticleSummary.fromJson(articlesJSON);
    }

    private void initPortraitViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.root_view_main);
        errorLayout = rootView.findViewById(R.id.lyt_something_went_wromg);
        retryButton = rootView.findViewById(R.id.something_btn_retry);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        articles = new ArrayList<>();
        // Portrait uses a single-column PerspectivesAdapter and no feature list.
        adapter = new PerspectivesAdapter(getActivity(),articles,true,true);

        connectionHelper = new HelperUtils(getContext());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(),getResources().getColor(R.color.color_6f6f6f),1.0F,true);
        recyclerView.addItemDecoration(itemDecoration);
        // prefs must exist before the fetchArticles call below, since buildRequest reads the UID
        // from it.
        prefs = context.getSharedPreferences(
                "PREFS_NAME", AppCompatActivity.MODE_PRIVATE);
        noDataLayout = rootView.findViewById(R.id.lyt_no_data);
        ImageView imgNoContent = rootView.findViewById(R.id.img_no_data);
        imgNoContent.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_search_results_icon));
        TextView txtNoContentTitle = rootView.findViewById(R.id.txt_no_content_title);
        txtNoContentTitle.setText(R.string.no_data_available);
        TextView txtNoContent = rootView.findViewById(R.id.txt_connection_msg);
        txtNoContent.setText(R.string.txt_no_recommended_small);

        if (connectionHelper.isNetworkAvailable()) {

            // Every new portrait view starts from page 0, because the portrait layout saves no
            // state to resume from.
            offset = 0;
            articles.clear();
            // featureArticles is created only by the tablet setup, so on this path it may be null
            // and is checked first.
            if(featureArticles!=null && featureArticles.size() > 0) {
                featureArticles.clear();
            }
            fetchArticles();

        } else {
            if( !((Activity)context).isFinishing()){
                showNoInternetSnackbar();
            }

        }
        if(getResources().getBoolean(R.bool.portrait_only)){
            recyclerView.addOnScrollListener(new MostPopularFragment.InfiniteScrollListener());
        }

    }

    private void fetchArticles(){
        // With isDeviceRotated false a request for the page at offset is sent; otherwise the saved
        // cards are replayed and no request goes out.
        if(!isDeviceRotated) {
            isLoading = true;
            try {
                JSONObject req = buildRequest();
                String request = req.toString();
                PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.sendRequest(request, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String string) {
                        // A response that arrives after the fragment is detached or hidden is
                        // dropped, so views are not touched.
                        if( isAdded() && isVisible()) {
                            handleResponse(string);
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Errors are always passed on, unlike successes, so handleError may run
                        // even after the fragment has left the screen.
                        handleError(error);
                    }
                });

            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        } else {
            // After rotation the cards come from the saved state instead of the network
            if ( savedState != null) {
                String json = savedState.getString("storeDataForRotation");
                totalArticles = savedState.getInt("mTotalArticles");
                offset = savedState.getInt("offset");
                // The stored string holds bare card objects joined by commas, so brackets turn it
                // into a parsable JSON array.
                json = "[" + json + "]";
                restoreArticles(json);
        }
    }
    }
    protected void loadMoreIfNeeded() {

          // Paging is allowed only after at least one page has loaded: totalArticles 10 with
          // offset 10 or 20 passes, while offset 0 does not.
          boolean canLoadMore=(totalArticles==10&&offset==10) || (totalArticles==10 && offset>10);
      if (!isLoading && canLoadMore) {
          if (connectionHelper.isNetworkAvailable()) {
          fetchArticles();
          } else {
              if( !((Activity)context).isFinishing()){
                  showNoInternetSnackbar();
              }

          }
        }
    }
    private void retryAfterCheck(String response) {
        // An empty token response ends the retry without feedback; a non-empty one repeats the
        // same page request at the current offset.
        if(!HelperUtils.isNullOrEmpty(response)) {
            if (connectionHelper.isNetworkAvailable()) {
                fetchArticles();
            } else {
                if( !((Activity)context).isFinishing()){
                    showNoInternetSnackbar();
                }

            }
        }
    }
    /**
     * A null error.networkResponse goes straight to the error screen, guarded by the finishing and destroyed
     * checks. A value of 403 fetches a token first and retries through retryAfterCheck. Any other
     * value shows the error screen.
     */
    private void handleError(VolleyError error) {
        if(error.networkResponse!=null) {
            if (error.networkResponse.statusCode == 403) {
                PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String string) {
                        retryAfterCheck(string);
                    }
                    @Override
                    public void onError(VolleyError error) {
                        Log.e("MostPopularFragment","Volley Error");
                        showError();
                    }
                });
            } else {
                showError();
            }
        }
        else{
            if( !((Activity)context).isFinishing() && !isDestroyed ){
            showError();
            }
        }
    }


    private void handleResponse(String jsonString) {
       // An offset of 0 means this is the first page, so the response replaces anything already in
       // the lists, including restored cards.
       if(offset == 0) {
            articles.clear();
            if(!getResources().getBoolean(R.bool.portrait_only)) {
                featureArticles.clear();
            }
        }

        Log.d("MostPopularFragment", "Infocus list = " + offset + " " + jsonString);

        // A null or empty body is treated as an error rather than as an empty result.
        if(!HelperUtils.isNullOrEmpty(jsonString)) {
            parseSearchResult(jsonString);
        } else {
            showError();
        }
    }
    private JSONObject buildRequest() throws JSONException {
        JSONObject request = new JSONObject();
        // For example, the second tablet page sends offset 10, filterBy "mostpopular", the stored
        // UID or 0, and isTab "Y".
        request.put("projectName", "perspectives");
        request.put("offset", offset);
        request.put("filterBy", filterBy);
        request.put("uid", prefs.getInt("UID", 0));
        request.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
        return request;
    }
    private void parseSearchResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A response with no success key and exceptionCode "-11" opens DownTimeActivity and
            // finishes the host activity.
            if (!jsonObject.has("success")) {
                if (jsonObject.has("exceptionCode") && jsonObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                    Intent downtime = new Intent(getContext(), DownTimeActivity.class);
                    startActivity(downtime);
                    getActivity().finish();
                }
            }

            JSONObject jo = new JSONObject(result);
            // When success is missing, getString throws, and the catch below only logs it, so the
            // views stay as they were.
            String responseStatus = jo.getString("success");
            if (responseStatus.equalsIgnoreCase("true")) {
                JSONObject searchObj = new JSONObject(result).getJSONObject("search_result");
                // The server sends totalMatch as a string; it is parsed to decide whether more
                // pages may follow.
                totalArticles=Integer.parseInt(searchObj.getString("totalMatch"));
                JSONArray cards = searchObj.getJSONArray("cards");
                if (cards.length() != 0) {
                    // articlesJson is a comma-joined list of raw card objects with no brackets. A
                    // separator goes in before each new page that has cards, so pages "{a},{b}"
                    // and "{c}" join as "{a},{b},{c}". Readers wrap this in "[" and "]" before
                    // parsing.
                    if (!"".equalsIgnoreCase(articlesJson)) {
                        articlesJson = articlesJson + ",";
                    }
                    addArticles(cards);
                    if(getResources().getBoolean(R.bool.portrait_only)){
                        noDataLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        featureAdapter.notifyDataSetChanged();
                        noDataLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                    // offset advances only for a page with cards, so an empty page leaves it
                    // unchanged and a retry asks for the same page.
                    offset = offset + 10;
                    isLoading = false;
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                   // An empty page shows the no-data view only when the lists hold nothing in
                   // total; earlier pages stay visible.
                   updateEmptyState();
                }
                // Any response with success "true" hides the error screen, whether or not it had
                // cards.
                errorLayout.setVisibility(View.GONE);
            } else {
                showError();
            }
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * Portrait builds a fresh adapter over the same list, while tablets notify their existing
     * adapters. The offset restored with the cards stays as it is.
     */
    private void notifyAdapters(){
        if(getResources().getBoolean(R.bool.portrait_only)){
            noDataLayout.setVisibility(View.GONE);
            adapter = new PerspectivesAdapter(context,articles,true,true);
            recyclerView.setAdapter(adapter);

        } else {
            featureAdapter.notifyDataSetChanged();
            noDataLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
        // Clearing isLoading lets scrolling resume paging from the restored offset.
        isLoading = false;
    }

    private void restoreArticles(String last_articles) {
        try {
            // For example, "[{a},{b},{c}]" in the grid layout puts a in the feature list and b and
            // c in the grid.
            JSONArray cards = new JSONArray(last_articles);
            if (cards.length() != 0) {
                ArticleSummary article;
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject articlesJSON = cards.getJSONObject(i);
                    article = parseArticle(articlesJSON);
                    if (getResources().getBoolean(R.bool.portrait_only)) {
                        articles.add(article);
                    } else {
                        // Only index 0 of the whole saved array is the feature card, because it
                        // was saved from the first card of page 0.
                        if (i == 0) {
                            featureArticles.add(article);
                        } else {
                            articles.add(article);
                        }
                    }
                }
                notifyAdapters();
            } else {
                // An empty saved array falls through to the empty-state check instead of the
                // adapter refresh.
                updateEmptyState();
            }
        } catch (JSONException e) {
            Log.e("MostPopularFragment", "JSONException occured = "+"JSON Exception");
        }
    }
    private void addArticles(JSONArray articlesList)
            throws JSONException {
        ArticleSummary article;
        for (int i = 0; i < articlesList.length(); i++) {
            JSONObject articlesJSON = articlesList.getJSONObject(i);
            // Tablets keep the raw cards so they can be restored after rotation
            if(!getResources().getBoolean(R.bool.portrait_only)){
                articlesJson = articlesJson + articlesJSON.toString();
                // Cards within one page are joined with commas here, while parseSearchResult adds
                // the comma between pages.
                if(i < articlesList.length() -1 ){
                    articlesJson = articlesJson + ",";
                }
            }
            if(getResources().getBoolean(R.bool.portrait_only)) {
                article = parseArticle(articlesJSON);
                articles.add(article);
            } else {
                // Only the first card of page 0 becomes the feature card; a page at offset 10 puts
                // all its cards in the grid.
                if(i == 0 && offset == 0 ){
                    article = parseArticle(articlesJSON);
                    featureArticles.add(article);
                } else {
                    article = parseArticle(articlesJSON);
                    articles.add(article);
                }
            }
        }
    }
    private void updateEmptyState(){
        if(getResources().getBoolean(R.bool.portrait_only)){
            if(articles.size()==0 ) {
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

            } else {
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            // The grid layout counts the feature card too, so a single feature card still counts
            // as content.
            if(featureArticles.size() + articles.size() == 0 ) {
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

            } else {
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showNoInternetSnackbar() {
        // The snackbar is anchored to rootLayout, which both init methods set before any fetch can
        // fail.
        HelperUtils.showSnackbar(rootLayout, getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }
    private void showError() {
        noDataLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        // Each call replaces the listener; retry clears isDeviceRotated so the request goes to the
        // network for the same offset.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDeviceRotated = false;
                fetchArticles();
            }
        });
    }

}
