/*
 * Offers a retry button that resends the app's launch request through PrcpClient, built from the
 * device's Android ID, the stored notification token, the device model and the app version. A
 * successful reply writes the user's id, flags and counts into the PREFS_NAME preferences, then
 * after a one-second wait on a background thread opens InFocusActivity or AcceptPoliciesActivity
 * depending on the disclaimer flag. A reply with no "success" key but exceptionCode "-11" opens
 * DownTimeActivity instead. A 403 fetches a CSRF token and resends the launch once per tap, and an
 * error with no response opens a notice dialog, at most one at a time. The button is made
 * unclickable while a request is out and made clickable again in both callbacks.
 */
package com.tcs.perspectives.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.DeviceInfo;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;

import java.net.HttpURLConnection;
import java.util.EmptyStackException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetryActivity extends AppCompatActivity {
    private Button retryButton;
    private HelperUtils connectionUtils;
    private int retryCount = 0;
    /**
     * True from the moment showNullResponseDialog builds its dialog until its Ok button is
     * pressed; while true, further reply-less errors open no second dialog.
     */
    boolean dialogShowing = false;
    /**
     * Read by navigateToNextScreen to choose the next screen; it stays null (policy screen) unless
     * a successful launch response set it.
     */
    String disclaimerAccepted;
    private String cookies;
    /** Set once a 403 has fetched a fresh token, so that a 403 after it waits for the next tap. */
    private boolean tokenRefreshed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait_only boolean resource decides whether the orientation is locked to
        // portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_retry);
        retryButton =  findViewById(R.id.btn_retry);
        connectionUtils = new HelperUtils(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set in onStart rather than onCreate, so each return to the foreground installs a fresh
        // listener over the old one.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeat taps while a launch request is out; the onError and onSuccess
                // callbacks in callLaunchApi make the button usable again.
                retryButton.setClickable(false);
                retryButton.setFocusable(false);
                // Clearing the guard here lets a 403 during this tap trigger exactly one token
                // refresh.
                tokenRefreshed = false;
                callLaunchApi();
            }
        });

    }

    /**
     * Runs after a CSRF token fetch succeeds; a null or empty token reply ends the retry, and with
     * no network the call does nothing. tokenRefreshed stays true, so a 403 on this resend goes no
     * further.
     */
    private void retryOnError(String response) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (connectionUtils.isNetworkAvailable()) {
                callLaunchApi();
            } else {
                noOp();
            }
        }
    }

    private void noOp() {
        //No operation method
    }


    /**
     * A status of 403 fetches a CSRF token and then resends the launch call, once per tap; any
     * other status is ignored. An error with no response (error.networkResponse is null) shows the dialog instead, but only if
     * one is not already open.
     */
    private void handleLaunchVolleyResponse(VolleyError error) {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN && !tokenRefreshed) {
                // Set before the asynchronous fetch rather than in its callback, so the resent
                // launch already sees it.
                tokenRefreshed = true;
                PrcpClient prcpClient = new PrcpClient(this);
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        // A failed token fetch only logs; the launch onError has already made the
                        // button clickable, so the user can tap again.
                        Log.e("RetryActivity", "Volley Error");
                    }

                    @Override
                    public void onSuccess(String result) {
                        retryOnError(result);
                    }
                });

            }
        } else {
            if (!dialogShowing) {
                showNullResponseDialog();
            }
        }
    }


    /**
     * Builds the JSON launch body and sends it to the LAUNCH sub-URL; replies go to
     * handleLaunchResponse and errors to handleLaunchVolleyResponse. With no stored regId,
     * org.json's put with a null value leaves notification_token out of the body.
     */
    private void callLaunchApi() {
        SharedPreferences preferences = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
        String regId = preferences.getString("regId", null);
        JSONObject jsonObject;
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final String ver;
        // If the package lookup fails, the "ver" sent below is whatever version SessionState held
        // from before, since it is read back from SessionState rather than from this lookup.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pInfo.versionName;
            SessionState.getInstance().setVersion(ver);
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("RetryActivity", "File not found exception");
        }

        try {
            jsonObject = new JSONObject();
            jsonObject.put("device_id", deviceId);
            jsonObject.put("is_android", "Y");
            jsonObject.put("notification_token", regId);
            jsonObject.put("device_OS", "Android");
            jsonObject.put("device_type", DeviceInfo.getModel());
            jsonObject.put("app_type", "AndroidApp");
            jsonObject.put("ver", SessionState.getInstance().getVersion());


            String jsonObjectString = jsonObject.toString();
            // Handed to the callback so the DEVICE_ID written to preferences is the same ID that
            // was sent.
            final String finalDeviceId = deviceId;
            PrcpClient prcpClient = new PrcpClient(this);
            prcpClient.sendRequest(jsonObjectString, getResources().getString(R.string.sub_url_LAUNCH), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    // The error is handled first and the button enabled afterwards, whether or not
                    // a token refresh has started.
                    handleLaunchVolleyResponse(error);
                    retryButton.setClickable(true);
                    retryButton.setFocusable(true);
                }

                @Override
                public void onSuccess(String result) {
                    retryButton.setClickable(true);
                    retryButton.setFocusable(true);
                    retryCount++;

                    Log.e("VOLLEY", result);
                    handleLaunchResponse(result, finalDeviceId);
                }
            });

        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * A null result does nothing, leaving the user on this screen with the button usable.
     */
    private void handleLaunchResponse(String result, String finalDeviceId) {
        if (result != null) {

            {
                try {
                    SharedPreferences.Editor prefs;
                    JSONObject jsonObject = new JSONObject(result);

                    // A reply with exceptionCode "-11" (any case) and no "success" key opens the
                    // downtime screen and finishes this one.
                    if (!jsonObject.has("success")) {
                        if (jsonObject.has("exceptionCode")) {
                            if (jsonObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                                startActivity(new Intent(RetryActivity.this, DownTimeActivity.class));
                                finish();
                            }
                        }
                    }

                    // A reply lacking "success" throws JSONException here, so the catch only logs
                    // and no navigation follows.
                    String success = new JSONObject(result).getString("success");

                    if (success.equalsIgnoreCase("true")) {
                        JSONObject userDetails = new JSONObject(result).getJSONObject("data");
                        int userId;
                        // Defaults to an empty array, so NPS_CATEGORY is stored as "[]" when the
                        // reply has no categoriesForFeedback.
                        JSONArray npsCategory = new JSONArray();
                        if ((userDetails).has("categoriesForFeedback")) {
                            npsCategory = userDetails.getJSONArray("categoriesForFeedback");
                        }
                        String notificationStatus;
                        int notificationCount;
                        String contentAccepted;
                        String policiesAccepted;
                        // Each of these keys is required; a missing one throws, and since the
                        // editor below is not reached, nothing is stored and no screen opens.
                        userId = userDetails.getInt("uid");
                        notificationStatus = userDetails.getString("n_enabled");
                        disclaimerAccepted = userDetails.getString("d_accepted");
                        policiesAccepted = userDetails.getString("pp_accepted");
                        contentAccepted = userDetails.getString("c_accepted");
                        notificationCount = userDetails.getInt("n_count");

                        // Defaults to true when the reply has no feedbackExists key.
                        boolean feedbackExists = true;
                        if ((userDetails).has("feedbackExists")) {
                            feedbackExists = userDetails.getBoolean("feedbackExists");
                        }
                        prefs = getSharedPreferences("PREFS_NAME", MODE_PRIVATE).edit();
                        prefs.putInt("UID", userId);
                        prefs.putString("DEVICE_ID", finalDeviceId);
                        prefs.putString("NOTIFICATION_STATUS", notificationStatus);
                        prefs.putString("DISCLAIMER", disclaimerAccepted);
                        prefs.putString("POLICY", policiesAccepted);
                        prefs.putString("CONTENT", contentAccepted);
                        prefs.putInt("NOTIFICATION_COUNT", notificationCount);
                        prefs.putString("NPS_CATEGORY", npsCategory.toString());
                        prefs.putBoolean("FEEDBACK_EXISTS", feedbackExists);
                        prefs.apply();
                        prefs.commit();

                    }
                    // Runs for any "success" value, not only "true"; a disclaimerAccepted still
                    // null then leads to the policy screen.
                    navigateToNextScreen();
                } catch (JSONException e) {
                    Log.e("Exception", "JSON Exception");
                }

            }

        }
    }

    /**
     * The one-second wait runs off the main thread; the finally block starts the next screen and
     * finishes this activity even when the wait ends by an exception.
     */
    private void navigateToNextScreen() {
        Thread timerThread = new Thread() {
            public void run() {
                // wait needs the monitor of the object it is called on; here this is the Thread
                // subclass, so the lock is that thread's own, not the activity's.
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (EmptyStackException e) {
                        Log.e("RetryActivity","Empty Stack Exception");
                    } catch (InterruptedException e) {
                        Log.e("RetryActivity","Interupted Exception");
                        Thread.currentThread().interrupt();
                    }
                    catch (Exception e) {
                        Log.e("RetryActivity","Exception occured");
                    } finally {
                        // Only "Y" in either letter case opens InFocusActivity; "N", null or any
                        // other value opens AcceptPoliciesActivity.
                        if ("Y".equalsIgnoreCase(disclaimerAccepted)) {
                            startActivity(new Intent(RetryActivity.this, InFocusActivity.class));
                        } else {
                            startActivity(new Intent(RetryActivity.this, AcceptPoliciesActivity.class));

                        }
                        finish();
                    }
                }
            }
        };
        timerThread.start();
    }


    /**
     * The dialog text comes from the NullResponseFromServer string; setting dialogShowing first
     * keeps handleLaunchVolleyResponse from opening a second one.
     */
    private void showNullResponseDialog() {
        dialogShowing = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Viewpoint Reader");
        alertDialog.setMessage(getResources().getText(R.string.NullResponseFromServer));
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RetryActivity.this);

                TextView txt = new TextView(RetryActivity.this);
                txt.setText("Central");
                txt.setGravity(Gravity.CENTER_HORIZONTAL);
                alertDialog.setView(txt);
                // Clearing the flag on Ok lets the next reply-less error show the dialog again.
                dialogShowing = false;
            }
        });
        alertDialog.show();
    }
}
