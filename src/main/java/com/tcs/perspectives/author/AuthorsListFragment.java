/*
 * Lists authors page by page from the server in a RecyclerView, with an A-to-Z letter list and a
 * search menu item. Each reply from fetchAuthors goes to onAuthorsReceived. That method merges the
 * reply into cachedResponse with withCachedPages, and loadAuthors appends its cards to the shared
 * authors list. offset then equals the list size and is sent with the next page request, which
 * PaginationListener makes when the last row is visible. On tablets, cachedResponse, offset,
 * totalMatch and the selected row are saved on rotation and replayed through loadAuthors instead
 * of a request while rotated is set. Failed requests go through handleVolleyError: a 403 leads to
 * fetchCsrfToken and a retry.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AuthorsActivity;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.activity.SearchActivity;
import com.tcs.perspectives.adapter.AlphabetAdapter;
import com.tcs.perspectives.adapter.AuthorAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.Author;
import com.tcs.perspectives.model.TextValue;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorsListFragment extends Fragment {
    // Variable to hold the RecyclerView
    private static RecyclerView recyclerView;
    View rootView;

    /**
     * Static list of the loaded authors, read by findLetterPosition and scrollToLetter.
     * bindRecyclerView starts a new empty list on each onCreateView, so loadAuthors has to refill
     * it.
     */
    private static ArrayList<Author> authors;
    private static final String TAG = AuthorsListFragment.class.getSimpleName();
    private AuthorAdapter authorsAdapter;
    /**
     * Set when a request is sent and cleared in onAuthorsReceived. PaginationListener sends no
     * further request while it is set.
     */
    boolean isLoading = false;
    private LinearLayout listParent;
    private RelativeLayout errorLayout;
    private Button retryButton;
    private TextView emptyView;
    boolean isDetached = false;
    /**
     * Count of authors already loaded. It is sent as offset so that the server returns the next
     * page; 0 means the first page.
     */
    private int offset = 0;
    /**
     * The last reply's search_result.totalMatch. PaginationListener asks for another page only
     * while this equals 10.
     */
    private int totalMatch = 0;
    /**
     * A reply holding the cards of every page loaded so far, built by withCachedPages. It is saved
     * for rotation on tablets.
     */
    private String cachedResponse = "";
    private int selectedPosition = 0;
    /**
     * Set when a non-empty reply was restored. While it is true, fetchAuthors replays
     * cachedResponse instead of calling the server. Retry, pagination and token retry clear it
     * before fetching.
     */
    private boolean rotated;
    private Context context;
    private HelperUtils networkHelper;
    private ProgressBar progressBar;
    private SharedPreferences prefs;

    /**
     * Letters shown in the alphabet list, A to Z.
     */
    TextValue[] letters;
    private AlphabetAdapter letterAdapter;

    public AuthorsListFragment() {

    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        context = mContext;
    }



    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        // The title is set only on a first creation. Phones require InFocusActivity as the host
        // and tablets AuthorsActivity; any other host makes the cast throw.
        if (savedInstanceState != null) {
            Log.d("TAG", "Author");
        } else {
            if (getResources().getBoolean(R.bool.portrait_only)) {
                ((InFocusActivity) getActivity()).setTitle("Authors");
            } else {
                if (!getResources().getBoolean(R.bool.portrait_only)) {
                    ((AuthorsActivity) getActivity()).setTitle("Authors");
                }
            }
        }
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_authors_list, container, false);

        rootView = view;

        // On tablets, rotation restores the saved response, page offset, total match count and
        // selected row. If no response or an empty one was saved, rotated is cleared so that a
        // fresh fetch happens.
        if (savedInstanceState != null && !getResources().getBoolean(R.bool.portrait_only)) {
            // Read only on tablets, because only there does onSaveInstanceState store these keys.
            rotated = savedInstanceState.getBoolean("isDeviceRotated");
            cachedResponse = savedInstanceState.getString("storeDataForRotation");

            if (HelperUtils.isNullOrEmpty(cachedResponse)) {
                rotated = false;
            }
            // Applied here to an adapter kept from the earlier view, if any. initViews then builds
            // a new adapter, which also receives selectedPosition.
            selectedPosition = savedInstanceState.getInt("SelectedAuthorPosition");
            if (authorsAdapter != null) {
                authorsAdapter.setSelectedPosition(selectedPosition);
            }
            totalMatch = savedInstanceState.getInt("mTotalAuthors");
            offset = savedInstanceState.getInt("offset");
        }
        // Must run before initViews, which uses recyclerView and gives the new authors list to the
        // adapter.
        bindRecyclerView(view);
        initViews(view);

        SessionState.getInstance().setLoaded(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        rootView.announceForAccessibility(getString(R.string.title_author));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Check if user triggered a search:
            case R.id.search:
                // Offline, a snackbar is shown. On tablets, search opens only when the
                // content_frame fragment is an AuthorFragment; otherwise the item goes to the
                // superclass.
                if (networkHelper.isNetworkAvailable()) {
                    if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AuthorFragment) &&
                            !getResources().getBoolean(R.bool.portrait_only)) {
                        return super.onOptionsItemSelected(item);
                    }
                    Intent intent = new Intent(context, SearchActivity.class);
                    context.startActivity(intent);
                } else {
                    showNoInternetMessage();
                }
                return false;

            default:
                break;
        }

        // User didn't trigger a search, let the superclass handle this action
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already in the menu, so after inflating, index 0 is the
        // first item of menu_search.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.getItem(0).setTitle(R.string.title_search_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState( Bundle toSave) {

        super.onSaveInstanceState(toSave);
        //save state only for tablet
        if (!getResources().getBoolean( R.bool.portrait_only)) {
            toSave.putString("storeDataForRotation", cachedResponse);
            toSave.putInt("mTotalAuthors", totalMatch);
            toSave.putInt("offset", offset);
            toSave.putBoolean("isDeviceRotated", true);
            // authorsAdapter is created in initViews, so it exists once the view has been built.
            toSave.putInt("SelectedAuthorPosition", authorsAdapter.getSelectedPosition());
        }
    }

    // Method to initialize our RecyclerView with the List of Authors
    private void initViews(View view) {


        RecyclerView alphabet_recycler_view = view.findViewById(R.id.search_recycler_view);

        // The adapter holds the same list that loadAuthors adds to. It must therefore be told
        // about changes through notifyDataSetChanged() after each page.
        authorsAdapter = new AuthorAdapter(context, authors, true,
                selectedPosition);
        emptyView = view.findViewById(R.id.empty_view);
        // listParent is looked up only on tablets. Every later use of it is guarded by the same
        // portrait_only check.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            listParent = view.findViewById(R.id.fragment_author_list_parent_ll);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context.getApplicationContext());
        // Setting the layout Manager
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                getResources().getColor(R.color.color_6f6f6f), 1.0F, true);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Setting the adapter
        recyclerView.setAdapter(authorsAdapter);

        // Created before the first fetch below and before any menu action reads it.
        networkHelper = new HelperUtils(getContext());

        errorLayout = view.findViewById(R.id.lyt_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);

        letters = new TextValue[]{
                new TextValue("A"),
                new TextValue("B"),
                new TextValue("C"),
                new TextValue("D"),
                new TextValue("E"),
                new TextValue("F"),
                new TextValue("G"),
                new TextValue("H"),
                new TextValue("I"),
                new TextValue("J"),
                new TextValue("K"),
                new TextValue("L"),
                new TextValue("M"),
                new TextValue("N"),
                new TextValue("O"),
                new TextValue("P"),
                new TextValue("Q"),
                new TextValue("R"),
                new TextValue("S"),
                new TextValue("T"),
                new TextValue("U"),
                new TextValue("V"),
                new TextValue("W"),
                new TextValue("X"),
                new TextValue("Y"),
                new TextValue("Z")

        };
        alphabet_recycler_view.setLayoutManager(new LinearLayoutManager(context.getApplicationContext()));
        alphabet_recycler_view.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // The alphabet list is bound here on both phones and tablets. loadAuthors refreshes it
        // only on tablets.
        letterAdapter = new AlphabetAdapter(letters);
        alphabet_recycler_view.setAdapter(letterAdapter);
        // When online, this always calls fetchAuthors, which only replays the cache while rotated
        // is set. When offline, a first load shows the snackbar and a rotated one replays the
        // saved reply directly.
        if (networkHelper.isNetworkAvailable()) {
            fetchAuthors();

        } else if (!((Activity) context).isFinishing() && !rotated) {
            showNoInternetMessage();
        } else if (rotated) {
            loadAuthors(cachedResponse);
        }

        // Added after the first load has started, so scrolling can request later pages.
        recyclerView.addOnScrollListener(new PaginationListener());
    }

    /**
     * Returns the index of the first author whose name starts with the upper-cased letter, or 0
     * when nothing matches or the list is empty. For "b" the search is for "B", so a name starting
     * with a lower-case "b" does not match. Locale.ENGLISH keeps the upper-casing independent of
     * the device's locale rules.
     */
    private int findLetterPosition(String letter) {
        if (authors == null || authors.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < authors.size(); i++) {
            if (authors.get(i).getName().startsWith(letter.toUpperCase(Locale.ENGLISH))) {
                Log.d("vardhan", "Inside for loop " + i);
                return i;

            }
        }


        return 0;
    }

    /**
     * Static, so it sets the shared fields for every instance. Giving the list a new empty
     * instance is why a rotation replay rebuilds it from the cache.
     */
    private static void bindRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        authors = new ArrayList<>();
    }

    /**
     * Tablets hide the whole listParent and phones only the RecyclerView. The retry clears rotated
     * so that a real request is made.
     */
    private void showErrorState() {
        emptyView.setVisibility(View.GONE);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            listParent.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotated = false;
                        fetchAuthors();
                    }
                });
    }

    private void showNoInternetMessage() {
        // Anchored to the drawer_layout view of the host activity, so the host layout must contain
        // that id.
        HelperUtils.showSnackbar(getActivity().findViewById(R.id.drawer_layout), getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));

    }

    private void fetchAuthors() {
        // Requests the page at offset, using a different endpoint on phones and on tablets. With
        // rotated set, tablets rebuild the list from cachedResponse, and phones do nothing.
        if (!rotated) {
            // UID defaults to 0 when PREFS_NAME has none.
            prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
            isLoading = true;
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("offset", offset);
                jsonObject.put("uid", prefs.getInt("UID", 0));
                String authorURL;
                if (getActivity().getResources().getBoolean(R.bool.portrait_only)) {
                    authorURL = getResources().getString(R.string.sub_url_AUTHOR_LIST);
                } else {
                    authorURL = getResources().getString(R.string.sub_url_fetchAllAuthors);
                }
                String requestBody = jsonObject.toString();
                new PrcpClient(getActivity()).sendRequest(requestBody, authorURL, true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        handleVolleyError(error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        onAuthorsReceived(response);
                    }
                });
            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        } else {
            // Rotation on Tablet : Load previous authors (Portrait orientation not needed here)
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                loadAuthors(cachedResponse);
            }
        }
    }

    // Processing Authors list after successful network fetch
    private void onAuthorsReceived(String response) {
        // Cleared before parsing, so the next page can be requested even if this reply fails to
        // parse.
        isLoading = false;
        Log.d(TAG, "Infocus list = " + offset + " " + response);
        if (!HelperUtils.isNullOrEmpty(response)) {
            // Merged before loadAuthors updates offset, because withCachedPages uses the current
            // offset to tell a first page from a later one.
            cachedResponse = withCachedPages(response);
            // Only the new page is parsed here, so its cards are added once to the list that
            // already holds the earlier pages.
            loadAuthors(response);
        } else {
            if (!((Activity) context).isFinishing() && !isDetached) {
                showErrorState();
            }
        }
    }

    /**
     * A reply with no success key and an exceptionCode of -11 opens DownTimeActivity and finishes
     * the host. loadAuthors' following getString("success") then throws, and its catch logs it.
     */
    private void checkDownTime(JSONObject jsonObjectDownTime) throws JSONException {
        if (!jsonObjectDownTime.has("success") && jsonObjectDownTime.has("exceptionCode")) {
            if (jsonObjectDownTime.getString("exceptionCode").equalsIgnoreCase("-11")) {
                startActivity(new Intent(getActivity(), DownTimeActivity.class));
                getActivity().finish();
            }
        }
    }

    /**
     * A 403 leads to fetchCsrfToken; a non-empty reply from it triggers a new fetch, and a failure
     * shows the error state. Other statuses show the error state. With no network response,
     * nothing is shown once the activity is finishing or isDetached is set.
     */
    private void handleVolleyError(VolleyError error) {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 403) {
                new PrcpClient(getActivity()).fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                        showErrorState();
                    }

                    @Override
                    public void onSuccess(String response) {
                        handleRetryResponse(response);
                    }
                });
            } else {
                Log.e("NOTNULL", "Inside Not Null Error Network Response");
                showErrorState();
            }
        } else if (((Activity) context).isFinishing() || isDetached) {
        } else {
            Log.e("NULL", "Inside Null Error Network Response");
            showErrorState();
        }
    }

    /**
     * Parses one reply, which is a single page or the merged cache after a rotation. When success
     * is "true", its cards are appended and totalMatch is updated; any other value shows the error
     * state.
     */
    private void loadAuthors(String response) {
        try {
            checkDownTime(new JSONObject(response));
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                JSONObject cardsObject = new JSONObject(response).getJSONObject("search_result");
                totalMatch = Integer.parseInt(cardsObject.getString("totalMatch"));
                JSONArray cardsArray = cardsObject.getJSONArray("cards");
                // An empty cards array shows the empty state, which applies only if no authors
                // were loaded earlier. An empty later page leaves the current list on screen.
                if (cardsArray.length() != 0) {
                    for (int i = 0; i < cardsArray.length(); i++) {
                        JSONObject currentObject = cardsArray.getJSONObject(i);
                        Author author = parseAuthor(currentObject);
                        // Pages are appended, never replaced. The cached response holds every
                        // page loaded so far, so a replay after rotation rebuilds them all in the
                        // list that bindRecyclerView has just emptied.
                        authors.add(author);
                    }
                    authorsAdapter.notifyDataSetChanged();
                    // The letter adapter is refreshed only on tablets.
                    if(!getResources().getBoolean(R.bool.portrait_only)) {
                        letterAdapter.notifyDataSetChanged();
                    }
                    // The offset is the number of authors listed. For example, after three pages
                    // of 10 the next request sends offset 30, also after a replay of the cache.
                    offset = authors.size();
                    showList();
                } else {
                    showEmptyState();
                }
                // Hidden on any successful reply, including an empty one.
                errorLayout.setVisibility(View.GONE);
            } else {
                showErrorState();
            }

        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * Puts the cards of the pages cached so far in front of this page's cards, so that the cache
     * holds every loaded page. A first page, or a reply without cards, is cached as it is.
     */
    private String withCachedPages(String response) {
        try {
            // A positive offset marks a later page. For example, a cache of 10 cards plus a reply
            // of 10 gives a reply of 20 cards, whose other fields, totalMatch included, come from
            // the new page. If parsing fails, the raw page is cached instead.
            if (offset > 0 && !HelperUtils.isNullOrEmpty(cachedResponse)) {
                JSONArray cards = new JSONObject(cachedResponse).getJSONObject("search_result").getJSONArray("cards");
                JSONObject page = new JSONObject(response);
                JSONArray pageCards = page.getJSONObject("search_result").getJSONArray("cards");
                for (int i = 0; i < pageCards.length(); i++) {
                    cards.put(pageCards.get(i));
                }
                page.getJSONObject("search_result").put("cards", cards);
                return page.toString();
            }
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
        return response;
    }

    /**
     * An empty token reply ends the retry silently. Otherwise the fetch is repeated with rotated
     * cleared, so a real request is made.
     */
    private void handleRetryResponse(String result) {
        if (!HelperUtils.isNullOrEmpty(result)) {
            if (networkHelper.isNetworkAvailable()) {
                rotated = false;
                fetchAuthors();
            } else {
                if (!((Activity) context).isFinishing()) {
                    showNoInternetMessage();
                }
            }
        }
    }

    private Author parseAuthor(JSONObject currentObject) {
        return Author.fromJson(currentObject);
    }

    /**
     * Shows the no-authors text only when the list is still empty, so an empty later page keeps
     * the loaded rows visible.
     */
    private void showEmptyState() {
        if (authors.size() == 0) {
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                listParent.setVisibility(View.GONE);
            }
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getResources().getString(R.string.noAuthorsAvailable));
        }
    }

    /**
     * Makes visible whichever view showErrorState hid, which on tablets is listParent and on
     * phones the RecyclerView.
     */
    private void showList() {
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            listParent.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null letter is ignored and surrounding spaces are trimmed. With no matching author, the
     * list scrolls to the first row.
     */
    public void scrollToLetter(String letter) {
        if (letter == null) return;
        int position = findLetterPosition(letter.trim());
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        manager.scrollToPositionWithOffset(position, authors.size());
    }

    // Pagination listener to load list on scrolling downwards
    public class PaginationListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs on every scroll event. A request is sent when the last attached child is the
            // adapter's last item, no request is pending, and totalMatch is 10. rotated is cleared
            // so that the request reaches the server.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int totalItemCount;
            // With no attached children, getChildAt(getChildCount() - 1) would look up index -1,
            // so that case is skipped.
            if (layoutManager.getChildCount() > 0) {
                totalItemCount = layoutManager.getItemCount();
                if (((RecyclerView.LayoutParams) layoutManager.getChildAt(layoutManager.getChildCount() - 1).getLayoutParams()).getViewLayoutPosition() == totalItemCount - 1) {
                    if (!isLoading && totalMatch == 10) {
                        if (networkHelper.isNetworkAvailable()) {
                            rotated = false;
                            fetchAuthors();
                        } else {
                            // Offline at the end of the list shows the snackbar, unless the
                            // activity is finishing.
                            if (!((Activity) context).isFinishing()) {
                                showNoInternetMessage();
                            }
                        }
                    }
                }
            }

        }
    }

}
