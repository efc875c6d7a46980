/*
 * Sets up the toolbar, does the notification bookkeeping only on a first creation, then loads the
 * link. The up arrow and the back key leave through one shared path, so both apply the task-root
 * check.
 */
package com.tcs.perspectives.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the video behind the "YOUTUBELINK" extra. YouTube's player service is not available, so
 * the link opens in a WebView, as InfographicsActivity shows its content. Opened for a
 * notification ("UNID"), it lowers the unread count and marks it read once; opened from one as the
 * task root, back goes to InFocusActivity.
 */
public class YouTubeActivity extends AppCompatActivity {
    private static final String TAG = YouTubeActivity.class.getSimpleName();

    /**
     * Assigned in onCreate before the link is loaded into it.
     */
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
        // The savedInstanceState check means a recreation, such as after rotation, does not lower
        // the count or resend the read status a second time. Without a UNID nothing is sent.
        if (savedInstanceState == null && intent.getStringExtra("UNID") != null) {
            HelperUtils.decrementNotificationCount(this);
            markNotificationRead(intent.getStringExtra("UNID"));
        }
        webView = findViewById(R.id.youtube_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView rather than handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("YOUTUBELINK"));
    }

    /**
     * Sends notification read status to the server, as InFocusActivity does.
     */
    private void markNotificationRead(String unId) {
        try {
            JSONObject notificationRead = new JSONObject();
            // Falls back to uid 0 when no UID is stored in PREFS_NAME.
            notificationRead.put("uid", getSharedPreferences("PREFS_NAME", MODE_PRIVATE).getInt("UID", 0));
            notificationRead.put("unId", unId);
            // Both outcomes are only logged, so a failed request is not retried and the screen
            // carries on.
            new PrcpClient(this).sendRequest(notificationRead.toString(), getString(R.string.sub_url_read_notification), false, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "Notification read: " + response);
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, getString(R.string.sub_url_read_notification) + " error: Volley Error");
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routed through onBackPressed so the up arrow gets the same return-to-InFocusActivity
            // handling as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // isTaskRoot is true when no other activity sits below this one in its task, so without
        // this extra start, finishing would leave nothing of the app on screen.
        if (getIntent().getBooleanExtra("KEY_TRIGGER_FROM_NOTIFICATION", false) && isTaskRoot()) {
            startActivity(new Intent(this, InFocusActivity.class));
        }
        finish();
    }
}
