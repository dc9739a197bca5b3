/*
 * Reads the background refresh switch for the offline cache from the app's private shared
 * preferences; a key that was never written counts as on.
 */
package com.fenreria.sdk;

import android.content.Context;

public class AppFlags {
    private static final String PREFS_NAME = "fenreria_sdk";
    private static final String KEY_OFFLINE_REFRESH = "offline_refresh";

    /** 是否在后台刷新离线缓存，默认开启 */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_OFFLINE_REFRESH, true);
    }
}
