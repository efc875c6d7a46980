/*
 * Sends the app's server requests through Volley and reports each result through ResponseCallback.
 * sendRequest POSTs a JSON body with the stored session cookies and the in-memory CSRF token.
 * fetchCsrfToken renews both with a Basic-authenticated GET. For that GET, parseNetworkResponse
 * captures the JSESSIONID and ROUTEID Set-Cookie values into the cookies field, and storeSession
 * saves them with the token only on a success reply.
 */
package com.tcs.perspectives.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.tcs.perspectives.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's requests to the server: JSON POSTs with the session cookies and CSRF token, and the
 * CSRF token GET that renews both.
 */
public class PrcpClient {
    private static final String TAG = "PrcpClient";
    private final Context context;
    /**
     * Cookie pair captured while the CSRF response is parsed, and read by storeSession when that
     * response is delivered.
     */
    private String cookies = "";

    public PrcpClient(Context context) {
        this.context = context;
    }

    /**
     * POSTs jsonBody to the base URL + subUrl. showProgress (true for the calls a user waits on,
     * false for launch, menu, notification and background calls) shows a progress overlay on the
     * calling activity until the reply or error arrives.
     */
    public void sendRequest(final String jsonBody, String subUrl, boolean showProgress, final ResponseCallback cb) {
        // Null when no overlay is wanted; hideProgress skips null, so both listeners can call it
        // unconditionally.
        final ProgressBar progressBar = showProgress ? HelperUtils.showProgressBar(context) : null;
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.base_url) + subUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgress(progressBar);
                        cb.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress(progressBar);
                cb.onError(error);
            }
        }) {
            @Override
            public byte[] getBody() {
                // A null body makes Volley send the POST without content; the UTF-8 bytes match
                // the charset declared in getBodyContentType.
                return jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Both values are read when Volley asks for the headers, so they reflect the
                // latest storeSession call before that moment.
                params.put("Cookie", context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).getString("COOKIES", null));
                params.put("X-CSRF-TOKEN", SessionState.getToken());
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * The CSRF token GET of HelperUtils.login: on success "true" it stores tok in SessionState and
     * the session cookies in prefs COOKIES. The raw body always goes to cb.onSuccess, as callers
     * parse {success, tok} or {exceptionCode: "-11"} themselves.
     */
    public void fetchCsrfToken(final ResponseCallback cb) {
        // Basic credentials as username:password in Base64; NO_WRAP keeps the encoding on one
        // line, as a header value must be.
        final String authHeader = Base64.encodeToString(("YOUR_USERNAME" + ":" + "YOUR_PASSWORD").getBytes(), Base64.NO_WRAP);
        StringRequest request = new StringRequest(Request.Method.GET,
                context.getString(R.string.base_url) + context.getString(R.string.sub_url_GET_CSRF_TOKEN),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Storing runs before the callback, so a caller that sends its next
                        // request from onSuccess already uses the new token and cookies.
                        storeSession(response);
                        cb.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cb.onError(error);
            }
        }) {
            // Collects the session cookies from the Set-Cookie headers, as HelperUtils.login does
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                List<Header> headers = response.allHeaders;
                String value = "";
                String routeId = "";
                // When several Set-Cookie headers match, the last one wins; a header naming both
                // cookies fills both variables.
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        if (header.getValue().contains("JSESSIONID")) {
                            value = header.getValue();
                        }
                        if (header.getValue().contains("ROUTEID")) {
                            routeId = header.getValue();
                        }
                    }
                }
                // Example: 'JSESSIONID=a1; Path=/' and 'ROUTEID=.r1' give 'JSESSIONID=a1;
                // Path=/,ROUTEID=.r1'; with neither present the field becomes ','.
                cookies = value + "," + routeId;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Basic " + authHeader);
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }

    private void storeSession(String response) {
        // An empty or null reply leaves the token and stored cookies as they were.
        if (HelperUtils.isNullOrEmpty(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString yields an empty string for a missing key, so a reply without success
            // changes nothing; 'TRUE' also counts.
            if (jsonObject.optString("success").equalsIgnoreCase("true")) {
                // A success reply lacking tok throws here, so neither token nor cookies are
                // updated; the exception is only logged and the caller still gets the body.
                SessionState.setToken(jsonObject.getString("tok"));
                SharedPreferences.Editor editor = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).edit();
                editor.putString("COOKIES", cookies);
                // commit writes synchronously, so the cookies are stored before cb.onSuccess runs.
                editor.commit();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception");
        }
    }

    /**
     * Removes the overlay HelperUtils.showProgressBar added around the bar.
     */
    private static void hideProgress(ProgressBar progressBar) {
        if (progressBar != null) {
            // The bar sits inside an overlay view; removing the overlay from its own parent takes
            // the bar with it.
            View overlay = (View) progressBar.getParent();
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(VolleyError error);
    }
}
