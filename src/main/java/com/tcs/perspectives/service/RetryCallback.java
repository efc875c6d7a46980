/*
 * Runs after a login attempt and posts the stored body again, but only if login succeeded and the
 * network is still available.
 */
package com.tcs.perspectives.service;

import com.tcs.perspectives.helper.HelperUtils.ResultCallback;

class RetryCallback implements ResultCallback {

    final RetryErrorListener listener;

    RetryCallback(RetryErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success) {
        if (success && listener.service.sessionHelper.isNetworkAvailable()) {
            listener.service.postAnalytics(listener.body,listener.urlSuffix);
        }
    }
}
