/*
 * Loads the video article list page by page and shows it in a RecyclerView. initViews sets up the
 * list, the empty-state image and texts and the adapter, requests the first page when a connection
 * exists, and attaches VideoScrollListener, which requests the next page once the last row is
 * reached. Each request posts the current offset, and parseVideoList appends the returned cards to
 * the list the adapter was built on and moves offset forward by 10. A 403 failure fetches a CSRF
 * token and repeats the request; other failures show a retry layout.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.adapter.VideoListAdapter;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.ArticleStub;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thsi is for Videos Fragment
 *
 */
public class VideosFragment extends Fragment {

    View rootView;
    Context context;

    private RecyclerView recyclerView;
    /**
     * True from the start of loadVideos until either callback runs, so the scroll listener cannot
     * start a second request for the same page.
     */
    boolean isLoading;
    RelativeLayout errorLayout;
    private ArrayList<ArticleStub> videos;
    private VideoListAdapter adapter;
    /**
     * offset is the start index sent with each request and grows by 10 per non-empty page;
     * totalCount holds the last totalMatch value and controls whether more pages are requested.
     */
    private int offset = 0, totalCount = 0;
    private SharedPreferences prefs;
    private HelperUtils networkHelper;
    private static String TAG = "Videos";
    private RelativeLayout noDataLayout;
    Button retryButton;
    /**
     * When true, empty replies and failures without a network response show no error layout.
     */
    boolean hasError = false;
    public VideosFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_main, container, false);
        initViews(rootView);
        // Marks the session as loaded as soon as the view exists, before any video data has
        // arrived.
        SessionState.getInstance().setLoaded(true);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        rootView.announceForAccessibility(getString(R.string.title_videos));
        ((InFocusActivity) getActivity()).setTitle("Videos");
    }

    public class VideoScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int totalItemCount, lastVisibleItem;
            RecyclerView.LayoutManager layoutManager =
                    recyclerView.getLayoutManager();

            if (layoutManager.getChildCount() <= 0) return;

            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = ((RecyclerView.LayoutParams)
                    layoutManager.getChildAt(
                            layoutManager.getChildCount() - 1)
                            .getLayoutParams()).getViewLayoutPosition();
            // Paging is only considered once totalItemCount is at least 10, so a first page of
            // fewer than ten items never leads to another request.
            if (totalItemCount >= 10) {
                checkLoadMore(totalItemCount, lastVisibleItem);
            }

        }

        /**
         * Starts the next page only when no request is in flight, the last visible row is the
         * final one (row 9 of 10 items), and the previous reply reported a totalMatch of exactly
         * 10.
         */
        private void checkLoadMore(int totalItemCount, int lastVisibleItem) {
            if (!isLoading
                    && (lastVisibleItem == totalItemCount - 1)
                    && (totalCount == 10)) {
                if (networkHelper.isNetworkAvailable()) {
                    loadVideos();
                } else {
                    if (!((Activity) context).isFinishing())
                        showNoInternet();
                }
            }
        }
    }

    /**
     * Retry calls loadVideos with the unchanged offset, so the page that failed is requested
     * again.
     */
    private void showErrorLayout() {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVideos();
            }
        });

    }

    /**
     * The shared no-data layout is adapted for videos by replacing its image and both texts. The
     * first page is requested before the scroll listener is attached.
     */
    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        networkHelper = new HelperUtils(getContext());
        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        noDataLayout = rootView.findViewById(R.id.lyt_no_data);
        ImageView noDataImage = rootView.findViewById(R.id.img_no_data);
        Drawable myDrawable = context.getResources().getDrawable(R.drawable.ic_no_videos_new);
        noDataImage.setImageDrawable(myDrawable);
        TextView content = rootView.findViewById(R.id.txt_no_content_title);
        content.setText(R.string.txt_no_video_available);
        TextView connection = rootView.findViewById(R.id.txt_connection_msg);
        connection.setText(R.string.txt_no_recommended_small);
        videos = new ArrayList<>();
        adapter = new VideoListAdapter(context, videos, true);
        LinearLayoutManager llm = new LinearLayoutManager(context.getApplicationContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), getResources().getColor(R.color.color_6f6f6f), 1f, true);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
        errorLayout = rootView.findViewById(R.id.lyt_something_went_wromg);
        retryButton = rootView.findViewById(R.id.something_btn_retry);
        // Without a connection only a snackbar appears; no request is made from here, and with an
        // empty list the scroll listener never reaches its 10-item threshold.
        if (networkHelper.isNetworkAvailable()) {
            loadVideos();
        } else {
            if (!((Activity) context).isFinishing())
                showNoInternet();
        }
        recyclerView.addOnScrollListener(new VideoScrollListener());
    }

    /**
     * Posts projectName, the current offset, filterBy "videos", the stored uid (0 when absent) and
     * isTab, which is "N" when the portrait_only resource is true and "Y" otherwise.
     */
    private void loadVideos() {
        isLoading = true;
        JSONObject jsonObject;
        String jsonString = "";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("projectName", "perspectives");
            jsonObject.put("offset", offset);
            jsonObject.put("filterBy", "videos");
            jsonObject.put("uid", prefs.getInt("UID", 0));

            jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
            jsonString = jsonObject.toString();
            new PrcpClient(getActivity()).sendRequest(jsonString, getString(R.string.sub_url_GET_ARTICLE_LIST),true, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    isLoading = false;
                    handleVolleyError(error);
                }

                @Override
                public void onSuccess(String response) {
                    // isLoading is cleared before parsing, so a JSON failure during parsing does
                    // not stop later pages from loading.
                    isLoading = false;
                    if (!HelperUtils.isNullOrEmpty(response)) {
                        parseVideoList(response);
                    } else {
                        if (!((Activity) context).isFinishing())
                            if (!hasError)
                                showErrorLayout();
                    }
                }
            });
        } catch (JSONException ignored) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * Same decision path as the theme screen: a 403 fetches a CSRF token and retries through
     * retryAfterTokenRefresh, another status shows the retry layout, and a missing response is
     * ignored while the host is finishing or hasError is set.
     */
    private void handleVolleyError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            if (response.statusCode == 403) {
                PrcpClient myPrcpClient = new PrcpClient(getActivity());
                myPrcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String result) {
                            retryAfterTokenRefresh(result);
                    }
                });
                return;
            }
        } else if (((Activity) context).isFinishing() || hasError) {
            return;
        }
        showErrorLayout();
    }

    /**
     * A non-empty token reply repeats loadVideos with the current offset; an empty reply ends the
     * retry with no message.
     */
    private void retryAfterTokenRefresh(String result) {
        if (!HelperUtils.isNullOrEmpty(result)) {
            if (networkHelper.isNetworkAvailable()) {
                loadVideos();
            } else {
                if (!((Activity) context).isFinishing()) {
                    showNoInternet();
                }
            }
        }
    }

    private ArticleStub parseVideo(JSONObject jsonObject) {
        return ArticleStub.fromJson(jsonObject);
    }

    /**
     * A body without success but with exceptionCode "-11" opens DownTimeActivity and finishes the
     * host; with success missing, getString below throws and the catch ends the method. A success
     * value other than "true" changes nothing on screen.
     */
    private void parseVideoList(String result) {
        try {
            JSONObject json = new JSONObject(result);

            if (!json.has("success")) {

                if (json.has("exceptionCode")) {
                    String excepCode = json.getString("exceptionCode");
                    if (excepCode.equalsIgnoreCase("-11")) {

                        Intent downtimeIntent = new Intent(getActivity(), DownTimeActivity.class);
                        startActivity(downtimeIntent);
                        getActivity().finish();

                    }
                }
            }

            JSONObject job = new JSONObject(result);
            String succ = job.getString("success");
            if (succ.equalsIgnoreCase("true")) {
                final JSONObject jsObjSearch;
                jsObjSearch = new JSONObject(result).getJSONObject("search_result");
                // totalMatch arrives as a string and is parsed into an int; a value that is not a
                // number throws NumberFormatException, which the JSONException catch does not
                // handle.
                totalCount = Integer.parseInt(jsObjSearch.getString("totalMatch"));
                JSONArray cardArr = jsObjSearch.getJSONArray("cards");
                // An empty cards array shows the no-data layout when no video is listed, and leaves
                // offset unchanged, so a later request asks for the same position.
                if (cardArr.length() != 0) {
                    for (int i = 0; i < cardArr.length(); i++) {
                        JSONObject j = cardArr.getJSONObject(i);
                        ArticleStub video = parseVideo(j);
                        videos.add(video);
                    }
                    noDataLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    // Moves forward by a fixed 10 however many cards arrived; for example, a page
                    // of 7 still moves offset from 20 to 30.
                    offset = offset + 10;
                } else if (videos.isEmpty()) {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                errorLayout.setVisibility(View.GONE);
            }
        } catch (JSONException ignored) {
            Log.e("Exception", "JSON Exception");
        }
    }

    private void showNoInternet() {
        // The snackbar is anchored to drawer_layout in the host activity, not to a view inside
        // this fragment.
        HelperUtils.showSnackbar(getActivity().findViewById(R.id.drawer_layout), getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }
}
