/*
 * Opens one image URL full screen in a WebView set up for pinch zoom.
 */
package com.tcs.perspectives.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.tcs.perspectives.R;

/**
 * Shows the image at the "IMAGE_URL" extra full screen in a WebView that pinch-zooms, as
 * InfographicsActivity shows infographics.
 */
public class ZoomableActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the layout starts out without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_zoomable);

        WebView webView = findViewById(R.id.zoomable_webview);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Together these load the page zoomed out so its full width fits the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(getIntent().getStringExtra("IMAGE_URL"));
    }
}
