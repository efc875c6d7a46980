/*
 * Fetches the terms-of-use HTML from the server and shows it in a WebView under a toolbar titled
 * "Terms of Use". initViews wires the views and calls loadDisclaimer when a network is available.
 * loadDisclaimer either posts the uid request through PrcpClient or, after a rotation, redraws
 * from the JSON kept in savedResponse. A 403 fetches a CSRF token and loads again, other failures
 * show the retry layout, and an exceptionCode of -11 opens DownTimeActivity. onSaveInstanceState
 * and onCreate carry the last response across configuration changes on devices not locked to
 * portrait.
 */
package com.tcs.perspectives.activity;

import android.app.AlertDialog;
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

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DisclaimerActivity.
 */
@SuppressWarnings("deprecation")
public class DisclaimerActivity  extends AppCompatActivity {

    /**
     * The web view.
     */
    private WebView webView;

    /**
     * The prefs.
     */
    private SharedPreferences prefs;

    /**
     * The html content.
     */
    private String htmlContent;

    /**
     * The error layout.
     */
    RelativeLayout errorLayout;

    /**
     * The root layout.
     */
    RelativeLayout rootLayout;

    /**
     * The retry button.
     */
    Button retryButton;

    /**
     * The has errored.
     */
    boolean hasErrored = false;

    /**
     * The connection helper.
     */
    private HelperUtils connectionHelper;

    /**
     * The device rotated.
     */
    private boolean deviceRotated;

    /**
     * The saved response.
     */
    private String savedResponse = "";

    /**
     * The tag.
     */
    private final String tag = DisclaimerActivity.class.getSimpleName();

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait_only resource acts as the phone/tablet switch: when true the screen is
        // locked to portrait and buildRequestBody reports isTab "N".
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_disclaimer);
        // Restored state is read only when rotation is allowed, which matches onSaveInstanceState,
        // since that writes these keys only in that case.
        if (savedInstanceState != null && !getResources().getBoolean(R.bool.portrait_only)) {
            deviceRotated = savedInstanceState.getBoolean("isDeviceRotated");
            savedResponse = savedInstanceState.getString("storeDataForRotation");
            // A rotation before any response arrived saves an empty string, so the flag is cleared
            // and loadDisclaimer fetches again instead of parsing nothing.
            if (HelperUtils.isNullOrEmpty(savedResponse)) {
                deviceRotated = false;
            }
        }
        // initViews must run after setContentView and after the restored flags are set, because it
        // calls loadDisclaimer, which reads deviceRotated and savedResponse.
        initViews();

    }

    /**
     * A stored UID of 42 on a portrait-only device gives {"uid":42,"isTab":"N"}, and a missing UID
     * is sent as 0. This needs prefs, which initViews sets before loadDisclaimer calls it.
     */
    private String buildRequestBody() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", prefs.getInt("UID", 0));
        jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");

        return jsonObject.toString();
    }

    /**
     * Show error state screen which contains 'Retry 'button.
     */
    private void showErrorState() {
        // The retry listener clears deviceRotated, so a retry always goes to the network rather
        // than to the saved response.
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deviceRotated = false;
                loadDisclaimer();
            }
        });
    }

    /**
     * Shown instead of loading when no network is found at start, and when the CSRF token response
     * comes back empty.
     */
    private void showNoInternetMessage() {
        HelperUtils.showSnackbar(
                rootLayout,
                getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext)
        );
    }

    private void initViews() {
        webView = findViewById(R.id.webviewdiscclaimer);

        // This is the same preferences file in which DownTimeActivity stores UID after the launch
        // call.
        prefs = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
        rootLayout = findViewById(R.id.relativeDisclaimer);
        errorLayout = findViewById(R.id.lyt_something_went_wromg);
        retryButton = findViewById(R.id.something_btn_retry);
        connectionHelper = new HelperUtils(this);
        setupToolbar();
        // With no network at start nothing is requested and no retry listener is set, so the user
        // sees only the snackbar.
        if (connectionHelper.isNetworkAvailable()) {
            loadDisclaimer();
        } else {
            showNoInternetMessage();
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(tag, "page finished");
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                Log.i(tag, "page started");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.i(tag, "page error");
            }

            // Turns the primary SSL error into a label for the dialog. Both dialog buttons call
            // handler.cancel(), so the load that raised the error is cancelled whichever button is
            // pressed.
            @Override
            public void onReceivedSslError(
                    WebView view, final SslErrorHandler handler, SslError error) {
                String message;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "SSL_EXPIRED";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_DATE_INVALID:
                        message = "SSL_DATE_INVALID";
                        break;
                    case SslError.SSL_INVALID:
                        message = "SSL_IDMISMATCH";
                        break;
                    default:
                        message = "Default SSL Err";
                        break;
                }
                new AlertDialog.Builder(DisclaimerActivity.this)
                        .setTitle("TCS Perspectives")
                        .setMessage(message)
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                handler.cancel();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("urltofind", url);
                // Web links open in an external app through ACTION_VIEW, while mailto and tel
                // links go through HelperUtils.startIfHandled with SENDTO and DIAL intents.
                // Returning true tells the WebView not to load the URL itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (url.startsWith("mailto:")) {
                    HelperUtils.startIfHandled(view.getContext(), new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    return true;
                } else if (url.startsWith("tel:")) {
                    HelperUtils.startIfHandled(view.getContext(), new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                }
                // Any other scheme is loaded into this WebView.
                view.loadUrl(url);
                return false;
            }
        });
    }

    /**
     * Load disclaimer.
     */
    private void loadDisclaimer() {
        // deviceRotated is true only after a restore with a non-empty saved response. In that case
        // the else branch redraws from the saved JSON; otherwise a network request is made.
        if (!deviceRotated) {
            try {
                String reqBody = buildRequestBody();

                PrcpClient prcpClient = new PrcpClient(DisclaimerActivity.this);

                prcpClient.sendRequest(
                        reqBody,
                        getResources().getString(R.string.sub_url_DISCLAIMER),
                        true,
                        new PrcpClient.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                Log.d("VOLLEY", response);
                                // An empty body counts as a failure and shows the retry screen.
                                if (!HelperUtils.isNullOrEmpty(response)) {
                                    showDisclaimerResponse(response);
                                }else{
                                    showErrorState();
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                handleVolleyError(error);
                            }
                        }
                );
            } catch (JSONException e) {
                // A JSON failure while building the body leaves the screen as it is, with no error
                // layout shown.
                Log.e("Exception", "JSON exception in fetching disclaimer");
            }
        } else {
            showCachedDisclaimer(savedResponse);
        }
    }

    /**
     * Routes failures by HTTP status. A 403 fetches a fresh CSRF token and repeats the load
     * through handleRetryResponse, and any other status shows the retry screen. No response at
     * all, such as a timeout or lost connection, shows it unless hasErrored is set.
     */
    private void handleVolleyError(VolleyError error) {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                PrcpClient prcpClient = new PrcpClient(DisclaimerActivity.this);
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        handleRetryResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A failed token fetch is only logged and leaves the current view
                        // unchanged.
                        Log.e(tag, "Volley Error");
                    }
                });
            } else {
                showErrorState();
            }
        } else {
            if (!hasErrored) {
                showErrorState();
            }

        }
    }

    /**
     * Renders the same way as showDisclaimerResponse, but without the downtime check and without
     * storing the response, since the JSON already came from savedResponse.
     */
    private void showCachedDisclaimer(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            htmlContent = responseObject.getString("data");
            // The HTML is parsed into spans so Linkify can turn plain URLs, email addresses and
            // phone numbers into links. It is then written back with Html.toHtml and wrapped in
            // the styled page template.
            SpannableString s = new SpannableString(Html.fromHtml(htmlContent));
            Linkify.addLinks(s, Linkify.ALL);

            String summary = "<html><head><style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;}  p {word-wrap: break-word;line-height: 28px}; </style></head><body style='margin:0; padding:0;line-height: 1.5; font-family:Lato,sans-serif; font-size:17px;'>"
                    + Html.toHtml(s) + "</body></html>";
            // Base64 encoding, together with the "base64" argument to loadData, stops characters
            // such as '#' and '%' in the markup from being read as URL syntax.
            String base64 = Base64.encodeToString(summary.getBytes(), Base64.DEFAULT);
            webView.loadData(base64, "text/html; charset=UTF-8", "base64");
            // Swapping visibility here also hides an error layout left over from an earlier failed
            // attempt.
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } catch (JSONException ex) {
            Log.e(tag, "JSONException = JSON exception occured");
        }
    }


    private void showDisclaimerResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            // When "success" is absent and exceptionCode is "-11", DownTimeActivity is opened and
            // this screen finishes. Parsing then continues below on the same response.
            if (!jObj.has("success")) {
                if (jObj.has("exceptionCode")) {
                    String err = jObj.getString("exceptionCode");
                    if (err.equalsIgnoreCase("-11")) {
                        Intent intent = new Intent(this, DownTimeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            JSONObject responseObject = new JSONObject(response);
            // Kept for onSaveInstanceState so a rotation can redraw without another request.
            savedResponse = response;
            htmlContent = responseObject.getString("data");
            SpannableString s = new SpannableString(Html.fromHtml(htmlContent));
            Linkify.addLinks(s, Linkify.ALL);

            String summary = "<html><head><style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;}  p {word-wrap: break-word;line-height: 28px}; </style></head><body style='margin:0; padding:0;line-height: 1.5; font-family:Lato,sans-serif; font-size:17px;'>"
                    + Html.toHtml(s) + "</body></html>";
            String base64 = Base64.encodeToString(summary.getBytes(), Base64.DEFAULT);
            webView.loadData(base64, "text/html; charset=UTF-8", "base64");
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } catch (JSONException ex) {
            Log.e(tag, "JSON Exception");
        }
    }

    /**
     * Handle retry response.
     *
     * @param response the token response received before retrying
     */
    private void handleRetryResponse(String response) {
        // A non-empty token response triggers a fresh load if the network is up; with no network
        // nothing happens. An empty response shows the no-internet snackbar.
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (connectionHelper.isNetworkAvailable()) {
                deviceRotated = false;
                loadDisclaimer();
            }
        } else {
            showNoInternetMessage();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar that was just set as the action bar, so these
        // calls configure it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Terms of Use");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves like Back, and every item is reported as handled by returning true.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * On save instance state.
     *
     * @param outState the out state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last response and marks the next onCreate as a rotation. On portrait-only
        // devices nothing is saved, so a recreated activity fetches again.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            outState.putString("storeDataForRotation", savedResponse);
            outState.putBoolean("isDeviceRotated", true);
        }
    }

}
