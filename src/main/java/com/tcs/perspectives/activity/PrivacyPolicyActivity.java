/*
 * Shows the privacy policy by posting uid and isTab to the privacy policy endpoint through
 * PrcpClient and rendering the returned data field in a WebView. handleResponse keeps the raw
 * response in storedResponse and builds a styled HTML page; displayHtml repeats that build from a
 * stored response. When portrait_only is false, the response is saved across configuration
 * changes, and fetchPolicy then redraws it instead of calling the server. A 403 fetches a CSRF
 * token, and retryFetch then resends the request. Web, mail and phone links tapped in the page are
 * handed to other apps by intent.
 */
package com.tcs.perspectives.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the privacy policy
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    /**
     * rootLayout anchors the no-internet snackbar and is set in onCreate before initViews can show
     * one.
     */
    RelativeLayout rootLayout,errorLayout;
    private WebView webView;
    private String content;
    boolean suppressError = false;
    Button retryButton;
    private HelperUtils networkUtils;
    /**
     * True after a configuration change with a saved response; fetchPolicy then redraws
     * storedResponse instead of sending a request.
     */
    private boolean rotated;
    /**
     * Raw JSON of the last successful response, which onSaveInstanceState puts into the bundle.
     */
    private String storedResponse= "";
    private SharedPreferences prefs;
    private final String tag = PrivacyPolicyActivity.class.getSimpleName();

    /**
     * When api failure occurs, the error layout is shown
     */
    private void showErrorState() {
        //Hide all unnecessary view.
        webView.setVisibility(View.GONE);
        //Display the error view
        errorLayout.setVisibility(View.VISIBLE);
        // A retry clears rotated so fetchPolicy goes to the network; connectivity is not checked
        // first.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //set rotated = false to call the api in fetchPolicy()
                rotated = false;
                fetchPolicy();
            }
        });

    }

    /**
     * Loads the privacy policy, or the stored response when offline after rotation
     */
    private void loadPolicy() {
        // When online, fetchPolicy chooses between the network and stored data. When offline, a
        // stored response is shown only after a rotation, and the snackbar is shown otherwise.
        if (networkUtils.isNetworkAvailable()) {

            fetchPolicy();
        } else {
            if (rotated) {
                if (storedResponse != null && !"".equalsIgnoreCase(storedResponse)) {
                    displayHtml(storedResponse);

                } else {
                    showNoInternetSnackbar();
                }
            } else {
                showNoInternetSnackbar();
            }
        }
    }

    /**
     * Handles error responses from api
     *
     * @param error Volley error
     */
    private void handleRequestError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // Each 403 fetches a new token and retries through retryFetch. Other statuses show the
            // error layout, and a failed token request is only logged.
            if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                new PrcpClient(PrivacyPolicyActivity.this).fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(tag, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String response) {
                        retryFetch(response);
                    }
                });

            } else {
                showErrorState();
            }
        } else {
            // Failures without an HTTP response, such as timeouts, show the error layout unless
            // suppressError is set.
            if (!suppressError)
                showErrorState();
        }
    }

    /**
     * Initialises the page view components
     */
    private void initViews() {
        webView = (WebView) findViewById(R.id.webview);
        prefs = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
        errorLayout=(RelativeLayout)findViewById(R.id.lyt_something_went_wromg);
        retryButton=(Button)findViewById(R.id.something_btn_retry);
        networkUtils = new HelperUtils(this);
        loadPolicy();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(tag, "page finished");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Log.i(tag, "page started");

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.i(tag, "page error");

            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {

                String msg = "Default SSL Err";
                // The dialog text is chosen from the primary SSL error; any code not listed keeps
                // "Default SSL Err".
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        msg = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_DATE_INVALID:
                        msg = "SSL_DATE_INVALID";
                        break;
                    case SslError.SSL_EXPIRED:
                        msg = "SSL_EXPIRED";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        msg = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_INVALID:
                        msg = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        msg = "SSL_IDMISMATCH";
                        break;
                }

                new android.app.AlertDialog.Builder(PrivacyPolicyActivity.this)
                        .setTitle("TCS Perspectives")
                        .setMessage(msg)
                        .setPositiveButton("Continue",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        handler.cancel();
                                    }

                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        handler.cancel();
                                    }
                                }).show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("urltofind", url);
                Intent i;
                // http and https links open through an ACTION_VIEW intent outside the WebView;
                // returning true stops the WebView from loading them.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    i = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    view.getContext().startActivity(i);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    i = new Intent(Intent.ACTION_SENDTO, Uri
                            .parse(url));
                    HelperUtils.startIfHandled(view.getContext(), i);
                    return true;
                } else if (url.startsWith("tel:")) {
                    i = new Intent(Intent.ACTION_DIAL, Uri
                            .parse(url));
                    HelperUtils.startIfHandled(view.getContext(), i);
                    return true;
                } else {
                    // Any other scheme is loaded into this WebView.
                    view.loadUrl(url);
                    return false;
                }
            }
        });
    }

    /**
     * common fetch method for both setup and retry call
     */
    private void fetchPolicy() {
        // rotated decides between a new request and redrawing the saved response. The body carries
        // uid, which is 0 when none is stored, and isTab, which is Y when portrait_only is false.
        if (!rotated) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", prefs.getInt("UID", 0));
                jsonObject.put("isTab", (getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y"));
                String requestBody = jsonObject.toString();
                final PrcpClient client = new PrcpClient(PrivacyPolicyActivity.this);
                client.sendRequest(requestBody, getResources().getString(R.string.sub_url_PRIVACY_POLICY), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {

                        handleRequestError(error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.e("VOLLEY", response);
                        if (!HelperUtils.isNullOrEmpty(response))
                            handleResponse(response);
                        else
                            showErrorState();

                    }
                });

            } catch (JSONException e) {
                Log.e("Exception", "JSON Exception");
            }
        } else {
            displayHtml(storedResponse);
        }
    }

    /**
     * Retry the fetch based on the csrf token
     *
     * @param csrfToken string value in response
     */
    private void retryFetch(String csrfToken) {
        // Resends only for a non-empty token and while online. rotated is cleared first, so the
        // policy always comes from the network here.
        if (!HelperUtils.isNullOrEmpty(csrfToken)) {
            if (networkUtils.isNetworkAvailable()) {
                rotated = false;
                fetchPolicy();
            } else {
                showNoInternetSnackbar();
            }
        }
    }

    /**
     * @param data - Load data to the view
     */
    private void displayHtml(String data) {
        try {
            // Throws for a response without data; the exception is only logged, and the WebView
            // stays as it was.
            JSONObject jsonObject = new JSONObject(data);
            content = jsonObject.getString("data");

            // fromHtml turns the markup into spans, Linkify.ALL adds links to plain text such as
            // web addresses, emails and phone numbers, and toHtml turns the result back into
            // markup that includes those links.
            SpannableString linkified = new SpannableString(Html.fromHtml(content));
            Linkify.addLinks(linkified, Linkify.ALL);
            // The wrapper CSS scales images to the page width and wraps long words in links and
            // paragraphs.
            String htmlData = "<html><head><style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;}  p {word-wrap: break-word;}; </style></head><body style='margin:0; padding:0;line-height: 1.5; font-family:Lato,sans-serif; font-size:17px;'>" + Html.toHtml(linkified) + "</body></html>";
            // Base64 keeps characters such as # and % in the markup from being read as URL syntax
            // by loadData.
            webView.loadData(Base64.encodeToString(htmlData.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);

        } catch (JSONException e) {
            Log.e(tag, "JSONException = " + "JSON Exception");
        }
    }

    /**
     * handles the success response from server
     * @param response - success response
     */
    private void handleResponse(String response) {

        try {
            // With exceptionCode -11 and no success key, DownTimeActivity opens and this activity
            // finishes; the lines below still run on the same response.
            JSONObject jSONObject = new JSONObject(response);
            if (!jSONObject.has("success")) {
                if (jSONObject.has("exceptionCode")) {
                    if (jSONObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                        startActivity(new Intent(this, DownTimeActivity.class));
                        finish();
                    }
                }
            }
            JSONObject json = new JSONObject(response);
            // The response is stored before data is read, so a response without data is still
            // saved for rotation even though nothing is shown.
            storedResponse = response;
            content = json.getString("data");

            // This is the same page build that displayHtml performs on a stored response.
            SpannableString linkified = new SpannableString(Html.fromHtml(content));
            Linkify.addLinks(linkified, Linkify.ALL);
            String htmlData = "<html><head><style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;}  p {word-wrap: break-word;}; </style></head><body style='margin:0; padding:0;line-height: 1.5; font-family:Lato,sans-serif; font-size:17px;'>" + Html.toHtml(linkified) + "</body></html>";
            webView.loadData(Base64.encodeToString(htmlData.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);

        } catch (JSONException e) {
            // A JSON error is only logged, and no error layout is shown.
            Log.e("Exception", "JSON Exception");

        }

    }


    /**
     * setup the layout components
     */
    private void setupScreen() {
        // The toolbar is set before initViews, whose loadPolicy may already draw content or show
        // the snackbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Privacy Policy");
        initViews();
    }

    /**
     * shows snackbar for no internet
     */
    private void showNoInternetSnackbar() {
        HelperUtils.showSnackbar(rootLayout, getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext));
    }

    /**
     * @param savedInstanceState - Bundle containing the current state of instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_privacypolicy);

        // rootLayout must be set before setupScreen, since loadPolicy can show the snackbar on it
        // during start.
        rootLayout = (RelativeLayout) findViewById(R.id.relativePrivacy);

        if (savedInstanceState != null) {

            // A saved but empty or missing response turns rotated off, so the policy is fetched
            // again.
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                rotated = savedInstanceState.getBoolean("isDeviceRotated");
                storedResponse = savedInstanceState.getString("storeDataForRotation");
                if (HelperUtils.isNullOrEmpty(storedResponse)) {
                    rotated = false;
                }
            }
        }
        setupScreen();
    }


    /**
     * Called when an options menu item is selected.
     *
     * @param item - Options menu selected item
     * @return - Returns a boolean for whether to continue processing or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item returns true; only home has an action, which goes back.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // isDeviceRotated is always stored as true; onCreate clears it when the saved response is
        // empty.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            savedInstanceState.putString("storeDataForRotation", storedResponse);
            savedInstanceState.putBoolean("isDeviceRotated", true);
        }

    }
}
