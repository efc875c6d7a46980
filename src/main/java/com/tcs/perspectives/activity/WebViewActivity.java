/*
 * Shows the page named by the "weburl" intent extra in a WebView with JavaScript off, pinch zoom
 * without on-screen controls, and the page fitted to the screen width. PageWebViewClient keeps
 * every link inside the same view and shows a "Please wait ..." dialog from each page start until
 * that page finishes. Back walks the WebView's history first and only then leaves the activity.
 */
package com.tcs.perspectives.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.SessionState;

public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    private WebView webView;
    private ProgressDialog loadingDialog;

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webview_webcontent);

        RelativeLayout webLayout = (RelativeLayout) findViewById(R.id.root_view);

        RelativeLayout errorLayout = (RelativeLayout) findViewById(R.id.lyt_something_went_wromg);

        // A missing extra gives null here, and it is passed to loadUrl as is.
        Log.d("WEB_ERROR", "weburl:" + getIntent().getStringExtra("weburl"));
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new PageWebViewClient());
        // History is cleared before the first load, so canGoBack counts only pages reached inside
        // this screen.
        webView.clearHistory();
        webView.loadUrl(getIntent().getStringExtra("weburl"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // When this activity is the only one in its task, InFocusActivity is started first, so
            // finishing does not leave the task empty.
            if (isTaskRoot()) {
                Intent intent = new Intent(this, InFocusActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_webview);
        SessionState.getInstance().setLoaded(true);

        setupWebView();


    }

    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        /**
         * Every URL, whatever its scheme or host, is loaded in this view. Returning true stops the
         * default handling, so this callback never hands a link to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new dialog is made for each page start; the one of an earlier start, as on a
            // redirect, is dismissed first, since onPageFinished dismisses only the latest one.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = new ProgressDialog(WebViewActivity.this);
            loadingDialog.setMessage("Please wait ...");
            loadingDialog.show();
        }


        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "page error");

        }

    }

}
