/*
 * Shows one author's designation, HTML biography and photo, fetched by author id from the server
 * and bound into this fragment's views. onCreateView binds the views and reads the id from the
 * arguments. On tablets it can also restore a reply saved across a rotation. fetchAuthorDetails
 * then either posts a request through PrcpClient or, while restoredFromRotation is set, binds
 * cachedResponse directly. Each non-empty reply is stored in cachedResponse and parsed by
 * bindAuthorDetails, which may also switch to DownTimeActivity. Failures go through
 * handleVolleyError: a 403 leads to fetchCsrfToken and a retry, and anything else shows an error
 * layout whose retry button calls fetchAuthorDetails again.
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorDetailFragment extends Fragment {

    private static final String TAG = AuthorDetailFragment.class.getSimpleName();
    Context context;
    ImageView authorImage;
    WebView bioWebView;
    TextView designationText;
    LinearLayout rootLayout;
    View rootView;
    RelativeLayout errorLayout;
    Button retryButton;
    HelperUtils networkHelper;
    String authorId;
    /**
     * Set by onAttach and onDetach. The request callbacks read it so that a reply arriving after
     * the fragment has left its activity is not bound to views.
     */
    boolean isDetached = false;

    /**
     * True when onCreateView restored a non-empty saved reply on a tablet. While it is true,
     * fetchAuthorDetails binds cachedResponse instead of calling the server. reloadForAuthor
     * clears it.
     */
    private boolean restoredFromRotation;
    /**
     * Last non-empty server reply for the shown author. onSaveInstanceState saves it on tablets so
     * that a rotation can show it again without a request.
     */
    private String cachedResponse = "";


    public AuthorDetailFragment() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        context = mContext;
        // Cleared here because a retained instance can be attached again after an earlier
        // onDetach.
        isDetached = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isDetached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as cachedResponse and authorId across
        // configuration changes, while the views are still rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser) {
            // Logs only on phones, where the portrait_only resource is true.
            if (context != null && context.getResources().getBoolean(R.bool.portrait_only)) {
                Log.i("test", "setMenuVisibility AuthorDetailFragment opened");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frag_authordetail, container, false);
        bindViews(rootView);
        // Uses the context stored by onAttach, which runs before onCreateView.
        networkHelper = new HelperUtils(context);
        // Sets authorId, which the request body needs.
        loadArguments();

        // State is restored only on tablets, where portrait_only is false, because only there does
        // onSaveInstanceState save it. If "storeDataForRotation" is missing or empty, restoredFromRotation is reset so that
        // fetchAuthorDetails makes a real request.
        if (savedInstanceState != null && !getResources().getBoolean(R.bool.portrait_only)) {
            restoredFromRotation = savedInstanceState.getBoolean("isDeviceRotated");
            cachedResponse = savedInstanceState.getString("storeDataForRotation");

            if (HelperUtils.isNullOrEmpty(cachedResponse)) {
                restoredFromRotation = false;
            }

            // If offline after a rotation, the saved reply is shown now, because the fetch below
            // runs only when a network is available.
            if (!networkHelper.isNetworkAvailable()) {
                //Show cached data
                bindAuthorDetails(cachedResponse);
            }
        }
        /*Validating whether network is available then allowing network call to fetch the details*/
        if (networkHelper.isNetworkAvailable()) {
            // While restoredFromRotation is still set, this binds cachedResponse a second time
            // without a request; otherwise it sends a new one.
            fetchAuthorDetails();
        } else {
            // The cast requires the attached context to be an Activity.
            if (!((Activity) context).isFinishing()) {
                // No snackbar is needed when a restored reply is already on screen.
                if (!restoredFromRotation)
                    showNoInternetMessage();
            }
        }
        SessionState.getInstance().setLoaded(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        rootView.announceForAccessibility(getString(R.string.title_author_detail));
    }

    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
        //save state only for tablet
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            toSave.putString("storeDataForRotation", cachedResponse);
            // The flag is always saved as true; onCreateView clears it again if the saved reply is
            // empty.
            toSave.putBoolean("isDeviceRotated", true);

        }
    }

    private void bindViews(View rootView) {
        authorImage = rootView.findViewById(R.id.author_image);
        designationText = rootView.findViewById(R.id.author_des1);
        bioWebView = rootView.findViewById(R.id.author_des2);
        rootLayout = rootView.findViewById(R.id.linearLayoutfragment);
        errorLayout = rootView.findViewById(R.id.lyt_something_went_wromg);
        retryButton = rootView.findViewById(R.id.something_btn_retry);
    }

    /**
     * Of the arguments, only AUTHOR_ID is kept, in authorId. authorId stays empty when the
     * fragment has no arguments.
     */
    public void loadArguments() {
        String authorImageUrl, authorDescription, authorDesignation;
        authorId = "";
        Log.e("Arguments", String.valueOf(getArguments()));
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            authorImageUrl = bundle.getString("AUTHOR_IMG");
            authorDescription = bundle.getString("AUTHOR_DESCRIPTION");
            authorDesignation = bundle.getString("AUTHOR_DESIGNATION");
            authorId = bundle.getString("AUTHOR_ID");
            Log.e("Arguments", getArguments().getString("AUTHOR_ID"));
        }
    }

    /**
     * Switches to another author without recreating the fragment. Clearing the cache and the
     * rotation flag makes fetchAuthorDetails go to the server with the new id.
     */
    public void reloadForAuthor(String authorId) {
        cachedResponse = "";
        restoredFromRotation = false;
        this.authorId = authorId;
        fetchAuthorDetails();
    }

    /**
     * A reply that has an exceptionCode of -11 and no success key opens DownTimeActivity and
     * finishes the host. The getString("success") call below then throws, and the catch logs it.
     * Views are bound only when success equals "true", ignoring case; any other value leaves them
     * unchanged.
     */
    private void bindAuthorDetails(String response) {
        try {

            JSONObject jsonObjectDownTime = new JSONObject(response);

            if (!jsonObjectDownTime.has("success") && jsonObjectDownTime.has("exceptionCode")) {
                if (jsonObjectDownTime.getString("exceptionCode").equalsIgnoreCase("-11")) {
                    startActivity(new Intent(getActivity(), DownTimeActivity.class));
                    getActivity().finish();
                }
            }


            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                JSONObject cardsObject = new JSONObject(response).getJSONObject("data");

                // Wraps the authorBio HTML in a page with a dark background and light text, and
                // limits images and tables to the view's width.
                String data = "<html><head><style>body{color: #fff; background-color: #313131;} img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;} p {word-wrap: break-word;line-height: 28px} table{max-width:100%;width:auto !important;} " +
                        "; #313131 " +
                        "\\text=\\" +
                        " #FFFFFF " +
                        "</style></head><body style='margin:0; padding:0; line-height: 1.5; font-family: 'Lato-Light'; font-size:17px;'>" +
                        cardsObject.getString("authorBio") +
                        "</body></html>";
                // With a null base URL, the page is loaded as inline data.
                bioWebView.loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", null, null);
                designationText.setText(cardsObject.getString("authorDesignation"));

                // Loads the photo with the profile drawable as a placeholder and a half-size
                // thumbnail first. DiskCacheStrategy.ALL keeps both the source and the decoded
                // image on disk.
                com.bumptech.glide.Glide.with(getActivity())
                        .load(cardsObject.getString("authorImageUrl"))
                        .thumbnail(0.5f)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.profile)
                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure as usual on its
                                // target, which keeps the placeholder behaviour.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // The drawable is set here and again by into(authorImage). Returning
                                // false keeps Glide's own target update.
                                authorImage.setImageDrawable(resource);
                                return false;
                            }
                        })
                        .into(authorImage);
                // Hidden only after a successful bind, so an earlier error view goes away once
                // data arrives.
                errorLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /*This method will call a server api to fetch the selected author details and binds the details to the views*/
    public void fetchAuthorDetails() {
        // A reply restored after a rotation is shown instead of sending a request. The body
        // carries authorId, the UID from PREFS_NAME (0 if none is stored), and isTab, which is Y
        // on tablets and N on phones.
        if (!restoredFromRotation) {
            try {
                JSONObject jsonObject = new JSONObject();
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);

                jsonObject.put("authorId", authorId);
                jsonObject.put("uid", sharedPreferences.getInt("UID", 0));
                jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
                /*Network Call will be executed here*/
                String requestBody = jsonObject.toString();
                new PrcpClient(getActivity()).sendRequest(requestBody, getResources().getString(R.string.sub_url_AUTHOR_DETAILS), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        handleVolleyError(error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.e("Response ", "response ---- " + response);
                        // A reply that arrives after onDetach is dropped without being cached.
                        if (isDetached) {
                            return;
                        }
                        if (!HelperUtils.isNullOrEmpty(response)) {
                            // Cached before binding, so a later rotation can save this reply.
                            cachedResponse = response;
                            bindAuthorDetails(cachedResponse);
                        } else {
                            // An empty reply counts as a failure.
                            showErrorView();
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        } else {
            bindAuthorDetails(cachedResponse);
        }
    }

    /**
     * On a 403 this calls fetchCsrfToken and, if its reply is non-empty, requests again. Other
     * statuses show the error view. With no network response, nothing is shown once the activity
     * is finishing or the fragment is detached.
     */
    private void handleVolleyError(VolleyError error) {

        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 403) {
                new PrcpClient(getActivity()).fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                        showErrorView();
                    }

                    @Override
                    public void onSuccess(String response) {
                        retryOnError(response);
                    }
                });
            } else {
                showErrorView();
            }

        } else if (((Activity) context).isFinishing() || isDetached) {
            return;
        } else {
            showErrorView();
        }
    }

    /**
     * Each call sets the retry listener again. Retry goes through fetchAuthorDetails, so while
     * restoredFromRotation is set it binds cachedResponse again rather than calling the server.
     */
    private void showErrorView() {

        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchAuthorDetails();
                    }
                });
    }

    /**
     * An empty token reply ends the retry silently and shows no error view.
     */
    private void retryOnError(String result) {
        if (!HelperUtils.isNullOrEmpty(result)) {
            if (networkHelper.isNetworkAvailable()) {
                fetchAuthorDetails();
            } else {
                if (!((Activity) context).isFinishing()) {
                    showNoInternetMessage();
                }
            }
        }
    }

    /**
     * The snackbar is anchored to rootLayout and uses the app's snackbar colours.
     */
    private void showNoInternetMessage() {
        HelperUtils.showSnackbar(rootLayout, getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext));
    }
}
