/*
 * Handles a failed analytics post. A 403 starts a new login with a RetryCallback that will post
 * the same body again, while any other failure is only logged and the rows stay for the next sync.
 */
package com.tcs.perspectives.service;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RetryErrorListener implements Response.ErrorListener {
    final DataSyncService service;
    final String body, urlSuffix;

    RetryErrorListener(DataSyncService service, String body, String urlSuffix) {
        this.service = service;
        this.body = body;
        this.urlSuffix = urlSuffix;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(DataSyncService.TAG, "Volley Error");
        // networkResponse is null when no HTTP reply arrived, for example on a timeout, so nothing
        // is retried then.
        if (error.networkResponse != null) {
            int code = error.networkResponse.statusCode;
            if (code == 403) {
                service.sessionHelper.login(new RetryCallback(this));
            }
        }
    }
}
