/*
 * Keeps one shared connection to a Custom Tabs browser service so URLs can be hinted in advance
 * and then opened in a Custom Tab. `init` or `getInstance` builds the single instance, which reads
 * the browser package from `ConfigProvider` and binds the service; the connection gets this
 * manager as its `CustomTabsListener`, and `setClient` stores the client and warms the browser up.
 * `openUrl` hints a URL through `mayLaunchUrl` on a lazily created session once a warmed client
 * exists, and otherwise only retries the binding. `launchUrl2` builds a `CustomTabsIntent` on the
 * same session and starts it.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.utils.Logger;

import java.util.List;

public class BrowserTabManager implements CustomTabsListener {

    private final static String TAG = "v";

    /**
     * Created on the first `init` or `getInstance` call and never reset in this class, so the
     * context passed to later calls is ignored.
     */
    private static BrowserTabManager instance;

    /**
     * Null means there is no connected service; `setClient` and `unbind` are the only places
     * outside construction that change it, and `getSession`, `mayLaunch` and `openUrl` all check
     * it.
     */
    private CustomTabsClient customTabsClient;
    private CustomTabsSession session;
    private CustomTabsServiceConnection serviceConnection;

    /**
     * URL handed to `mayLaunchUrl`; it is only set while a warmed client exists.
     */
    private Uri pendingUri;
    private String browserPackage;
    /**
     * Result of `warmup(0)`; `openUrl` hints URLs only when this is true, so a refused warmup
     * makes every `openUrl` call rebind instead.
     */
    private boolean warmedUp;
    /**
     * Passed as the list of other likely URLs to `mayLaunchUrl`.
     */
    List<Bundle> prefetchExtras = null;

    private BrowserTabManager(Context context) {
        initBrowser(context);
    }

    /**
     * Does nothing when already connected or when no browser package is configured. If binding
     * fails, the connection is dropped so the next attempt builds a fresh one.
     */
    private void bindService(Context context) {
        if (customTabsClient != null) {
            return;
        }

        if (TextUtils.isEmpty(browserPackage)) {
            return;
        }

        serviceConnection = new CustomTabsConnection(this);
        boolean ok = CustomTabsClient.bindCustomTabsService(context.getApplicationContext(), browserPackage, serviceConnection);
        if (!ok) {
            serviceConnection = null;
        }
    }

    public static BrowserTabManager getInstance(Context context) {
        if (instance == null) {
            init(context);
        }

        return instance;
    }

    /**
     * Discards the cached session whenever the client is gone, so a session from an earlier
     * connection is not reused after `unbind`. A new session is registered with `CustomTabsUtils`
     * and reports navigation events to `NavigationCallback`.
     */
    private CustomTabsSession getSession() {
        if (customTabsClient == null) {
            session = null;
        } else if (session == null) {
            session = customTabsClient.newSession(new NavigationCallback());
            CustomTabsUtils.register(session);
        }
        return session;
    }

    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new BrowserTabManager(context);
    }

    private void mayLaunch() {
        CustomTabsSession session = getSession();
        if (customTabsClient != null && session != null) {
            session.mayLaunchUrl(pendingUri, null, prefetchExtras);
        }
    }

    /**
     * Rereads the package on every call, so the retry from `openUrl` picks up a changed
     * configuration.
     */
    private void initBrowser(Context context) {
        browserPackage = ConfigProvider.getBrowserPackage(context);
        bindService(context);
    }

    /**
     * Logs the call, then ignores a null URI instead of passing it to `launchUrl`.
     */
    public static void launchUrl(CustomTabsIntent customTabsIntent, Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }

        customTabsIntent.launchUrl(context, uri);
    }

    @Override
    public void unbind() {
        // Leaves `session` and `warmedUp` untouched; `getSession` drops the stale session on its
        // next call, and a later `setClient` recomputes `warmedUp`.
        customTabsClient = null;
    }

    @Override
    public void setClient(CustomTabsClient client) {
        customTabsClient = client;
        if (customTabsClient != null) {
            warmedUp = customTabsClient.warmup(0);
        }
    }

    public void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (customTabsClient != null && warmedUp) {
            pendingUri = Uri.parse(url.trim());
            mayLaunch();
        } else {
            initBrowser(context);
        }
    }

    /**
     * The session may be null here, and the builder then makes an intent with no session. A
     * context that is not an `Activity` needs `FLAG_ACTIVITY_NEW_TASK` to start the tab. When no
     * app can handle the intent, a toast is shown instead of throwing.
     */
    public void launchUrl2(Context context, String url) {
        try {
            CustomTabsSession session = getSession();
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session).build();
            if (!(context instanceof Activity)) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            BrowserTabManager.launchUrl(customTabsIntent, context, Uri.parse(url.trim()));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Sorry, we couldn't find any browser app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only logs each navigation event code.
     */
    private static class NavigationCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
        }
    }
}
