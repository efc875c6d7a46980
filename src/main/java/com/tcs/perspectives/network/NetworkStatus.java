package com.tcs.perspectives.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's current connection type.
 */
public class NetworkStatus {

    /**
     * "WIFI" or "MOBILE" (any other connected type) when connected, "NOT_CONNECT" otherwise.
     */
    public static String getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
        }
        return "NOT_CONNECT";
    }
}
