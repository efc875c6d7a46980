package com.tcs.perspectives.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.HelperUtils;

/**
 * Shows the video behind the "YOUTUBELINK" extra. YouTube's player service is not available, so
 * the link opens in a WebView, as InfographicsActivity shows its content. Opened for a
 * notification ("UNID"), it lowers the unread count once; opened from one as the task root, back
 * goes to InFocusActivity.
 */
public class YouTubeActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_youtube);

        Intent intent = getIntent();
        if (savedInstanceState == null && intent.getStringExtra("UNID") != null) {
            HelperUtils.decrementNotificationCount(this);
        }
        webView = findViewById(R.id.youtube_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("YOUTUBELINK"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("KEY_TRIGGER_FROM_NOTIFICATION", false) && isTaskRoot()) {
            startActivity(new Intent(this, InFocusActivity.class));
        }
        finish();
    }
}
