/*
 * Decides where the app goes on launch. onCreate seeds default NPS screens when that Room table is
 * empty and starts an FCM token fetch if no "regId" is stored. checkDeviceState then refuses
 * rooted devices, goes offline to InFocusActivity when cached data exists, or starts the online
 * path. That path chains checkServerStatus (a CSRF token), handleTokenResponse, callLaunchApi and
 * handleLaunchResponse, which saves the user's fields to the "PREFS_NAME" preferences before
 * navigateNext routes on. Failures show the retry panel, whose button reruns the token step with a
 * progress dialog. The disclaimerAccepted field is written only by handleLaunchResponse and read
 * by navigateNext.
 */
package com.tcs.perspectives.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.scottyab.rootbeer.RootBeer;
import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.DeviceInfo;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.LocalCache;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.net.HttpURLConnection;
import java.util.EmptyStackException;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Value of "d_accepted" from a successful launch response. It is null until then, which makes
     * navigateNext open RetryActivity.
     */
    private String disclaimerAccepted;
    private SharedPreferences prefs;
    private HelperUtils networkHelper;
    private PerspectiveAppDatabase database;
    /**
     * Last token from FirebaseMessaging; callLaunchApi sends the stored copy under "regId", not
     * this field.
     */
    private String fcmToken = "";
    private Button retryButton;
    private Context context;
    private RelativeLayout splashView;
    private RelativeLayout errorLayout;

    /**
     * The executor only starts getToken. The completion listener, added without an executor, is
     * called on the main thread by the Tasks API, so onFcmTokenResult runs there.
     */
    private void fetchFcmTokenAsync() {
        Executors.newSingleThreadExecutor().execute(this::fetchFcmToken);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.core.app.AppLaunchChecker.onActivityCreate(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API level 26 exactly, no orientation is requested; on all other levels the
        // portrait_only resource decides.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        } else if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_splash);
        database = PerspectiveDatabaseProvider.getInstance(getApplicationContext()).getDatabase();
        this.errorLayout = (findViewById(R.id.lyt_something_went_wromg));
        retryButton = findViewById(R.id.something_btn_retry);
        this.splashView = (findViewById(R.id.splash_view));
        context = this;

        networkHelper = new HelperUtils(this);
        prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        // Defaults are inserted only into an empty table, so later launches keep what is stored.
        if (database.npsDataDao().getRowCount() == 0) {
            database.npsDataDao().insertDefaultScreens();
        }
        // The token fetch needs the network; offline, a missing "regId" is fetched on a later
        // online launch.
        if (networkHelper.isNetworkAvailable()) {
            registerDeviceForPush();
        }
        checkDeviceState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A failed task is only logged and nothing is saved, so registerDeviceForPush tries again on
     * the next online launch. On success the token is stored under "regId" in the same preferences
     * file that callLaunchApi reads.
     */
    private void onFcmTokenResult(Task task) {
        if (!task.isSuccessful()) {
            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
            return;
        }
        this.fcmToken = null;
        this.fcmToken = (String) task.getResult();
        Objects.requireNonNull(this.fcmToken);
        saveRegId(this.fcmToken);
    }

    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(this::onFcmTokenResult);
    }

    private void saveRegId(String regId) {
        SharedPreferences settings = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("regId", regId);
        editor.apply();
    }

    /**
     * Swaps the splash view for the error layout. Each call sets a new click listener that
     * replaces the old one, so repeated failures leave a single handler. Retry goes through
     * checkServerWithProgress when online and to NoInternetActivity otherwise.
     */
    private void showRetry() {
        this.splashView.setVisibility(View.GONE);
        this.errorLayout.setVisibility(View.VISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (networkHelper.isNetworkAvailable()) {
                    checkServerWithProgress();
                } else {
                    Intent noInternetIntent = new Intent(SplashActivity.this, NoInternetActivity.class);
                    startActivity(noInternetIntent);
                    finish();
                }
            }
        });
    }

    private void registerDeviceForPush() {
        Log.d(TAG, "registerDeviceToFCM: executing registration task...");
        // A stored "regId" means a token was saved before, so this method starts no new fetch once
        // one exists.
        String regId = prefs.getString("regId", null);
        if (regId == null) {
            fetchFcmTokenAsync();
        }

    }

    private void checkDeviceState() {

        // Rooted devices get a dialog that closes the activity; the network and cache checks run
        // only on other devices.
        RootBeer rootBeer = new RootBeer(context);
        if (!rootBeer.isRooted()) {
            if (networkHelper.isNetworkAvailable()) {
                checkServerStatus();
            } else if (!networkHelper.isNetworkAvailable() && LocalCache.getUid() > 0 && LocalCache.getMenuCacheData() != null && LocalCache.getInFocusCacheData() != null) {
                // An offline launch is allowed only when LocalCache has a positive uid and both
                // the menu and InFocus caches are present; otherwise NoInternetActivity replaces
                // this screen.
                startInFocusDelayed();
            } else {
                Intent noInternetIntent = new Intent(SplashActivity.this, NoInternetActivity.class);
                startActivity(noInternetIntent);
                finish();
            }
        } else {

            showBlockingDialog(getString(R.string.app_name), getString(R.string.msg_cant_run_on_rooted_device), getString(R.string.txt_ok));

        }
    }

    /**
     * Retry version of checkServerStatus: the same CSRF token request, with a "Loading..." dialog
     * that outside touches can't close. Both callbacks dismiss the dialog before handling the
     * result, so showRetry never appears under an open dialog.
     */
    private void checkServerWithProgress() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        PrcpClient prcpClient = new PrcpClient(this);
        prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "Token response received");
                progressDialog.dismiss();
                // A null or empty body counts as failure and shows the retry panel without
                // parsing.
                if (!HelperUtils.isNullOrEmpty(result)) {
                    handleTokenResponse(result);
                } else {
                    showRetry();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "Volley Error");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showRetry();
            }
        });


    }

    /**
     * First-launch token request with no dialog. A non-empty reply goes to handleTokenResponse and
     * anything else to showRetry.
     */
    private void checkServerStatus() {

        PrcpClient prcpClient = new PrcpClient(this);
        prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "Token response received");
                if (!HelperUtils.isNullOrEmpty(result)) {
                    handleTokenResponse(result);
                } else {
                    showRetry();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "Volley Error");
                showRetry();
            }
        });

    }

    /**
     * Not cancelable, so back presses and outside touches leave it open. The only way out is the
     * button, which finishes the activity.
     */
    private void showBlockingDialog(String title, String message, String buttonText) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Routes on after launch from a new thread. The thread waits up to one second on its own
     * monitor, which nothing notifies, so the wait works as a delay, and the finally block routes
     * even if it is interrupted. A null disclaimerAccepted opens RetryActivity. "N" in any case,
     * or "FRESH_INSTALLED" missing or "true", opens AcceptPoliciesActivity. Otherwise
     * InFocusActivity opens as a soft launch. Example: d_accepted "Y" with FRESH_INSTALLED "false"
     * reaches InFocusActivity. This activity finishes in every case.
     */
    private void navigateNext() {

        new Thread() {

            public void run() {
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (EmptyStackException | InterruptedException error) {
                        Log.e(TAG, "Empty Stack or Interruption Error");
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        Log.e(TAG, "JSON Exception");
                    } finally {
                        if (disclaimerAccepted == null) {
                            Intent intent = new Intent(SplashActivity.this, RetryActivity.class);
                            startActivity(intent);
                        } else if (disclaimerAccepted.equalsIgnoreCase("N") || prefs.getString("FRESH_INSTALLED", "true").equalsIgnoreCase("true")) {
                            Intent intent = new Intent(context, AcceptPoliciesActivity.class);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, InFocusActivity.class);
                            intent.putExtra("isSoftLaunch", true);
                            context.startActivity(intent);
                        }
                        finish();
                    }
                }
            }
        }.start();
    }

    private void handleTokenResponse(String response) {
        try {
            JSONObject tokenReply = new JSONObject(response);
            // A body without "success" is checked for downtime code "-11". Even after leaving for
            // DownTimeActivity, the getString("success") below still runs and throws a
            // JSONException, caught below.
            if (tokenReply.has("success")) {
            } else {
                if (tokenReply.has("exceptionCode")) {
                    if (tokenReply.getString("exceptionCode").equalsIgnoreCase("-11")) {
                        Intent intent = new Intent(this, DownTimeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            // A "success" of "true" in any case stores "tok" in SessionState and hides the error
            // layout before the launch call; any other value shows retry. A missing "tok" throws
            // and also ends in showRetry.
            if (tokenReply.getString("success").equalsIgnoreCase("true")) {
                SessionState.setToken(tokenReply.getString("tok"));
                this.errorLayout.setVisibility(View.GONE);
                if (networkHelper.isNetworkAvailable()) {
                    callLaunchApi();
                } else {
                    Intent intent = new Intent(this, NoInternetActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                showRetry();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
            showRetry();
        }
    }

    private void callLaunchApi() {
        String regId = prefs.getString("regId", null);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        PackageInfo packageInfo;
        try {
            // If the package lookup fails, the version sent below is whatever SessionState already
            // held.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SessionState.getInstance().setVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "File not Found Error");
        }
        try {
            JSONObject launchRequest = new JSONObject();
            launchRequest.put("device_id", androidId);
            launchRequest.put("is_android", "Y");
            // regId is null when the FCM fetch has not finished or has failed. org.json removes a
            // key put with a null value, so the body then has no "notification_token" field.
            launchRequest.put("notification_token", regId);
            launchRequest.put("ver", SessionState.getInstance().getVersion());
            launchRequest.put("device_OS", "Android");
            launchRequest.put("device_type", DeviceInfo.getModel());
            launchRequest.put("app_type", "AndroidApp");

            // Only whether the token exists is logged, not its value.
            Log.i(TAG, "notification_token: " + (regId != null ? "set" : "null"));
            String body = launchRequest.toString();

            PrcpClient prcpClient = new PrcpClient(this);
            // On success the raw reply and the ANDROID_ID go to handleLaunchResponse, which stores
            // the ID as "DEVICE_ID".
            prcpClient.sendRequest(body, getResources().getString(R.string.sub_url_LAUNCH), false, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d(TAG, "Launch API: " + result);
                    handleLaunchResponse(result, androidId);

                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "Volley Error");
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        // A 403 sends the user to retry. Other status codes show the retry
                        // panel.
                        if (networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            Intent intent = new Intent(SplashActivity.this, RetryActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            showRetry();
                        }
                    } else if (prefs.getInt("UID", 0) != 0) {
                        // With no HTTP response at all, a user with a stored "UID" still moves on.
                        // disclaimerAccepted is set only in handleLaunchResponse, so navigateNext
                        // then opens RetryActivity unless an earlier response set it. Without a
                        // stored UID, the retry panel shows.
                        navigateNext();
                    } else {
                        showRetry();
                    }
                }
            });

        } catch (JSONException e) {
            // A failure to build the body is only logged; no request is sent and the splash stays
            // as it is.
            Log.e(TAG, "inside total exceptionJSON Exception");
        }
    }

    /**
     * Offline launch. After the same one-second wait used by navigateNext, it records a "launch"
     * action, opens InFocusActivity as a soft launch and finishes. The finally block makes this
     * happen even if the wait is interrupted.
     */
    private void startInFocusDelayed() {
        new Thread() {
            public void run() {
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (EmptyStackException | InterruptedException error) {
                        Log.e(TAG, "Empty Stack or interruption error");
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        Log.e(TAG, "JSON Exception");
                    } finally {
                        HelperUtils.recordAction(SplashActivity.this, "launch");
                        Intent i = new Intent(context, InFocusActivity.class);
                        i.putExtra("isSoftLaunch", true);
                        context.startActivity(i);
                        finish();
                    }
                }
            }
        }.start();
    }

    /**
     * A null reply changes nothing and leaves the splash on screen. Otherwise, as in
     * handleTokenResponse, a reply without "success" is checked for downtime code "-11", and the
     * later getString("success") then throws into the catch.
     */
    private void handleLaunchResponse(String response, String deviceId) {
        if (response != null) {
            try {
                JSONObject launchObj = new JSONObject(response);
                if (launchObj.has("success")) {
                } else {
                    if (launchObj.has("exceptionCode")) {
                        if (launchObj.getString("exceptionCode").equalsIgnoreCase("-11")) {
                            Intent intent = new Intent(this, DownTimeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                // Only a "true" success saves data. The six fields read with getInt or getString
                // are required: if any is missing, the JSONException skips the save and shows
                // retry. "categoriesForFeedback" defaults to an empty array, stored as "[]", and
                // "feedbackExists" defaults to true.
                if (new JSONObject(response).getString("success").equalsIgnoreCase("true")) {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    JSONArray npsArray = new JSONArray();
                    if (data.has("categoriesForFeedback")) {
                        npsArray = data.getJSONArray("categoriesForFeedback");
                    }
                    int uid = data.getInt("uid");
                    String notificationEnabled = data.getString("n_enabled");
                    disclaimerAccepted = data.getString("d_accepted");
                    String policyAccepted = data.getString("pp_accepted");
                    String contentAccepted = data.getString("c_accepted");
                    int notificationCount = data.getInt("n_count");
                    boolean isFeedbackExists = true;
                    if (data.has("feedbackExists")) {
                        isFeedbackExists = data.getBoolean("feedbackExists");
                    }

                    SharedPreferences settings = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("UID", uid);
                    editor.putString("DEVICE_ID", deviceId);
                    editor.putString("NOTIFICATION_STATUS", notificationEnabled);
                    editor.putString("DISCLAIMER", disclaimerAccepted);
                    editor.putString("POLICY", policyAccepted);
                    editor.putString("CONTENT", contentAccepted);
                    editor.putInt("NOTIFICATION_COUNT", notificationCount);
                    editor.putString("NPS_CATEGORY", npsArray.toString());
                    editor.putBoolean("FEEDBACK_EXISTS", isFeedbackExists);
                    editor.apply();
                    editor.commit();
                    HelperUtils.recordAction(this, "launch");
                }
                // Also runs when "success" is present but not "true"; disclaimerAccepted then
                // stays null and navigateNext opens RetryActivity.
                navigateNext();
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");
                showRetry();
            }
        }
    }

}
