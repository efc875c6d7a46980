package com.tcs.perspectives.helper;

import android.os.Build;

/**
 * Device details sent to the server.
 */
public class DeviceInfo {

    /**
     * The device model, sent as "device_type".
     */
    public static String getModel() {
        return Build.MODEL;
    }
}
