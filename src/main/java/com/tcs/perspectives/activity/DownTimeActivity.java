/*
 * Shows the downtime screen and restarts the launch sequence when the app returns to it. onRestart
 * calls requestToken when a network is available, and a successful token response is stored in
 * SessionState before registerDevice posts device details to the launch URL. saveLaunchData writes
 * the returned user state to the PREFS_NAME preferences. navigateToNextScreen then opens
 * InFocusActivity if the disclaimer was accepted, and AcceptPoliciesActivity otherwise. A
 * NetworkChangeReceiver is registered in onResume and unregistered in onPause, keeping the two
 * calls paired.
 */
package com.tcs.perspectives.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.DeviceInfo;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.network.NetworkChangeReceiver;

import java.net.HttpURLConnection;
import java.util.EmptyStackException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DownTimeActivity.
 */
public class DownTimeActivity extends AppCompatActivity {
    /**
     * The disclaimer status.
     */
    String disclaimerStatus;
    /**
     * The prefs.
     */
    private SharedPreferences prefs;
    /**
     * The cookies.
     */
    private String cookies;
    /**
     * The network receiver.
     */
    NetworkChangeReceiver networkReceiver;
    /**
     * The network filter.
     */
    IntentFilter networkFilter;
    /**
     * The connection helper.
     */
    private HelperUtils connectionHelper;

    /**
     * On back pressed.
     */
    @Override
    public void onBackPressed() {
        // finishAffinity also closes the activities below this one in the task, so Back leaves the
        // app instead of returning to the screen that opened the downtime notice.
        super.onBackPressed();
        finishAffinity();
    }

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_down_time);


        // The receiver and its connectivity-change filter are built once here and reused by every
        // onResume and onPause pair.
        networkReceiver = new NetworkChangeReceiver();
        networkFilter = new IntentFilter();
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // Get the SharedPreferences.
        prefs = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);

        connectionHelper = new HelperUtils(this);
    }

    /**
     * Request token.
     */
    private void requestToken() {


        // Fetching the token is the first step of the launch chain. An empty or failed response
        // ends the chain with only a log line.
        PrcpClient prcpClient = new PrcpClient(DownTimeActivity.this);

        prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The response carries the session token, so only its arrival is logged
                Log.d("VOLLEY", "token response received");
                if (!HelperUtils.isNullOrEmpty(response)) {
                    handleTokenResponse(response);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("NoInternetActivity", "Volley Error");
            }
        });

    }

    /**
     * Register device.
     */
    private void registerDevice() {


        // regId is null when no notification token has been stored. JSONObject.put with a null
        // value removes the key, so notification_token is then left out of the request.
        String regId = prefs.getString("regId", null);
        String versionName = "";
        String model_device = DeviceInfo.getModel();

        // ANDROID_ID is also saved as DEVICE_ID once the launch call succeeds.
        String device_id = Settings.Secure.getString(DownTimeActivity.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // If the package lookup fails, the version stays "" and the request is still sent.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("NoInternetActivity", "Class or Package Not Found Exception");
        }
        String reqString;
        try {
            JSONObject jsonReq = new JSONObject();
            jsonReq.put("device_id", device_id);
            jsonReq.put("is_android", "Y");
            jsonReq.put("notification_token", regId);
            jsonReq.put("ver", versionName);
            jsonReq.put("device_OS", "Android");
            jsonReq.put("device_type", model_device);
            jsonReq.put("app_type", "AndroidApp");

            Log.e("notification_token", regId != null ? "present" : "null");
            reqString = jsonReq.toString();


            PrcpClient prcpClient = new PrcpClient(DownTimeActivity.this);


            prcpClient.sendRequest(
                    reqString,
                    getResources().getString(R.string.sub_url_LAUNCH),
                    false,
                    new PrcpClient.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d("Launch API", response);

                            saveLaunchData(response, device_id);
                        }

                        @Override
                        public void onError(VolleyError error) {

                            // A 403 is only logged. With no HTTP response at all, a user who
                            // already has a stored UID moves on using the state saved by an
                            // earlier launch. disclaimerStatus stays null in that case unless an
                            // earlier response in this activity set it, so navigateToNextScreen
                            // picks AcceptPoliciesActivity.
                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                    Log.e("NoInternetActivity", " HTTP 403 Forbidden");
                                }
                            } else {
                                if (prefs.getInt("UID", 0) != 0) {
                                    navigateToNextScreen();
                                }
                            }
                        }
                    }
            );


        } catch (JSONException e) {
            Log.e("SplashScreen", "inside total exceptionJSON Exception");
        }
    }

    /**
     * A null response does nothing. An exceptionCode of "-11" returns without navigating, which
     * keeps the user on this screen.
     */
    private void saveLaunchData(String response, String device_id) {
        if (null != response) {
            JSONObject jObj;
            try {
                jObj = new JSONObject(response);
                if (!jObj.has("success")) {
                    if (jObj.has("exceptionCode")) {
                        String err = jObj.getString("exceptionCode");
                        if (err.equalsIgnoreCase("-11")) {
                            return;
                        }
                    }
                }
                // "success" is required here: if it is absent, getString throws, the catch logs it
                // and no navigation happens. Any value other than "true" skips saving but still
                // navigates.
                String regSuccess = new JSONObject(response).getString("success");

                if (regSuccess.equalsIgnoreCase("true")) {
                    JSONArray npsArray = new JSONArray();
                    JSONObject data = new JSONObject(response).getJSONObject("data");

                    // Optional keys fall back to defaults: no categoriesForFeedback stores "[]",
                    // no preferences_set stores "" and no feedbackExists stores true. The other
                    // keys are required, and a missing one aborts through the JSONException catch
                    // before anything is written.
                    if (data.has("categoriesForFeedback")) {
                        npsArray = data.getJSONArray("categoriesForFeedback");
                    }
                    int uid = data.getInt("uid");
                    String notificationStatus = data.getString("n_enabled");
                    disclaimerStatus = data.getString("d_accepted");
                    String policyStatus = data.getString("pp_accepted");
                    String contentPreference = data.getString("c_accepted");
                    int notificationCount = data.getInt("n_count");
                    String preferenceSet = "";
                    if (data.has("preferences_set")) {
                        preferenceSet = data.getString("preferences_set");
                    }
                    //By default user should be able to submit feedback
                    boolean feedbackExists = true;
                    if (data.has("feedbackExists")) {
                        feedbackExists = data.getBoolean("feedbackExists");
                    }

                    // Get the SharedPreferences.
                    SharedPreferences.Editor prefer = getSharedPreferences("PREFS_NAME", MODE_PRIVATE).edit();

                    prefer.putInt("UID", uid);
                    prefer.putString("DEVICE_ID", device_id);
                    prefer.putString("NOTIFICATION_STATUS", notificationStatus);
                    // disclaimerStatus is also kept in the field because navigateToNextScreen
                    // reads it to choose the next screen.
                    prefer.putString("DISCLAIMER", disclaimerStatus);
                    prefer.putString("POLICY", policyStatus);
                    prefer.putString("CONTENT", contentPreference);
                    prefer.putInt("NOTIFICATION_COUNT", notificationCount);
                    prefer.putString("PREFERENCE_SET", preferenceSet);
                    prefer.putString("NPS_CATEGORY", npsArray.toString());
                    prefer.putBoolean("FEEDBACK_EXISTS", feedbackExists);

                    // apply() queues an asynchronous write and commit() writes synchronously, so
                    // after both calls the values are stored before navigation starts.
                    prefer.apply();
                    prefer.commit();


                }
                navigateToNextScreen();
            } catch (JSONException e) {
                Log.e("NoInternetActivity", "JSON Exception");
            }
        }
    }

    /**
     * Handle token response.
     *
     * @param response the response
     */
    private void handleTokenResponse(String response) {
        // Only a "success" of "true" stores the "tok" value and continues. A missing key returns
        // quietly, and any other value does nothing.
        JSONObject jObj;

        try {
            jObj = new JSONObject(response);
            if (!jObj.has("success")) {
                return;
            }
            String successString = jObj.getString("success");
            if (successString.equalsIgnoreCase("true")) {
                SessionState.setToken(jObj.getString("tok"));

                // The network is checked again before registration. Without it the user is sent to
                // NoInternetActivity and this screen closes.
                if (connectionHelper.isNetworkAvailable()) {
                    registerDevice();
                } else {
                    startActivity(new Intent(this, NoInternetActivity.class));
                    finish();
                }
            }
        } catch (JSONException e) {
            Log.e("NoInternetActivity", "JSON Exception");
        }
    }

    /**
     * Navigate to next screen.
     */
    private void navigateToNextScreen() {
        // Waiting Time.
        Thread timer = new Thread() {

            @SuppressWarnings("static-access")
            @Override
            public void run() {
                // Runs on a background thread and waits one second on the thread object's own
                // monitor before navigating from the finally block. finally runs after the first
                // pass whether the wait ends normally or is interrupted, so navigation and
                // finish() happen once and the loop always ends after one iteration.
                synchronized (this) {
                    boolean TIME_OUT = true;
                    while (TIME_OUT) {
                        try {
                            wait(1000);
                            TIME_OUT = false;
                        } catch (EmptyStackException ex) {
                            Log.e("NoInternetActivity", "Empty Stack Exception");
                        } catch (InterruptedException e) {
                            Log.e("NoInternetActivity", "Interrupted exception");
                            Thread.currentThread().interrupt();
                        } finally {
                            // Navigate only once, whatever the outcome of the wait
                            TIME_OUT = false;
                            // "Y" in any case opens InFocusActivity, while null, "N" or any other
                            // value opens AcceptPoliciesActivity. FLAG_ACTIVITY_CLEAR_TOP removes
                            // activities above an existing instance of the target.
                            if ("Y".equalsIgnoreCase(disclaimerStatus)) {
                                Intent intent = new Intent(DownTimeActivity.this,
                                        InFocusActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(DownTimeActivity.this,
                                        AcceptPoliciesActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }
            }
        };
        // Returns at once, so the calling thread is not held up by the one-second wait.
        timer.start();
    }

    /**
     * On pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(networkReceiver);
    }

    /**
     * On restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The token-and-launch chain is started only here, when the activity comes back to the
        // foreground after being stopped.
        if (connectionHelper.isNetworkAvailable()) {
            requestToken();
        }
    }

    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Register BroadcastReceiver
        //to track network connection changes.
        registerReceiver(networkReceiver, networkFilter);
    }

    /**
     * The connected receiver.
     */
    final BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads the "message" extra and acts only on "CONNECTED" in any case. It unregisters
            // this receiver first so the next screen is started once.
            String strConnected = intent.getExtras().getString("message");
            if (strConnected != null) {
                if (strConnected.equalsIgnoreCase("CONNECTED")) {

                    unregisterReceiver(connectedReceiver);
                    Intent intentNext = null;
                    // AcceptPoliciesActivity is chosen when DISCLAIMER is "N" or FRESH_INSTALLED
                    // is "true". FRESH_INSTALLED defaults to "true", so a device that never stored
                    // it also goes there. A missing DISCLAIMER ("") with FRESH_INSTALLED "false"
                    // opens InFocusActivity.
                    if (prefs.getString("DISCLAIMER", "")
                            .equalsIgnoreCase("N") || prefs
                            .getString("FRESH_INSTALLED", "true")
                            .equalsIgnoreCase("true")) {
                        intentNext = new Intent(getApplicationContext(),
                                AcceptPoliciesActivity.class);

                    } else {

                        intentNext = new Intent(getApplicationContext(),
                                InFocusActivity.class);
                    }
                    // The next screen is started from the application context, and this activity
                    // is not finished here.
                    getApplicationContext().startActivity(intentNext);
                }
            }

        }
    };
}
