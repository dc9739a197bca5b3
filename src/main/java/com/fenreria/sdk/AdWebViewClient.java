package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

class AdWebViewClient extends WebViewClient {
    private static final String TAG = "k2";

    /**
     * Set once by markFinished and never reset; only passed through to ResourceInterceptor.
     */
    private boolean finished = false;
    /**
     * Holds the UrlKeys key form of the first URL given to setStartUrl, not the raw URL.
     */
    private String startUrl;
    /**
     * Updated on each page start; while it is null, shouldHandleUrl rejects every request.
     */
    private String currentUrl;

    /**
     * Weak so that this client does not keep the Context (often an Activity) alive.
     */
    private final WeakReference<Context> contextRef;

    public AdWebViewClient(Context context, AdWebViewClientCallback callback) {
        contextRef = new WeakReference<>(context);
    }

    private boolean handleUrl(Context context, WebView webView, String url) {

        if (handleCustomUrl(context, webView, url)) {
            return true;
        }

        if (URLUtil.isNetworkUrl(url)) {
            return false;
        }

        if (handleIntentUrl(context, webView, url)) {
            return true;
        }

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            Log.e("AppWebViewClient", "Can't open " + url, e);
        }

        return false;
    }

    private boolean handleCustomUrl(Context context, WebView view, String url){
        return false;
    }

    private boolean handleIntentUrl(Context context, WebView webView, String url) {
        if (!url.startsWith("intent://")) {
            return false;
        }
        try {
            // A malformed URI throws here; the catch logs it and returns false.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            String fallbackUrl = intent.getStringExtra("browser_fallback_url");

            // BROWSABLE plus the cleared component and selector mean only activities that accept
            // browsable intents can be matched, not a component named by the page; setSelector
            // exists only from API 15.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }

            // Launches only when at least one activity resolves; otherwise the fallback URL is
            // used.
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityIfNeeded(intent, -1);
                } else {
                    context.startActivity(intent);
                }

                return true;
            } else {
                if (!TextUtils.isEmpty(fallbackUrl)) {
                    if (URLUtil.isNetworkUrl(fallbackUrl)) {
                        // A network fallback loads in this same WebView rather than in an external
                        // app.
                        webView.loadUrl(fallbackUrl);
                    } else {
                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                        if (context instanceof Activity) {
                            ((Activity) context).startActivityIfNeeded(fallbackIntent, -1);
                        } else {
                            context.startActivity(fallbackIntent);
                        }
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't resolve intent://", e);
        }
        return false;
    }

    private boolean shouldHandleUrl(String url) {
        if(currentUrl == null)
            return false;

        String urlKey = UrlKeys.toKey(url);
        // Requests matching the start page's key are intercepted whether or not they are cached.
        if(UrlKeys.isSameKey(startUrl, urlKey))
            return true;

        Context context = contextRef.get();
        if(context != null)
            return CacheValidator.getInstance(context).isCached(url);

        return false;
    }

    public void clearContext() {
        contextRef.clear();
    }

    public void markFinished(){
        finished = true;
    }

    /**
     * Only the first call takes effect; later calls leave both the key and currentUrl unchanged.
     */
    public void setStartUrl(String url){
        if(startUrl == null){
            startUrl = UrlKeys.toKey(url);
            WebLevelTracker.getInstance().getWebLevel(startUrl);
            currentUrl = url;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i(TAG, "onPageStarted:" + url);
        currentUrl = url;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Context context = contextRef.get();
        if (context == null) {
            return super.shouldInterceptRequest(view, url);
        }
        if(shouldHandleUrl(url)){
            // A null response lets the WebView load the resource normally.
            WebResourceResponse resp = ResourceInterceptor.intercept(view, url, currentUrl, finished);
            if(resp != null)
                return resp;
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

        Context context = contextRef.get();
        if (context == null) {
            return super.shouldOverrideUrlLoading(webView, url);
        }

        // This local shadows the field and takes the level from the WebView's own current URL.
        String currentUrl = webView.getUrl();
        long lastWebLevel = WebLevelTracker.getInstance().getWebLevel(currentUrl);
        boolean permission = WebLevelTracker.getInstance().hasPermission(lastWebLevel, url);

        if(!permission){
            // Returning true cancels the navigation without opening anything.
            return true;
        }

        return handleUrl(context, webView, url);
    }

    public interface AdWebViewClientCallback{

    }
}
