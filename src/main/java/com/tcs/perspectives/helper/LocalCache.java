package com.tcs.perspectives.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values that must survive a process restart (the offline start reads them), kept in the
 * "PREFS_NAME" preferences the rest of the app uses. initialize must run first (MyApplication).
 */
public class LocalCache {

    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
    }

    /**
     * The uid the launch call stored, or 0 before the first launch.
     */
    public static int getUid() {
        return prefs.getInt("UID", 0);
    }

    public static String getMenuCacheData() {
        return prefs.getString("MENU_CACHE_DATA", null);
    }

    public static void setMenuCacheData(String menuCacheData) {
        prefs.edit().putString("MENU_CACHE_DATA", menuCacheData).apply();
    }

    public static String getInFocusCacheData() {
        return prefs.getString("INFOCUS_CACHE_DATA", null);
    }

    public static void setInFocusCacheData(String inFocusCacheData) {
        prefs.edit().putString("INFOCUS_CACHE_DATA", inFocusCacheData).apply();
    }

    /**
     * Written with commit, so the badge readers find it as soon as this returns.
     */
    public static void setNotificationCount(int count) {
        prefs.edit().putInt("NOTIFICATION_COUNT", count).commit();
    }
}
