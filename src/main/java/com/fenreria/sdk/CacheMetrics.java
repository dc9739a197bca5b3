/*
 * Logs the offline cache size at info level under the CacheMetrics tag.
 */
package com.fenreria.sdk;

import android.util.Log;

public class CacheMetrics {
    private static final String TAG = "CacheMetrics";

    public static void reportCacheSize(long size) {
        Log.i(TAG, "offline cache size: " + size);
    }
}
