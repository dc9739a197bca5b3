/*
 * Picks a browser package that offers a Custom Tabs service. It prefers the app that resolves a
 * plain http view intent by default, and otherwise takes the first service found.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

class ConfigProvider {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * 提供Custom Tabs服务的浏览器包名，优先默认浏览器；没有则返回null
     */
    static String getBrowserPackage(Context context) {
        PackageManager pm = context.getPackageManager();

        String defaultBrowser = null;
        // When no default browser is set, this may resolve to the system chooser. The chooser's
        // package offers no service, so the loop falls back to the first service package.
        ResolveInfo defaultInfo = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0);
        if (defaultInfo != null && defaultInfo.activityInfo != null) {
            defaultBrowser = defaultInfo.activityInfo.packageName;
        }

        String found = null;
        List<ResolveInfo> services = pm.queryIntentServices(new Intent(ACTION_CUSTOM_TABS_CONNECTION), 0);
        // Returns at once on the default browser and otherwise remembers only the first package.
        // With services from two other browsers, the one listed first wins; with no services the
        // result is null.
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            String packageName = info.serviceInfo.packageName;
            // equals is called on the non-null service package, so a null default browser needs no
            // separate check.
            if (packageName.equals(defaultBrowser)) {
                return packageName;
            }
            if (found == null) {
                found = packageName;
            }
        }
        return found;
    }
}
