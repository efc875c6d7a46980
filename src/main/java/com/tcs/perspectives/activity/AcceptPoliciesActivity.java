/*
 * Shows the terms-of-use text fetched from the server, renders it in a WebView and sends the
 * user's acceptance back, after which it marks the install as no longer fresh and opens
 * InFocusActivity. onCreate sets up the toolbar and views, restores rotation state, then calls
 * loadContent, which picks between a network fetch, a cached redisplay or the no-internet screen.
 * Both server calls post the same JSON body of stored UID and tablet flag through PrcpClient and
 * handle the reply in callbacks. The storedData and deviceRotated fields carry the last disclaimer
 * response across rotation so it can be shown again without a request. Failures swap the content
 * for an error layout whose single Retry button is rebound to repeat whichever call failed.
 */
package com.tcs.perspectives.activity;

import android.app.AlertDialog;
import android.content.Context;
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
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptPoliciesActivity extends AppCompatActivity {
    // LogCat tag
    private static final String TAG = AcceptPoliciesActivity.class.getSimpleName();

    /**
     * Network checks and helpers. Created in onCreate before initViews, because the click
     * listeners set up there use it.
     */
    private HelperUtils appUtils;
    /**
     * Preferences file "PREFS_NAME". It is read for "UID", which falls back to 0 when absent, in
     * both request bodies, so initViews must run before any request is sent.
     */
    private SharedPreferences prefs;
    private RelativeLayout rootView;
    private RelativeLayout errorLayout;

    /**
     * True only when state was restored with a non-empty storedData on a device not locked to
     * portrait. It makes fetchDisclaimer redisplay storedData instead of calling the server.
     */
    private boolean deviceRotated;
    /**
     * Raw JSON text of the last successful disclaimer response. It starts empty and is set only in
     * handleDisclaimerResponse or when it is restored from the saved state.
     */
    private String storedData = "";
    /**
     * HTML taken from the response's "data" field before it is linkified and wrapped.
     */
    private String disclaimerText;
    private WebView webView;
    private TextView privacyPolicyText;
    private LinearLayout buttonLayout;
    private Button agreeButton;
    private TextView checkPolicyText;
    private Button retryButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The call above finishes only this activity. finishAffinity also finishes the activities
        // below it in the task with the same affinity, so Back leaves the app instead of returning
        // to an earlier screen.
        this.finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait_only flag has three uses: it locks the orientation here, it turns off the
        // rotation save and restore, and it sets the "isTab" value sent to the server.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_accept_policies);
        appUtils = new HelperUtils(this);

        setupToolbar();
        // Must run before loadContent, since the fetch and display paths use prefs and the views
        // assigned in initViews.
        initViews();

        // Restores state only when rotation is allowed. This matches onSaveInstanceState, which
        // writes these keys only in that case.
        if (savedInstanceState != null &&
                !getResources().getBoolean(R.bool.portrait_only)) {
            deviceRotated = savedInstanceState.getBoolean("isDeviceRotated");
            storedData = savedInstanceState.getString("storeDataForRotation");
            // onSaveInstanceState always saves "isDeviceRotated" as true, even if no response had
            // arrived yet. For example, a rotation before the first reply restores storedData as
            // "", so the flag is cleared here and the server is queried again.
            if (HelperUtils.isNullOrEmpty(storedData)) {
                deviceRotated = false;
            }
        }
        loadContent();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            b.putString("storeDataForRotation", storedData);
            b.putBoolean("isDeviceRotated", true);
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Terms of Use");
    }

    /**
     * When online, fetchDisclaimer decides between a request and the cached copy. When offline,
     * the cached text is shown only after a rotation with data; otherwise the user is sent to
     * NoInternetActivity and this screen closes.
     */
    private void loadContent() {
        if (appUtils.isNetworkAvailable()) {
            fetchDisclaimer();
        } else {
            if ((deviceRotated) && !((storedData == null) || ("".equalsIgnoreCase(storedData)))) {
                displayDisclaimer(storedData);
            } else {
                startActivity(new Intent(this, NoInternetActivity.class));
                finish();
            }
        }
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webviewdiscclaimer);
        buttonLayout = findViewById(R.id.button_layout);
        agreeButton = findViewById(R.id.Agreedisclaimer);
        prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        privacyPolicyText = findViewById(R.id.p_policy);
        checkPolicyText = findViewById(R.id.check_p_policy);
        rootView = findViewById(R.id.root_view);
        errorLayout = findViewById(R.id.lyt_something_went_wromg);
        retryButton = findViewById(R.id.something_btn_retry);
        // The button starts enabled. A tap disables it, and it is enabled again only on the
        // failure paths of handleAcceptResponse.
        agreeButton.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        agreeButton.setEnabled(true);
        agreeButton.setClickable(true);
        setupAgreeButton();

        // The privacy policy screen is opened only with a connection; without one, a snackbar is
        // shown instead.
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appUtils.isNetworkAvailable()) {
                    Intent iPrivacPolicy = new Intent(AcceptPoliciesActivity.this, PrivacyPolicyActivity.class);
                    startActivity(iPrivacPolicy);
                } else {
                    showNoInternetSnackbar();
                }
            }
        });

        // The privacy link and Agree button are hidden while a page loads and shown again when it
        // finishes, so they appear only with rendered terms.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                privacyPolicyText.setVisibility(View.VISIBLE);
                agreeButton.setVisibility(View.VISIBLE);
                checkPolicyText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                privacyPolicyText.setVisibility(View.GONE);
                agreeButton.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(TAG, "page error");
            }

            // Picks a message text from the primary error code and shows it in a dialog. Both
            // buttons call handler.cancel(), so the resource with the certificate error is not
            // loaded whichever is chosen.
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                String message = "";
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
                AlertDialog.Builder builder = new AlertDialog.Builder(AcceptPoliciesActivity.this);
                builder.setTitle("Insight Reader");
                builder.setMessage(message);
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.show();
            }

            // The terms are loaded as base64 data, so links tapped inside them arrive here. Web,
            // mailto and tel links are handed to an outside app via startIfHandled, and returning
            // true stops the WebView from loading them. Any other scheme is loaded in the WebView
            // itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("urltofind", url);
                Context context;
                Intent intent;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    context = view.getContext();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                } else if (url.startsWith("mailto:")) {
                    context = view.getContext();
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                } else if (url.startsWith("tel:")) {
                    context = view.getContext();
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                } else {
                    view.loadUrl(url);
                    return false;
                }
                HelperUtils.startIfHandled(context, intent);
                return true;
            }
        });
    }

    private void setupAgreeButton() {
        agreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled before the request so repeated taps cannot send duplicate
                // acceptances while one is pending.
                if (appUtils.isNetworkAvailable()) {

                    agreeButton.setEnabled(false);
                    agreeButton.setClickable(false);

                    if (appUtils.isNetworkAvailable()) {
                        acceptDisclaimer();
                    } else {
                        Intent iStart = new Intent(AcceptPoliciesActivity.this,
                                com.tcs.perspectives.activity.NoInternetActivity.class);
                        startActivity(iStart);
                    }

                } else {
                    showNoInternetSnackbar();
                }
            }
        });
    }

    /**
     * The request body is the stored UID and "isTab" as "N" when portrait_only is set, else "Y".
     * For example, UID 42 on a non-portrait-only device gives {"uid":42,"isTab":"Y"}. A Volley
     * error or an empty reply shows the retry layout.
     */
    private void fetchDisclaimer() {
        if (!(deviceRotated)) {
            try {
                JSONObject json = new JSONObject();
                json.put("uid", prefs.getInt("UID", 0));
                String isTabValue;
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    isTabValue = "N";
                } else {
                    isTabValue = "Y";
                }
                json.put("isTab", isTabValue);
                String requestBody = json.toString();

                new PrcpClient(this).sendRequest(requestBody,
                        getResources().getString(R.string.sub_url_DISCLAIMER),
                        true, new PrcpClient.ResponseCallback() {
                            @Override
                            public void onError(VolleyError error) {
                                Log.e(TAG, "Fetch disclaimer response error");
                                showRetryOnFailure();
                            }

                            @Override
                            public void onSuccess(String response) {
                                if (!HelperUtils.isNullOrEmpty(response)) {
                                    handleDisclaimerResponse(response);
                                } else {
                                    showRetryOnFailure();
                                }
                            }
                        });
            } catch (JSONException e) {
                Log.e(TAG, "Error in sending value");
            }
        } else {
            // After a rotation the cached response is rendered without a request. deviceRotated is
            // true only when storedData is non-empty.
            displayDisclaimer(storedData);
        }
    }

    private void handleDisclaimerResponse(String response) {
        try {
            // A reply that has no "success" field and an "exceptionCode" of "-11" opens
            // DownTimeActivity and finishes this activity.
            JSONObject jsonResponse = new JSONObject(response);
            if (!jsonResponse.has("success") && jsonResponse.has("exceptionCode") &&
                    jsonResponse.getString("exceptionCode").equalsIgnoreCase("-11")) {
                startActivity(new Intent(AcceptPoliciesActivity.this, DownTimeActivity.class));
                finish();
            }
            JSONObject json = new JSONObject(response);
            // Caches the raw reply so a later rotation can redisplay it through displayDisclaimer
            // without the network.
            storedData = response;
            // getString throws JSONException when "data" is missing. The catch only logs it, so
            // the views stay as they were.
            disclaimerText = json.getString("data");
            // Converting to spans, linkifying and converting back turns plain-text URLs, emails,
            // phone numbers and map addresses into anchors that shouldOverrideUrlLoading can
            // route.
            Spanned result = Html.fromHtml(disclaimerText);
            SpannableString spannable = new SpannableString(result);
            Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            // Wraps the body in a page whose CSS scales images to the view width and breaks long
            // links and paragraphs.
            String encoded = "<html><head>"
                    + "<style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;}  p {word-wrap: break-word;line-height: 28px}; </style>"
                    + "</head><body style='margin:0; padding:0;line-height: 1.5; font-family:Lato,sans-serif; font-size:17px;'>"
                    + Html.toHtml(spannable) + "</body></html>";
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the charset declared in loadData. Base64 keeps characters such as '#' or '%' in the
            // HTML from being read as part of a data URL.
            byte[] bytes = encoded.getBytes();
            encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

            webView.loadData(encoded, "text/html; charset=UTF-8", "base64");
            // Swaps the error layout out for the content, which also undoes an earlier retry
            // screen.
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            checkPolicyText.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Log.e(TAG, "Error in processing data");
        }
    }

    /**
     * Renders a cached response exactly as handleDisclaimerResponse does, but it does not check
     * exceptionCode or update storedData. A change to the rendering must be made in both places.
     */
    private void displayDisclaimer(String data) {
        try {
            JSONObject json = new JSONObject(data);
            disclaimerText = json.getString("data");
            Spanned result = Html.fromHtml(disclaimerText);
            SpannableString spannable = new SpannableString(result);
            Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            String encoded = "<html><head>"
                    + "<style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;}  p {word-wrap: break-word;line-height: 28px}; </style>"
                    + "</head><body style='margin:0; padding:0;line-height: 1.5; font-family:Lato,sans-serif; font-size:17px;'>"
                    + Html.toHtml(spannable) + "</body></html>";
            byte[] bytes = encoded.getBytes();
            encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

            webView.loadData(encoded, "text/html; charset=UTF-8", "base64");
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            checkPolicyText.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException = " + "Error in processing data");
        }

    }

    /**
     * Posts the same UID and "isTab" body as fetchDisclaimer, but to the accept endpoint. A Volley
     * error or an empty reply shows the acceptance retry layout.
     */
    private void acceptDisclaimer() {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", prefs.getInt("UID", 0));
            String isTabValue;
            if (getResources().getBoolean(R.bool.portrait_only)) {
                isTabValue = "N";
            } else {
                isTabValue = "Y";
            }
            json.put("isTab", isTabValue);
            String requestBody = json.toString();

            new PrcpClient(AcceptPoliciesActivity.this).sendRequest(requestBody,
                    getResources().getString(R.string.sub_url_ACCEPT_DISCLAIMER),
                    true, new PrcpClient.ResponseCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            Log.e(TAG, "Error in accepting disclaimer");
                            showAcceptRetry();
                        }

                        @Override
                        public void onSuccess(String response) {
                            if (!HelperUtils.isNullOrEmpty(response)) {
                                handleAcceptResponse(response);
                            } else {
                                showAcceptRetry();
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't send user data");
        }
    }

    /**
     * The same "-11" check as for the disclaimer leads to DownTimeActivity. A "success" value
     * equal to "true", ignoring case, completes onboarding; getString also turns a JSON boolean
     * true into "true". Any other value re-enables the button and shows the retry layout. A
     * missing "success" ends in the catch, which re-enables the button without showing the retry
     * layout.
     */
    private void handleAcceptResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (!jsonResponse.has("success") &&
                    jsonResponse.has("exceptionCode") &&
                    jsonResponse.getString("exceptionCode").equalsIgnoreCase("-11")) {
                startActivity(new Intent(AcceptPoliciesActivity.this, DownTimeActivity.class));
                finish();
            }
            String success = new JSONObject(response).getString("success");
            if (success.equalsIgnoreCase("true")) {
                SharedPreferences.Editor editor = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).edit();
                editor.putString("FRESH_INSTALLED", "false");
                // commit writes synchronously, so "FRESH_INSTALLED" is "false" on disk before
                // InFocusActivity starts and this activity finishes.
                editor.commit();
                errorLayout.setVisibility(View.GONE);
                // Records the "install" and "infocus" actions, in that order, before moving on.
                HelperUtils.recordAction(AcceptPoliciesActivity.this, "install");
                HelperUtils.recordAction(AcceptPoliciesActivity.this, "infocus");
                startActivity(new Intent(AcceptPoliciesActivity.this, InFocusActivity.class));
                finish();
            } else {
                agreeButton.setEnabled(true);
                agreeButton.setClickable(true);
                showAcceptRetry();
            }
        } catch (JSONException e) {
            agreeButton.setEnabled(true);
            agreeButton.setClickable(true);
            Log.e(TAG, "processing data error");
        }
    }

    /**
     * Replaces the Retry listener so it re-sends the acceptance. The button is shared with
     * showRetryOnFailure, so whichever method ran last decides what Retry does.
     */
    private void showAcceptRetry() {
        buttonLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        // Checks the connection first and shows the snackbar when offline, rather than starting a
        // request that would fail.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appUtils.isNetworkAvailable()) {
                    acceptDisclaimer();
                } else {
                    showNoInternetSnackbar();
                }
            }
        });
    }

    /**
     * Shows the error layout in place of the terms and rebinds Retry to a fresh disclaimer fetch.
     */
    private void showRetryOnFailure() {
        buttonLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes fetchDisclaimer send a new request instead of
                // redisplaying storedData. This Retry does not check for a network first.
                deviceRotated = false;
                fetchDisclaimer();
            }
        });
    }

    /**
     * Shows the no-internet message on the root view, using the snackbar colours from resources.
     */
    private void showNoInternetSnackbar() {
        HelperUtils.showSnackbar(rootView,
                getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext));
    }
}
