/*
 * Turns each connectivity change broadcast into an app broadcast with action "broadCastName",
 * whose "message" extra is CONNECTED or NOTCONNECTED. Only receivers holding "my.app.PERMISSION"
 * get it.
 */
package com.tcs.perspectives.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String status = NetworkStatus.getConnectivityStatus(context);
        Log.d(TAG, "ConnectivityStatus: " + status);
        Intent broadcastIntent = new Intent("broadCastName");
        // Any status other than exactly "NOT_CONNECT" is reported as CONNECTED.
        broadcastIntent.putExtra("message", status.equals("NOT_CONNECT") ? "NOTCONNECTED" : "CONNECTED");
        context.sendBroadcast(broadcastIntent, "my.app.PERMISSION");
    }
}
