/*
 * Holds shared helpers for the app: date text, empty-string checks, JSON export of stored actions
 * and article visits, preference counters, connectivity and orientation checks, snackbar and
 * spinner display, and a login call. The login path has several steps. loginWithActivity or login
 * encodes credentials into authHeader and queues a Volley GET. Its parseNetworkResponse fills
 * cookies before the listener runs. The response handler then stores the token in SessionState,
 * writes cookies to the "PREFS_NAME" preferences and reports through ResultCallback. The static
 * helpers share no state; the instance ones use the constructor's context.
 */
package com.tcs.perspectives.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.snackbar.Snackbar;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.author.InFocusFragment;
import com.tcs.perspectives.room.AppActionEntity;
import com.tcs.perspectives.room.ArticleAnalyticsEntity;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperUtils {
    private static final String TAG = "HelperUtils";
    private final Context context;
    /**
     * Base64 "user:password" text, written by the login methods before the request is queued and
     * read by getHeaders when Volley sends it.
     */
    private String authHeader = "";
    /**
     * Session cookies captured from the last login response as "<JSESSIONID header>,<ROUTEID
     * header>". The response handlers persist them under "COOKIES", so any login on one instance
     * overwrites the value from an earlier one.
     */
    private String cookies = "";


    public HelperUtils(Context context) {
        this.context = context;
    }

    /**
     * Reformats a "yyyy-MM-dd hh:mm:ss" string as an abbreviated month, a dot and a two-digit
     * year. Text that fails to parse gives "", and a null argument is not caught here.
     */
    public static String formatMonthYear(String date) {
        String newDate;
        try {
            DateFormat sdfReq = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
            // The output formatter gets no Locale, so the month abbreviation follows the device's
            // default locale while parsing is fixed to English.
            newDate = new SimpleDateFormat("MMM.yy").format(sdfReq.parse(date));
        } catch (ParseException exception) {
            Log.e(TAG, "Date parsing exception");
            newDate = "";
        }
        return newDate;
    }

    /**
     * Treats null, "" and the literal text "null" as empty. The last case covers a JSON null that
     * has been turned into a string.
     */
    public static boolean isNullOrEmpty(String string) {
        boolean isEmpty = string == null || string.isEmpty();
        if (!"null".equals(string)) {
            return isEmpty;
        } else {
            return true;
        }
    }

    /**
     * Builds one {"action", "startTime"} object per stored action, in list order. A null or empty
     * list yields an empty array, not null.
     */
    public static JSONArray actionDetailsToJson(List<AppActionEntity> entities) {
        JSONArray actionDetails = new JSONArray();
        if (entities != null && !entities.isEmpty()) {
            for (int i = 0; i < entities.size(); i++) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("action", entities.get(i).getAppActionName());
                    obj.put("startTime", entities.get(i).getTimeStamp());
                    actionDetails.put(obj);
                } catch (JSONException e) {
                    Log.e("Error", "JSON Exception");
                }
            }
        }
        return actionDetails;
    }

    /**
     * Same shape as actionDetailsToJson, with assetId, startTime and duration taken from each
     * article-visit entity.
     */
    public static JSONArray assetUsagesToJson(List<ArticleAnalyticsEntity> entities) {
        JSONArray assetUsages = new JSONArray();
        if (entities != null && !entities.isEmpty()) {
            for (int i = 0; i < entities.size(); i++) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("assetId", entities.get(i).getArticleId());
                    obj.put("startTime", entities.get(i).getArticleTimeStamp());
                    obj.put("duration", entities.get(i).getArticleVisitDuration());
                    assetUsages.put(obj);
                } catch (JSONException e) {
                    Log.e("Error", "JSON Exception");
                }
            }
        }
        return assetUsages;
    }

    /**
     * Current local time as 24-hour "yyyy-MM-dd HH:mm:ss", the format stored in the action and
     * visit timestamps.
     */
    public static String currentTimestamp() {
        Date date = new Date();
        SimpleDateFormat logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return logTime.format(date);
    }

    /**
     * An empty response returns with no callback at all. A success of "true" (any case) stores the
     * token and cookies and reports true; any other success value reports false.
     */
    private void handleLoginResponse(String response, ResultCallback callback) {
        if (isNullOrEmpty(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // If "success" or, on success, "tok" is missing, getString throws. The exception is
            // only logged and the callback never fires.
            if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                SessionState.setToken(jsonObject.getString("tok"));
                // cookies was already filled by parseNetworkResponse, which Volley runs before
                // delivering onResponse. commit writes synchronously, so the value is saved before
                // the callback runs.
                SharedPreferences sharedPreferences = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("COOKIES", cookies);
                editor.commit();
                callback.onResult(true);
            } else {
                callback.onResult(false);

            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }

    }

    /**
     * Same handling as handleLoginResponse, but first sends the user to DownTimeActivity and
     * finishes the given activity when the server reports exception code -11.
     */
    private void handleLoginResponseWithDowntime(String response, Activity activity, ResultCallback callback) {
        if (isNullOrEmpty(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Downtime is recognised only when "success" is absent, "exceptionCode" is present and
            // it equals "-11".
            if (!jsonObject.has("success") && jsonObject.has("exceptionCode")  && jsonObject.getString("exceptionCode").equalsIgnoreCase("-11")) {
                Intent intent = new Intent(activity, DownTimeActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }

            jsonObject = new JSONObject(response);
            // In the downtime case there is no "success", so this throws. The exception is logged
            // and the callback is not invoked, which leaves navigation to DownTimeActivity.
            if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                SessionState.setToken(jsonObject.getString("tok"));
                SharedPreferences sharedPreferences = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("COOKIES", cookies);
                editor.commit();
                callback.onResult(true);
            } else {
                callback.onResult(false);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }

    }

    /**
     * Stores one timestamped action row for later export by actionDetailsToJson. The insert runs
     * synchronously on the calling thread.
     */
    public static void recordAction(Context context, String action) {
        AppActionEntity entity = new AppActionEntity();
        entity.setAppActionName(action);
        entity.setTimeStamp(currentTimestamp());
        if (PerspectiveDatabaseProvider.getInstance(context).getDatabase() == null) {
            PerspectiveDatabaseProvider.getInstance(context).getDatabase();
        }
        long insertResult = PerspectiveDatabaseProvider.getInstance(context).getDatabase().appActionDao().insert(entity);
        Log.d(TAG, "insertActionDetails===" + action + " " + insertResult);
    }

    /**
     * True only when the fragment in R.id.content_frame is an InFocusFragment; a null activity
     * gives false.
     */
    public static boolean isContentFragmentShown(AppCompatActivity activity) {
        if (activity == null) {
            return false;
        }
        Fragment childFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (childFragment instanceof InFocusFragment) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts a network that is still connecting as available, so true does not guarantee a request
     * will reach the server.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Starts an activity of another app, as a mail or dial link opens; with no app on the device
     * to take it, the link is only logged.
     */
    public static void startIfHandled(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to open " + intent.getData());
        }
    }

    /**
     * Lowers the stored notification count by one, never going below zero; a missing key counts as
     * 0 and is left unwritten.
     */
    public static void decrementNotificationCount(Context context) {

        SharedPreferences sp = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        int count = sp.getInt("NOTIFICATION_COUNT", 0);
        if (count > 0) {
            count--;
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("NOTIFICATION_COUNT", count);
            // apply queues the write and commit then writes it synchronously, so the value is on
            // disk when the method returns.
            edit.apply();
            edit.commit();
        }
    }

    /**
     * Null streams are ignored and close failures are only logged, so callers can use this in
     * finally blocks.
     */
    public static void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "IO Exception");
        }
    }

    /**
     * Gives Volley the request body bytes: null for a null body, and an empty array if UTF-8 were
     * unsupported.
     */
    private byte[] getUtf8Bytes(String body) {
        try {
            return (body == null) ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            return new byte[0];
        }
    }

    /**
     * Shows a long snackbar with the given colours, centred Lato text and, on layouts that allow
     * landscape, a smaller size and up to three lines.
     */
    public static void showSnackbar(View view, String message, int bgColor, int textColor) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(bgColor);
        TextView tv = sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(textColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        Typeface tf = androidx.core.content.res.ResourcesCompat
                .getFont(view.getContext(), R.font.lato_regular);
        tv.setTypeface(tf);
        // R.bool.portrait_only is a resource flag per configuration, not the current orientation;
        // see isPortrait for that.
        boolean portrait = view.getContext().getResources().getBoolean(R.bool.portrait_only);
        if (!portrait) {
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
            // avoid scaling it twice.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimension(R.dimen.text_size_13sp));
            tv.setMaxLines(3);

        }
        snackbar.show();
    }


    /**
     * Adds an indeterminate spinner, centred in a full-size RelativeLayout over the activity's
     * root view. The context must be an Activity or the cast throws. To hide it, the caller must
     * remove the returned bar's parent layout.
     */
    public static ProgressBar showProgressBar(Context context) {
        Activity activity = (Activity) context;
        // The root view of the content frame is used so the overlay covers the whole window.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        bar.setIndeterminate(true);
        bar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.color_5d9bf5), PorterDuff.Mode.MULTIPLY);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(bar);

        parent.addView(layout, params);
        if (!activity.isFinishing()) {
            bar.setVisibility(View.VISIBLE);
        }
        return bar;
    }

    /**
     * Fetches the CSRF token with basic auth and handles the reply through
     * handleLoginResponseWithDowntime. A network or HTTP error reports false.
     */
    public void loginWithActivity(Activity activity, ResultCallback callback) {
        String username = "YOUR_USERNAME";
        String password = "YOUR_PASSWORD";
        // Uses the platform default charset; Base64.NO_WRAP keeps the header value on one line.
        byte[] usernpass = (username + ":" + password).getBytes();
        authHeader = Base64.encodeToString(usernpass, Base64.NO_WRAP);

        // Each call creates a new request queue rather than reusing one.
        RequestQueue queue = Volley.newRequestQueue(this.context);

        final JSONObject jsonBody = new JSONObject();

        final String requestBody = jsonBody.toString();

        // A GET, yet a JSON body ("{}") and content type are still attached.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                context.getString(R.string.base_url) + context.getResources().getString(R.string.sub_url_GET_CSRF_TOKEN),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("VOLLEY", "CSRF token response received");
                        handleLoginResponseWithDowntime(response, activity, callback);
                    }


                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", "Volley Error");
                callback.onResult(false);
            }
        }) {

            // Collects the session cookies from the Set-Cookie headers
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread before onResponse. It scans every header so that
                // multiple Set-Cookie headers are all seen; for each cookie name, the last match
                // wins.
                List<Header> headers = response.allHeaders;
                String value = "";
                String routeId = "";
                for (int i = 0; i < headers.size(); i++) {
                    Header header = headers.get(i);
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        if (header.getValue().contains("JSESSIONID")) {
                            value = header.getValue();
                        }
                        if (header.getValue().contains("ROUTEID")) {
                            routeId = header.getValue();
                        }
                    }
                }
                // With only a JSESSIONID header present this gives "JSESSIONID=...," and with
                // neither present it gives ",".
                cookies = value + "," + routeId;
                Log.e("TAG.......", "+++ cookies received");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                return getUtf8Bytes(requestBody);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // Sends only the Authorization header, built from authHeader as set at the start of
            // this call.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Basic " + authHeader);
                return params;
            }

        };
        queue.add(stringRequest);
    }

    /**
     * Same request as loginWithActivity, but the reply goes to handleLoginResponse, which has no
     * downtime redirect.
     */
    public void login(ResultCallback callback) {
        String username = "YOUR_USERNAME";
        String password = "YOUR_PASSWORD";
        byte[] usernpass = (username + ":" + password).getBytes();
        authHeader = Base64.encodeToString(usernpass, Base64.NO_WRAP);

        RequestQueue queue = Volley.newRequestQueue(this.context);

        final JSONObject jsonBody = new JSONObject();

        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                context.getString(R.string.base_url) + context.getResources().getString(R.string.sub_url_GET_CSRF_TOKEN),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("VOLLEY", "CSRF token response received");
                        handleLoginResponse(response, callback);
                    }


                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", "Volley Error");
                callback.onResult(false);
            }
        }) {

            // Collects the session cookies from the Set-Cookie headers
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Same cookie capture as in loginWithActivity; it also runs before onResponse, so
                // cookies is ready when handleLoginResponse saves it.
                List<Header> headers = response.allHeaders;
                String value = "";
                String routeId = "";
                for (int i = 0; i < headers.size(); i++) {
                    Header header = headers.get(i);
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        if (header.getValue().contains("JSESSIONID")) {
                            value = header.getValue();
                        }
                        if (header.getValue().contains("ROUTEID")) {
                            routeId = header.getValue();
                        }
                    }
                }
                cookies = value + "," + routeId;
                Log.e("TAG.......", "+++ cookies received");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                return getUtf8Bytes(requestBody);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Basic " + authHeader);
                return params;
            }

        };
        queue.add(stringRequest);
    }

    /**
     * Instance form of the static isNetworkAvailable, using the constructor's context.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Receives true only for a "success" of "true". False comes from network errors or any other
     * success value. Empty or malformed replies produce no call.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }
}
