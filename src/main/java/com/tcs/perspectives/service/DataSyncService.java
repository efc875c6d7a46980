/*
 * Uploads stored usage analytics in the background. A Timer fires right away and then every ten
 * minutes and hands each tick to the main thread. When the network is up, sendUsageAnalytics reads
 * all pending app-action and article-analytics rows into fields, builds one JSON body from them
 * and passes it to postAnalytics. A non-empty server response deletes the rows that were sent. A
 * 403 error makes RetryErrorListener log in again, and on success RetryCallback posts the same
 * body again.
 */
package com.tcs.perspectives.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.LocalCache;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.room.AppActionEntity;
import com.tcs.perspectives.room.ArticleAnalyticsEntity;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncService extends Service {
    /**
     * Set by each sendUsageAnalytics and read by postAnalytics when it builds a request, so these
     * fields always hold the latest read.
     */
    private List<AppActionEntity> pendingAppActions;
    private List<ArticleAnalyticsEntity> pendingAssetActions;
    private PerspectiveAppDatabase database;
    private Context context;
    private SharedPreferences prefs;
    private Timer timer;
    /**
     * Package-private so that RetryErrorListener and RetryCallback can call login and the network
     * check on it.
     */
    HelperUtils sessionHelper;
    static final String TAG = DataSyncService.class.getSimpleName();
    /**
     * Raised once per timer tick, whether or not a sync ran, and only used in the log.
     */
    public int syncCount = 0;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        sessionHelper = new HelperUtils(DataSyncService.this);
        context = DataSyncService.this;
        // These preferences supply the COOKIES value sent with each request.
        prefs = context.getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
        database = PerspectiveDatabaseProvider.getInstance(getApplicationContext()).getDatabase();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so that no tick posts work after the service is gone.
        stopPeriodicSync();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Each call cancels the previous Timer and creates a new one, which syncs at once.
        startPeriodicSync();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand and restarts the timer.
        return START_STICKY;
    }

    /**
     * Deletes one row per entity by rowId, so rows added after the read are kept for the next
     * sync.
     */
    private void deleteAssetActions(List<ArticleAnalyticsEntity> assetUsages) {
        for (int i = 0; i < assetUsages.size(); i++) {
            database.articleAnalyticsDao().deleteByRowId(assetUsages.get(i).getRowId());
        }
    }

    private void deleteAppActions(List<AppActionEntity> appActions) {
        for (int i = 0; i < appActions.size(); i++) {
            database.appActionDao().deleteByRowId(appActions.get(i).getRowId());
        }
    }

    void postAnalytics(final String body, final String urlSuffix) {
        Log.d(TAG, urlSuffix + " " + body);
        // Captures the fields as they are when this call is made; a retry through RetryCallback
        // calls this method again and captures the fields as they are at that later time.
        final List<AppActionEntity> sentAppActions = pendingAppActions;
        final List<ArticleAnalyticsEntity> sentAssetActions = pendingAssetActions;
        StringRequest jsonRequest = new StringRequest(Request.Method.POST,
                getString(R.string.base_url) + urlSuffix,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        // A null or empty response keeps the rows, so the next tick reads and
                        // sends them again.
                        if (!HelperUtils.isNullOrEmpty(response)) {
                            Log.d("Volley output", response);
                            // Deletes the lists that were read when this request was posted, even if
                            // another sync has read newer lists since.
                            deleteAppActions(sentAppActions);
                            deleteAssetActions(sentAssetActions);
                        }
                    }
                }, new RetryErrorListener(this, body, urlSuffix)) {
            /**
             * Returns the raw POST or PUT body to be sent.
             */
            @Override
            public byte[] getBody() {
                // Encoded as UTF-8 to match the charset named in the content type.
                return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            }

            /**
             * Returns content type for the POST or PUT body.
             */
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            /**
             * Returns a list of extra HTTP headers to go along with this request.
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String csrfToken = SessionState.getToken();
                // If no cookies are stored, the Cookie header value is null.
                String cookies = prefs.getString("COOKIES", null);
                params.put("Cookie", cookies);
                params.put("X-CSRF-TOKEN", csrfToken);
                return params;
            }
        };
        // Creates a new request queue on every post instead of reusing one.
        com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext()).add(jsonRequest);
    }

    public void sendUsageAnalytics() throws JSONException {
        pendingAppActions = database.appActionDao().getAll();
        pendingAssetActions = database.articleAnalyticsDao().getAll();
        JSONObject analyticsObject = new JSONObject();
        analyticsObject.put("uid", LocalCache.getUid());
        analyticsObject.put("assetAction", HelperUtils.assetUsagesToJson(pendingAssetActions));
        analyticsObject.put("appAction", HelperUtils.actionDetailsToJson(pendingAppActions));
        postAnalytics(analyticsObject.toString(), getResources().getString(R.string.sub_url_analytics_usage));
    }

    public void startPeriodicSync() {
        // Stopping first means at most one timer runs, even if onStartCommand is called many
        // times.
        stopPeriodicSync();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                // run the sync on the main thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (HelperUtils.isNetworkAvailable(context)) {
                            try {
                                sendUsageAnalytics();
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON Exception");
                            }
                        } else {
                            Log.i(TAG, "DATA_SYNC : Data is not sync. Internet is not available.");
                        }
                        Log.i(TAG, "DATA_SYNC =========  " + syncCount++);
                    }
                });
            }

        };
        int scheduleTime = 10; //minute
        // A delay of 0 syncs at once, then the period is 10 × 60 × 1000 = 600000 ms.
        timer.schedule(timerTask, 0, scheduleTime * 60 * 1000);
    }

    public void stopPeriodicSync() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
