package com.tcs.perspectives.author;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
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
 * The "For You" footer screen: the articles recommended for the user's saved preferences
 * (GET_ARTICLE_LIST with filterBy "recommended"), shown as MostPopularFragment shows its list on
 * phones: pages of 10 loaded at the end of the list, and the no-data, error/retry and
 * no-internet states.
 */
public class RecommendedFragment extends Fragment {
    private static final String TAG = "RecommendedFragment";
    private final List<ArticleSummary> articles = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private View rootLayout, noDataLayout, errorLayout;
    private HelperUtils connectionHelper;
    private boolean isLoading;
    private int offset = 0;
    private int totalArticles = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PerspectiveAppDatabase database = PerspectiveDatabaseProvider.getInstance(getContext()).getDatabase();
        // Marks "For You" visited for the NPS prompt, as the other footer screens mark theirs.
        if (database.npsDataDao().getNotNowCount() == 0) {
            database.npsDataDao().saveScreenStatus("For You", "Y");
        } else {
            database.npsDataDao().setVisitScreenName("For You");
        }
        View rootView = inflater.inflate(R.layout.content_main, container, false);
        rootLayout = rootView.findViewById(R.id.root_view_main);
        errorLayout = rootView.findViewById(R.id.lyt_something_went_wromg);
        noDataLayout = rootView.findViewById(R.id.lyt_no_data);
        ((ImageView) rootView.findViewById(R.id.img_no_data)).setImageResource(R.drawable.ic_no_search_results_icon);
        ((TextView) rootView.findViewById(R.id.txt_no_content_title)).setText(R.string.no_data_available);
        ((TextView) rootView.findViewById(R.id.txt_connection_msg)).setText(R.string.txt_no_recommended_small);
        rootView.findViewById(R.id.something_btn_retry).setOnClickListener(v -> fetchArticles());

        recyclerView = rootView.findViewById(R.id.recycler_view);
        adapter = new PerspectivesAdapter(getActivity(), articles, true, true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), getResources().getColor(R.color.color_6f6f6f), 1.0F, true));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The next page loads at the last row, when the previous page was a full 10.
                int itemCount = layoutManager.getItemCount();
                if (itemCount >= 10 && layoutManager.findLastVisibleItemPosition() == itemCount - 1
                        && !isLoading && totalArticles == 10) {
                    loadIfOnline();
                }
            }
        });
        connectionHelper = new HelperUtils(getActivity());
        loadIfOnline();
        SessionState.getInstance().setLoaded(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((InFocusActivity) getActivity()).setTitle("Recommended for you");
    }

    private void loadIfOnline() {
        if (connectionHelper.isNetworkAvailable()) {
            fetchArticles();
        } else {
            HelperUtils.showSnackbar(rootLayout, getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
        }
    }

    private void fetchArticles() {
        isLoading = true;
        try {
            JSONObject request = new JSONObject();
            request.put("projectName", "perspectives");
            request.put("offset", offset);
            request.put("filterBy", "recommended");
            request.put("uid", getActivity().getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).getInt("UID", 0));
            request.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
            new PrcpClient(getActivity()).sendRequest(request.toString(), getString(R.string.sub_url_GET_ARTICLE_LIST), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (isAdded()) {
                        handleResponse(response);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (isAdded()) {
                        handleError(error);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    /**
     * A 403 renews the token and loads again; any other error shows the retry layout.
     */
    private void handleError(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
            new PrcpClient(getActivity()).fetchCsrfToken(new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (isAdded() && !HelperUtils.isNullOrEmpty(response)) {
                        loadIfOnline();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "Volley Error");
                }
            });
        } else {
            showError();
        }
    }

    /**
     * Adds one page of cards; an empty body shows the retry layout and exceptionCode "-11" opens
     * DownTimeActivity.
     */
    private void handleResponse(String response) {
        if (HelperUtils.isNullOrEmpty(response)) {
            showError();
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("success") && "-11".equals(json.optString("exceptionCode"))) {
                startActivity(new Intent(getActivity(), DownTimeActivity.class));
                getActivity().finish();
                return;
            }
            if (!json.getString("success").equalsIgnoreCase("true")) {
                showError();
                return;
            }
            JSONObject searchResult = json.getJSONObject("search_result");
            totalArticles = Integer.parseInt(searchResult.getString("totalMatch"));
            JSONArray cards = searchResult.getJSONArray("cards");
            if (offset == 0) {
                articles.clear();
            }
            for (int i = 0; i < cards.length(); i++) {
                articles.add(ArticleSummary.fromJson(cards.getJSONObject(i)));
            }
            if (cards.length() != 0) {
                offset = offset + 10;
            }
            isLoading = false;
            adapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
            showError();
        }
    }

    private void showError() {
        isLoading = false;
        noDataLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }
}
