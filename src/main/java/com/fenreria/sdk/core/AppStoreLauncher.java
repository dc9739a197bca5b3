/*
 * Opens a url with ACTION_VIEW, aimed first at the given store package and falling back to any app
 * when that package cannot handle it.
 */
package com.fenreria.sdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppStoreLauncher {
    private static final String TAG = "a3";

    /**
     * 用应用商店打开url；没有装该商店时交给任意能处理的应用
     */
    public static void openInStore(Activity activity, String storePackage, String url) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(storePackage);
        // resolveActivity returns null when the package is not installed or has no matching
        // activity; clearing the package lets the system choose.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setPackage(null);
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app at all can open the url, the error is only logged.
            Log.e(TAG, "no activity for " + url, e);
        }
    }
}
