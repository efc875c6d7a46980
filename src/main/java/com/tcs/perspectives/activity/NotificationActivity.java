/*
 * Shows a paged list of notification cards fetched from the server through PrcpClient.
 * fetchNotifications posts the body from buildRequestBody, and on success handleResponse reads
 * totalMatch and the cards. appendCards adds the cards to the shared notifications list and moves
 * offset forward. Scrolling to the bottom of the NestedScrollView asks for the next page through
 * loadNextPage. When portrait_only is false, each card's JSON is also kept in storedData and saved
 * with offset and totalArticles on a configuration change, so the recreated activity rebuilds the
 * list with showCards instead of calling the server. A 403 fetches a CSRF token and resends, at
 * most once until a request succeeds or retry is tapped.
 */
package com.tcs.perspectives.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.adapter.ArticleAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.network.NetworkChangeReceiver;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the UI for the notification list based on the Json response. On rotation, data is reloaded from the stored response
 */
public class NotificationActivity extends AppCompatActivity {

    /**
     * Backing list handed to each new ArticleAdapter; appendCards adds to it, while showCards and
     * onNewIntent clear it.
     */
    private List<ArticleSummary> notifications;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * noDataLayout appears when a successful response brings no cards and nothing was loaded
     * before, errorLayout appears on failures, and notifyLayout anchors the no-internet snackbar.
     */
    private RelativeLayout noDataLayout, notifyLayout, errorLayout;
    /**
     * True while the screen state comes from a saved bundle; fetchNotifications then rebuilds from
     * storedData instead of sending a request. Every network path sets it back to false first.
     */
    private boolean rotated;
    /**
     * Bundle kept from onCreate; connectionReceiver reloads stored cards only when it is not null.
     */
    private Bundle savedState;
    /**
     * Card JSON objects joined by commas without brackets, for example {..},{..}. It is filled
     * only when portrait_only is false and is wrapped in [ ] before parsing.
     */
    private String storedData = "";
    /**
     * totalMatch from the last successful response; loadNextPage asks for another page only when
     * it equals 10.
     */
    private int totalArticles = 0;
    private final String tag = NotificationActivity.class.getSimpleName();
    /**
     * Value sent as offset in the request body. It grows by 10 for each page of at least 10 cards
     * and is reset to 0 in onNewIntent.
     */
    int offset = 0;
    private NestedScrollView scrollView;
    private HelperUtils networkUtils;
    private Button retryButton;
    /**
     * Registered for connectivity changes in onResume and unregistered in onPause, so the two
     * calls pair up.
     */
    NetworkChangeReceiver networkReceiver;
    /**
     * When true, failures with no HTTP response leave the current views as they are instead of
     * showing the error layout.
     */
    boolean suppressError = false;
    IntentFilter networkFilter;
    /**
     * Tracks whether connectionReceiver is still registered. It unregisters itself on CONNECTED,
     * and onDestroy checks this flag so the receiver is not unregistered twice, which would throw
     * IllegalArgumentException.
     */
    private boolean connectionListening;
    // Set while a page request is out, so that further scroll events do not ask for it again
    private boolean isLoading;
    // Set once a 403 has fetched a fresh token, so that a 403 after it shows the error layout
    private boolean tokenRefreshed;

    /**
     * Loads the next page of notifications using the current offset
     */
    private void loadNextPage() {
        // A page is requested only while the last totalMatch is exactly 10 and no request is in
        // flight. For example, totalMatch 7 stops paging, and a second bottom scroll during a
        // request is ignored.
        if (totalArticles == 10 && !isLoading) {
            if (networkUtils.isNetworkAvailable()){
                // Clears a restored state so fetchNotifications goes to the network rather than
                // redrawing storedData.
                rotated = false;
                fetchNotifications();
            }else {
                // No snackbar is shown while the activity is closing.
                if (!isFinishing()){
                    showNoInternetSnackbar();
                }

            }
        }
    }

    /**
     * When api failure occurs, the error layout is shown
     */
    private void showErrorState() {
        //Hide all unnecessary view.
        noDataLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        //Display the error view
        errorLayout.setVisibility(View.VISIBLE);
        // The listener is set again on each failure. A retry clears rotated and tokenRefreshed, so
        // the request goes out again and a 403 may once more fetch a token.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //set rotated = false to call the api in fetchNotifications()
                rotated = false;
                tokenRefreshed = false;
                fetchNotifications();
            }
        });
    }

    /**
     * Initialize the recycler view layout manager
     */
    private void configureLayoutManager() {
        // portrait_only selects a single-column list with dividers. Otherwise a grid is used with
        // 3 columns in landscape and 2 in portrait, so a device turned sideways shows 3 cards per
        // row.
        if (getResources().getBoolean(R.bool.portrait_only)){
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            final DividerItemDecoration itemDecoration = new DividerItemDecoration(this, getResources().getColor(R.color.color_6f6f6f),1.0f);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setLayoutManager(linearLayoutManager);


        }else{
            final GridLayoutManager gridLayoutManager;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                gridLayoutManager = new GridLayoutManager(this, 3);

            }else{
                gridLayoutManager = new GridLayoutManager(this, 2);

            }
            recyclerView.setLayoutManager(gridLayoutManager);
            // On the call from initViews the adapter is still null, so initViews attaches the
            // adapter itself afterwards.
            if (adapter != null)
                recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Parsed the article summary card data from server response
     *
     * @param card - Json object which contains card data
     * @return - Return article Summary object
     */
    private ArticleSummary parseCard(JSONObject card) {
        return ArticleSummary.fromJson(card);
    }

    /**
     * Initial all views of the layout
     */
    private void initViews() {

        // The same preferences file that buildRequestBody reads UID from and handleResponse writes
        // NOTIFICATION_COUNT to.
        prefs = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Notifications");
        networkUtils = new HelperUtils(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        configureLayoutManager();
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The RecyclerView does not scroll on its own; the surrounding NestedScrollView scrolls
        // the list, and its listener below drives paging.
        recyclerView.setNestedScrollingEnabled(false);
        notifications = new ArrayList<>();
        adapter = new ArticleAdapter(this, notifications,true,false,this);
        recyclerView.setAdapter(adapter);

        noDataLayout = (RelativeLayout) findViewById(R.id.lyt_no_data);
        notifyLayout = (RelativeLayout) findViewById(R.id.relativeNotifyLayout);
        errorLayout = (RelativeLayout) findViewById(R.id.lyt_something_went_wromg);
        retryButton = (Button) findViewById(R.id.something_btn_retry);
        scrollView = (NestedScrollView) findViewById(R.id.nested);
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // The last child of the scroll view holds the content, and its bottom edge
                        // marks the end of the list.
                        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);

                        // diff is the distance from the visible bottom to the content's bottom.
                        // With a child bottom of 2000, a scroll view height of 800 and scrollY
                        // 1200, diff is 0, meaning the end is reached.
                        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                                .getScrollY()));

                        // Fires for each scroll event that lands exactly at the end; loadNextPage
                        // filters repeats through isLoading.
                        if (diff == 0) {
                            rotated = false;
                            loadNextPage();
                        }
                    }
                });

    }

    /**
     * Fetches a new token and retries loading the notifications
     */
    private void refreshTokenAndRetry(final PrcpClient client) {
        // On error only a log line is written, so the view stays as it was and no error layout is
        // shown.
        client.fetchCsrfToken(new PrcpClient.ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                Log.d(tag, "Volley Error");
            }

            @Override
            public void onSuccess(String response) {
                // The retry runs only for a non-empty token response and only while the network is
                // available.
                if (!HelperUtils.isNullOrEmpty(response)) {
                    if (networkUtils.isNetworkAvailable()) {
                        rotated = false;
                        fetchNotifications();
                    }else {
                        showNoInternetSnackbar();
                    }
                }
            }
        });
    }
    /**
     * Builds the notification list request parameters
     *
     * @return request json
     * @throws JSONException Throws JSON Exception
     */
    private String buildRequestBody() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("projectName", "perspectives");
        jsonObject.put("offset", offset);
        jsonObject.put("filterBy", "notifications");
        // uid falls back to 0 when no UID is stored; isTab is Y when portrait_only is false.
        jsonObject.put("uid", prefs.getInt("UID", 0));
        jsonObject.put("isTab", (getResources().getBoolean(R.bool.portrait_only)? "N":"Y"));

        return jsonObject.toString();
    }

    /**
     * Appends the cards to current adapter for infinite scroll
     *
     * @param cards - Json cards to append
     * @throws JSONException Throws JSON Exception
     */
    private void appendCards(JSONArray cards) throws JSONException {
        // Each card is parsed into the list, and when portrait_only is false its JSON is also
        // appended to storedData.
        for (int i = 0; i < cards.length(); i++) {
            //Parse the json card into a java object
            JSONObject card = cards.getJSONObject(i);

            if(!getResources().getBoolean(R.bool.portrait_only)){
                storedData = storedData + card.toString();

                // Commas go only between the cards of this page; handleResponse adds the comma
                // between pages. For example, a page A,B followed by a page C gives A,B,C.
                if(i<cards.length()-1){
                    storedData = storedData + ",";
                }
            }

            ArticleSummary articleSummary = parseCard(card);

            //Add article to the list.
            notifications.add(articleSummary);
        }
        // A new adapter is built over the same list after each page instead of notifying the old
        // one.
        adapter = new ArticleAdapter(this, notifications,true,false,this);
        recyclerView.setAdapter(adapter);

        // The offset moves only on a full page: 10 cards from offset 0 give 10, while 4 cards
        // leave it unchanged.
        if(cards.length() >=10){
            offset += 10;
        }

        noDataLayout.setVisibility(View.GONE);
    }

    /**
     * Displays the cards in response to the Recycler View; the offset restored with them stays as it is
     *
     * @param searchResults - Json cards data
     */
    private void showCards(String searchResults) {

        // Clear the current result to reload the new list
        notifications.clear();
        // On a JSON error the list has already been cleared, and only a log line is written.
        try {
            JSONArray cardsArray = new JSONArray(searchResults);
            // An empty stored array, such as from "[]", leaves the list empty and the layouts as
            // they were.
            if (cardsArray.length() != 0) {
                //Parse the card json a java objects.
                for (int i = 0; i < cardsArray.length(); i++) {
                    JSONObject card = cardsArray.getJSONObject(i);
                    ArticleSummary articleSummary = parseCard(card);
                    notifications.add(articleSummary);
                }
                adapter = new ArticleAdapter(this, notifications,true,false,this);
                recyclerView.setAdapter(adapter);

                noDataLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Log.e(tag, "JSON Exception");
        }
    }

    /**
     * Handles error responses from api
     * @param error Volley error
     */
    private void handleRequestError(VolleyError error, final PrcpClient client) {
        // networkResponse is null when no HTTP response arrived, such as on a timeout or a lost
        // connection.
        NetworkResponse response = error.networkResponse;
        if (response != null){
            // The first 403 since the last success or retry fetches a new token and resends. A
            // second 403 in a row shows the error layout.
            if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN && !tokenRefreshed){
                tokenRefreshed = true;
                refreshTokenAndRetry(client);
            }else{

                showErrorState();
            }
        }else {
            if (!suppressError)
                showErrorState();
        }
    }

    /**
     * Handles the response from server.
     *
     * @param response - Response Body
     */
    private void handleResponse(String response) {
        try {
            JSONObject jSONObject = new JSONObject(response);
            // A response without success but with exceptionCode -11 opens DownTimeActivity and
            // finishes this one. Such a response still reaches getString("success") below, which
            // throws for a missing key, so the catch block runs.
            if (!jSONObject.has("success")) {
                if (jSONObject.has("exceptionCode")) {
                    if (jSONObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                        startActivity(new Intent(this, DownTimeActivity.class));
                        finish();
                    }
                }
            }
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                // When earlier cards are stored, a comma goes in before this page's cards so
                // storedData stays one comma-joined list.
                if (!"".equalsIgnoreCase(storedData))
                    storedData = storedData + ",";

                // The unread notification count is reset to 0 once the list has loaded
                // successfully.
                SharedPreferences.Editor editor = this.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).edit();
                editor.putInt("NOTIFICATION_COUNT",0);
                editor.apply();
                editor.commit();

                recyclerView.setVisibility(View.VISIBLE);
                JSONObject searchResult = jsonObject.getJSONObject("search_result");
                // totalMatch arrives as a string and drives the paging check in loadNextPage.
                totalArticles = Integer.parseInt(searchResult.getString("totalMatch"));
                JSONArray cards = searchResult.getJSONArray("cards");
                if (cards.length() != 0) {
                    appendCards(cards);
                }
                else {

                    // With no new cards, the no-data layout appears only when nothing was loaded
                    // before; otherwise the earlier pages stay visible.
                    if (notifications.size()==0){
                        noDataLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);

                    }else{
                        noDataLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                }
                // Any successful response hides an error layout left by an earlier failure.
                errorLayout.setVisibility(View.GONE);
            }else{
                showErrorState();
            }
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
            showErrorState();
        }
    }

    /**
     * Shows the no internet snack bar
     */
    private void showNoInternetSnackbar() {
        HelperUtils.showSnackbar(notifyLayout, getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext));
    }

    /**
     * Sends a request to the server for the notification list, or reloads the stored data after rotation
     */
    private void fetchNotifications() {
        Log.d("TAG", "Inside showNotificationList()");
        // With rotated set, no request is made; when portrait_only is false, the list is rebuilt
        // from storedData wrapped into a JSON array.
        if (!rotated) {
            try {
                String requestBody = buildRequestBody();
                final PrcpClient client = new PrcpClient(this);
                // isLoading is set before sending and cleared in both callbacks, which is what
                // blocks duplicate page requests from scrolling.
                isLoading = true;
                client.sendRequest(requestBody, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        isLoading = false;
                        handleRequestError(error, client);
                    }

                    @Override
                    public void onSuccess(String response) {
                        isLoading = false;
                        // A success ends the token retry cycle, so a later 403 may fetch a token
                        // again.
                        tokenRefreshed = false;
                        if (!HelperUtils.isNullOrEmpty(response))
                            handleResponse(response);
                        else
                            showErrorState();
                    }
                });

            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        }else{
            if (!getResources().getBoolean(R.bool.portrait_only))
                showCards("[" + storedData + "]");
        }
    }

    /**
     * Checks the connection status of the device
     */
    final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver listens for the broadCastName action and reads its message extra.
            Bundle b = intent.getExtras();
            String message = b.getString("message");

            // On CONNECTED the receiver unregisters itself at once, so it acts on the first
            // connection only, and it loads the list unless a restored state is being shown.
            if (message != null && message.equalsIgnoreCase("CONNECTED")) {
                unregisterReceiver(connectionReceiver);
                connectionListening = false;

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!rotated) {
                    fetchNotifications();
                }

            } else {

                // For any other message, a restored state is redrawn from storedData when
                // portrait_only is false.
                if (!getResources().getBoolean(R.bool.portrait_only)){
                    if (rotated){
                        if (savedState != null){
                            showCards("[" + storedData + "]");
                        }
                    }
                }
            }
        }
    };

    /**
     * Override the back button press to navigate to the InFocus Activity when this is the task root
     */
    @Override
    public void onBackPressed() {
        // When no other activity sits below this one in the task, InFocusActivity is started
        // first, so back leads there rather than out of the app.
        if (isTaskRoot()) {
            Intent inFocusIntent = new Intent(this, InFocusActivity.class);
            startActivity(inFocusIntent);
        }
        finish();
    }

    /**
     * @param savedInstanceState - Bundle containing the current state of instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // portrait_only locks the orientation, and the rotation handling in this class applies
        // only when it is false.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_search);

        SessionState.getInstance().setLoaded(true);

        networkReceiver = new NetworkChangeReceiver();
        networkFilter = new IntentFilter();
        // onResume uses this filter to register networkReceiver.
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // connectionReceiver stays registered from here until it receives CONNECTED or the
        // activity is destroyed.
        registerReceiver(connectionReceiver, new IntentFilter("broadCastName"));
        connectionListening = true;
        // initViews must run before the restore below, since fetchNotifications and showCards use
        // the views and adapter it sets up.
        initViews();

        // Without a saved state no request starts here; connectionReceiver and onNewIntent are the
        // shown paths that call fetchNotifications then.
        if (savedInstanceState != null) {

            if (!getResources().getBoolean(R.bool.portrait_only)){
                savedState = savedInstanceState;
                 rotated = savedInstanceState.getBoolean("isDeviceRotated");
                 storedData = savedInstanceState.getString("storeDataForRotation");
                 // A bundle without stored data turns rotated off, so fetchNotifications sends a
                 // request with the restored offset.
                 if (storedData==null){
                     rotated = false;
                 }
                 totalArticles = savedState.getInt("mTotalArticles");
                 offset = savedState.getInt("offset");

                fetchNotifications();
            }

        }
    }

    /**
     * * Automatically called by the Android framework to inflate the menu.
     *
     * @param menu - Menu object
     * @return - Returns a boolean for whether to continue menu processing or not
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Only the first menu item is retitled.
        menu.getItem(0).setTitle(R.string.title_search_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent restarts the list from offset 0 with no stored cards. When offline, the
        // current list is kept and a snackbar is shown.
        if (networkUtils.isNetworkAvailable()){
            notifications.clear();
            storedData = "";
            offset = 0;
            rotated = false;
            fetchNotifications();
        }else{
            if (!isFinishing()){
                showNoInternetSnackbar();

            }

        }

    }

    /**
     * Called when an options menu item is selected.
     *
     * @param item - Options menu selected item
     * @return - Returns a boolean for whether to continue processing or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Both handled items return false; any other item goes to the superclass.
            case android.R.id.home:
                onBackPressed();
                return false;
            case R.id.search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // connectionReceiver is released here unless a connection already released it.
        if (connectionListening) {
            unregisterReceiver(connectionReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkReceiver, networkFilter);

        /*clear all the notification from notification bar */
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears this app's notifications from the status bar each time the screen resumes.
        manager.cancelAll();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {


        super.onSaveInstanceState(savedInstanceState);
        // State is saved only when portrait_only is false. isDeviceRotated is always stored as
        // true, and onCreate turns it off when storeDataForRotation is missing.
        if (!getResources().getBoolean(R.bool.portrait_only)){
            savedInstanceState.putString("storeDataForRotation", storedData);
            savedInstanceState.putInt("mTotalArticles", totalArticles);
            savedInstanceState.putInt("offset", offset);
            savedInstanceState.putBoolean("isDeviceRotated",true);
        }

    }


}
