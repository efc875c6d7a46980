/*
 * Shows a vertically scrolling list of infographic article briefs that are loaded from a server
 * one page at a time, with placeholder views for no data, no network and failed requests.
 * initViews sets up the list and sends the first request, and a scroll listener asks for the next
 * page once the last row is on screen. Each request posts a JSON body with the current offset
 * through PrcpClient. A successful reply is parsed into the articles list that backs the adapter,
 * and offset grows by ten for each non-empty page. A 403 reply triggers a token fetch followed by
 * a fresh request, while other failures show a retry view.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.adapter.PerspectiveAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.model.ArticleBrief;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfographicsFragment extends Fragment {
    private static final String TAG = InfographicsFragment.class.getSimpleName();
    /**
     * Host context stored in onAttach; the code casts it to Activity to call isFinishing, so the
     * host must be an Activity.
     */
    Context context;
    RelativeLayout errorLayout;
    View rootView;
    private RecyclerView recyclerView;
    private PerspectiveAdapter adapter;
    private ArrayList<ArticleBrief> articles;
    Button retryButton;
    private HelperUtils connectivityHelper;
    private RelativeLayout noDataLayout;
    /**
     * Paging offset sent with each request; it starts at zero and grows by ten after each reply
     * that carries at least one card, so the third page is requested with offset 20.
     */
    private int offset = 0;
    /**
     * Value of totalMatch from the latest successful reply; the scroll listener only requests
     * another page while it equals exactly 10.
     */
    private int totalMatch = 0;
    /**
     * Set when a request starts and cleared in its success callback, so scrolling does not send a
     * second request while one is pending.
     */
    boolean isLoading;
    /**
     * True between onDestroyView and the next onCreateView; response callbacks that outlive the
     * view check it before showing the retry view.
     */
    boolean viewDestroyed = false;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_main, container, false);
        // Reset here because the same fragment instance can get a new view after an earlier one
        // was destroyed.
        viewDestroyed = false;
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((InFocusActivity) getActivity()).setTitle("Infographics");
        rootView.announceForAccessibility(getString(R.string.title_infographics));
    }

    public class PaginationScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (layoutManager.getChildCount() > 0) {
                // Adapter position of the last child the layout manager has attached, taken from
                // its layout params; in this linear list it is the lowest row laid out.
                int lastInScreen = ((RecyclerView.LayoutParams)layoutManager.getChildAt(
                        layoutManager.getChildCount() - 1).getLayoutParams()).
                        getViewLayoutPosition();

                int itemCount = layoutManager.getItemCount();

                // With fewer than ten rows the listener never requests more.
                if (itemCount >= 10) {
                    loadMoreIfNeeded(lastInScreen, itemCount);
                }
            }
        }

        // Loads the next page once the last item is visible and no request is running
        private void loadMoreIfNeeded(int lastInScreen, int itemCount) {
            // All three must hold: with 10 items, last visible position 9, no pending request and
            // totalMatch 10, the next page is fetched; with totalMatch 7 nothing is loaded.
            if (lastInScreen == itemCount - 1 && !isLoading && totalMatch == 10) {
                if (connectivityHelper.isNetworkAvailable()) {
                    fetchArticles();
                } else if (!((Activity) context).isFinishing()) {
                    showNoInternetSnackbar();
                }

            }
        }
    }

    /**
     * Binds the views, sets up the list over the shared articles list, fills the no-data
     * placeholder with infographic image and text, then sends the first request or shows the
     * no-internet snackbar.
     */
    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        connectivityHelper = new HelperUtils(getContext());
        noDataLayout = rootView.findViewById(R.id.lyt_no_data);
        ((ImageView) rootView.findViewById(R.id.img_no_data))
                .setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_infographics_new));
        ((TextView)rootView.findViewById(R.id.txt_no_content_title)).setText(R.string
                .txt_no_infographics_available);
        ((TextView)rootView.findViewById(R.id.txt_connection_msg)).setText(R.string
                .txt_no_recommended_small);
        articles = new ArrayList<>();
        // The adapter holds this same list instance, so parseArticles only has to add to it and
        // call notifyDataSetChanged.
        adapter = new PerspectiveAdapter(context, articles, true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(
                getContext(), context.getResources().getColor(R.color.color_6f6f6f), 1f, true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        errorLayout = rootView.findViewById(R.id.lyt_something_went_wromg);
        retryButton = rootView.findViewById(R.id.something_btn_retry);
        // The first page is requested during view creation; the scroll listener added afterwards
        // handles only later pages.
        if (connectivityHelper.isNetworkAvailable()) {
            fetchArticles();
        } else if (!((Activity) context).isFinishing()) {
            showNoInternetSnackbar();
        }
        recyclerView.addOnScrollListener(new PaginationScrollListener());
    }

    private void fetchArticles() {
        // The stored UID is sent with the request; 0 is sent when none is stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        isLoading = true;
        try {
        JSONObject message = new JSONObject();
            message.put("projectName", "perspectives");
            message.put("offset", offset);
            message.put("filterBy", "infographics");
            message.put("uid", sharedPreferences.getInt("UID",0));
            // Sends N when the portrait_only resource is true and Y otherwise.
            message.put("isTab", getResources().getBoolean(R.bool.portrait_only)?"N":"Y");
        String requestBody = message.toString();
        PrcpClient prcpClient = new PrcpClient(getActivity());
        // The callbacks may run after the view has been destroyed, which is why they check
        // viewDestroyed and isFinishing before touching the UI.
        prcpClient.sendRequest(requestBody, getResources().getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Cleared before parsing so that, once a page has arrived, the next scroll to the
                // bottom can trigger another request.
                isLoading = false;
                    if (!HelperUtils.isNullOrEmpty(response)) {
                        parseArticles(response);

                    } else if (!((Activity) context).isFinishing() && !viewDestroyed) {
                        showRetryView();
                    }
            }

            @Override
            public void onError(VolleyError error) {
                handleVolleyError(error);
            }
        });
    } catch (JSONException e) {
            // If building the body fails, no request is sent and only a log line is written.
            Log.e("Exception", "JSON Exception");
        }
    }

    private ArticleBrief parseCard(JSONObject card)  {
        return ArticleBrief.fromJson(card);
    }

    /**
     * Parses one reply, appends its cards to the shared list and decides which of the list, the
     * no-data view and the error view is visible.
     */
    private void parseArticles(String articleList) {

        try {
            JSONObject obj1 = new JSONObject(articleList);
            //Checking for Downtime
            if(!obj1.has("success")) {
                if (obj1.has("exceptionCode")) {
                    String exceptionCode = obj1.getString("exceptionCode");
                    if (exceptionCode.equalsIgnoreCase("-11")) {
                        startActivity(new Intent(getActivity(), DownTimeActivity.class));
                        getActivity().finish();
                    }
                }
            }
            if (new JSONObject(articleList).getString("success").equalsIgnoreCase("true")) {

                JSONObject searchResult = new JSONObject(articleList).getJSONObject("search_result");
                // totalMatch comes as a string and is parsed to an int for the scroll listener's
                // check.
                totalMatch = Integer.parseInt(searchResult.getString("totalMatch"));
                JSONArray jsonArray = searchResult.getJSONArray("cards");

                if (jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject card = jsonArray.getJSONObject(i);
                        ArticleBrief article = parseCard(card);
                        articles.add(article);
                    }
                    noDataLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    // Offset grows only for a non-empty page, so after an empty reply the next
                    // request uses the same offset.
                    offset += 10;
                }else {
                    // An empty page shows the no-data view only when nothing has been loaded
                    // before; otherwise the earlier rows stay visible.
                    if (articles.size() == 0){
                        noDataLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                }else{
                        noDataLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                }
                }
                // Any successful reply hides an error view left by an earlier failure.
                errorLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    private void handleVolleyError(VolleyError error) {

        // A reply with an HTTP status other than 403 shows the retry view directly; when there is
        // no response at all, the retry view is shown only if the activity is not finishing and
        // the view still exists.
        if(error.networkResponse != null) {
            // On 403 the session is refreshed first and the request is sent again
            if (error.networkResponse.statusCode == 403) {

                final PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        retryAfterTokenRefresh(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A failed token fetch shows the retry view, as other errors do.
                        Log.e(TAG, "Volley Error");
                        showRetryView();

                    }
                });
                return;
            }
        } else if (((Activity) context).isFinishing() || viewDestroyed) {
            return;
        }
        showRetryView();

    }

    /**
     * Runs after the token fetch; a null or empty token ends the flow with no request, otherwise
     * the request is sent again from the current offset.
     */
    private void retryAfterTokenRefresh(String token) {

        if (!HelperUtils.isNullOrEmpty(token)) {
            if (connectivityHelper.isNetworkAvailable()) {
                fetchArticles();
            } else if (!((Activity) context).isFinishing()) {
                showNoInternetSnackbar();
            }
        }
    }

    /**
     * Hides the list and shows the error view; each call sets a new click listener that refetches
     * at the current offset, and a later successful parse hides the error view again.
     */
    private void showRetryView() {

        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fetchArticles();
            }
        });
    }

    /**
     * Anchors the snackbar on the host activity's drawer_layout view, so that view must exist
     * there.
     */
    private void showNoInternetSnackbar() {
        HelperUtils.showSnackbar(getActivity().findViewById(R.id.drawer_layout),
                getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext));
    }
}
