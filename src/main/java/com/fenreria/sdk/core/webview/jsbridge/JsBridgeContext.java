/*
 * Mutable holder that JsBridgeMessageHandler refills before each call, so its values describe only
 * the call in progress.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;

import com.fenreria.sdk.AdWebView;

import java.lang.ref.WeakReference;

/**
 * 同一个WebView的所有bridge共享：当前调用的activity、view和url
 */
public class JsBridgeContext {
    /**
     * Held weakly so the context does not keep a finished activity alive; getActivity may return
     * null once it is collected.
     */
    private WeakReference<Activity> activityRef;
    private AdWebView webView;
    private String url;

    /**
     * Package-private, so code outside this package can only read the context.
     */
    void set(Activity activity, AdWebView webView, String url) {
        this.activityRef = new WeakReference<>(activity);
        this.webView = webView;
        this.url = url;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public AdWebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return url;
    }
}
