/*
 * Shows web pages inside an ad view: it installs its own WebViewClient and WebChromeClient, then
 * forwards each callback to the optional clients a caller passes to setWebViewClient and
 * setWebChromeClient, which are only stored and never installed. Page events become calls on an
 * AdWebViewListener, each flagged by whether the URL matches the one given to startLoad, while a
 * progress bar and an error view are shown or hidden to track the load. attach must run before
 * startLoad or loadUrl, because it builds the client and keeps the Activity weakly for file
 * picking, downloads and the JavaScript bridge. Named bridges let page scripts send messages that
 * are handled on the UI thread, and callJs sends calls back into the page.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenreria.sdk.core.AppStoreLauncher;
import com.fenreria.sdk.core.activity.ActivityLauncher;
import com.fenreria.sdk.core.activity.ActivityResultListener;
import com.fenreria.sdk.core.webview.jsbridge.JsBridgeCallback;
import com.fenreria.sdk.core.webview.jsbridge.JsBridgeContext;
import com.fenreria.sdk.core.webview.jsbridge.JsBridgeMessageHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the callback target of its own AdWebViewClient and as the result listener for the file
 * picker it launches; request code 101 links the launch in openFilePicker to onActivityResult.
 */
public class AdWebView extends WebView implements AdWebViewClient.AdWebViewClientCallback, ActivityResultListener {
    private static final String TAG = "l2";

    /**
     * Set on every page start and used by the newer onReceivedError and by invalidate, which only
     * react to URLs matching it.
     */
    private String currentUrl;
    /**
     * Set together with loadingUrl by startLoad and only read back through getStartOriginUrl.
     */
    protected String startOriginUrl;
    /**
     * The URL given to startLoad; every listener flag such as isLoadingUrl or isMainResource is
     * the result of comparing an event URL against it with UrlKeys.isSameUrl.
     */
    private String loadingUrl;
    /**
     * Captured once per startLoad from WebLevelTracker for the start URL and exposed by
     * getStartWebLevel.
     */
    private long startWebLevel;

    private AdWebViewClient client;
    /**
     * True once the current page has been reported visible, so onPageCommitVisible2 fires at most
     * once per page start, whether it comes from the client callback or from invalidate;
     * onPageStarted resets it.
     */
    private boolean committed = false;
    private boolean destroyed = false;
    /**
     * True from page start until page finish or first visible draw; while it is set, the notify
     * methods send nothing to the page.
     */
    private boolean loading = false;
    /**
     * Set when a page matching loadingUrl finishes and never reset, so onRedirect is only reported
     * for overrides before that first finish.
     */
    private boolean finishedOnStart = false;

    /**
     * Only read inside initWebView, so it must be set before the first attach to make the new
     * client call markFinished.
     */
    private boolean clientSetupPending = false;
    /**
     * Null until attach; every reader except openFilePicker checks for that before calling get.
     */
    private WeakReference<Activity> activityRef;
    protected AdWebViewListener actionListener;

    /**
     * URL of the last failed load, cleared on each page start; while it is set, invalidate skips
     * its visibility handling.
     */
    private String errorUrl;
    private View errorView;
    private ProgressBar progressBar;
    private final JsBridgeContext bridgeContext = new JsBridgeContext();
    /**
     * Keeps each bridge under the name it was added with, so destroy can remove every interface
     * from the page.
     */
    private final Map<String, JsBridgeInterface> jsInterfaces = new HashMap<>();

    /**
     * Caller-supplied clients, stored by the overridden setters and called from inside the
     * installed clients, only while the view is not destroyed.
     */
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    /**
     * The chrome client actually installed on the WebView; it updates the progress bar, watches
     * titles and answers file chooser requests itself.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                // At 100 the bar becomes INVISIBLE, which keeps its layout space, while the page
                // callbacks hide it with GONE.
                progressBar.setVisibility(newProgress == 100 ? INVISIBLE : VISIBLE);
            }
            if (!destroyed && webChromeClient != null) {
                webChromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            String url = view.getUrl();

            // A title that contains the page URL, such as the URL itself, is dropped entirely: no
            // listener call and no forwarding.
            if (url == null || title == null) return;
            if (!title.contains(url)) {
                if (!destroyed) {
                    // When the titled page is the one that failed, its body is blanked and the
                    // view hidden again, so only the error view is shown.
                    if (UrlKeys.isSameUrl(url, errorUrl)) {
                        view.loadUrl("javascript:document.body.innerHTML=''");
                        view.setVisibility(GONE);
                    }
                    if (actionListener != null) {
                        actionListener.onTitleReceived(title);
                    }
                }

                if (!destroyed && webChromeClient != null) {
                    webChromeClient.onReceivedTitle(view, title);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            String acceptType = "*/*";
            // Kept until onActivityResult answers it; returning true below claims the request, so
            // every path in openFilePicker ends by answering it.
            fileCallbackMulti = filePathCallback;

            if (fileChooserParams.getAcceptTypes().length > 0) {
                acceptType = fileChooserParams.getAcceptTypes()[0];
            }
            openFilePicker(acceptType, fileChooserParams.isCaptureEnabled());
            return true;
        }
    };

    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> fileCallbackMulti;

    public AdWebView(Context context) {
        super(wrapContext(context));
    }

    /**
     * Only on API levels 21 and 22 is the context replaced with one built from an empty
     * Configuration; on every other level it is passed through unchanged.
     */
    private static Context wrapContext(Context context) {
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            return context.createConfigurationContext(new Configuration());
        }

        return context;
    }

    /**
     * Works on object and primitive arrays through reflection and formats each element with
     * valueToJs, so nested arrays become nested literals: int[]{1,2} gives [1,2] and String[]{"a"}
     * gives ['a'].
     */
    private static String arrayToString(Object arr) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int length = Array.getLength(arr);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(valueToJs(Array.get(arr, i)));
        }
        sb.append("]");
        return sb.toString();
    }

    private void openFilePicker(String acceptType, boolean captureEnabled) {
        // Without a live Activity the request is cancelled at once, which hands a null result to
        // the pending callback.
        Activity activity = activityRef.get();
        if (activity == null) {
            onActivityResult(101, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType(acceptType);

        // Launching is only possible through an Activity that implements ActivityLauncher, with
        // this view registered as the result listener; any exception thrown during launch falls
        // through to the cancel below.
        if (activity instanceof ActivityLauncher) {
            try {
                ((ActivityLauncher) activity).startActivityForResult(intent, 101, this);
                return;
            } catch (Exception ignored){

            }
        }
        // 无法打开选择器时结束本次选择，页面可再次选择
        onActivityResult(101, Activity.RESULT_CANCELED, null);
    }

    /**
     * Strings are wrapped in single quotes, arrays become bracketed lists, and every other value
     * goes through String.valueOf, so null prints as null and numbers or booleans print as
     * literals; for example "a", 3 and true give 'a', 3 and true.
     */
    private static String valueToJs(Object object) {
        if (object instanceof String) {
            return "'" + object + "'";
        } else if (object instanceof Object[] || object instanceof boolean[] || object instanceof byte[] || object instanceof char[]
                || object instanceof short[] || object instanceof int[] || object instanceof long[] || object instanceof float[] || object instanceof double[]) {
            return arrayToString(object);
        } else {
            return String.valueOf(object);
        }
    }

    /**
     * Runs once, from the first attach: it builds the client subclass with the Activity held at
     * that moment, configures the settings and installs the internal clients.
     */
    private void initWebView() {
        Activity activity = activityRef.get();
        // Each override calls the base client first, then the caller's client unless destroyed,
        // then updates this view's own state and listener.
        client = new AdWebViewClient(activity, this) {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                if (!destroyed && webViewClient != null) {
                    webViewClient.onLoadResource(view, url);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (!destroyed && webViewClient != null) {
                    // The caller's onPageCommitVisible is only forwarded on API 23 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        webViewClient.onPageCommitVisible(view, url);
                    }
                }
                if (!destroyed) {
                    boolean isLoadingUrl = UrlKeys.isSameUrl(url, loadingUrl);
                    // If invalidate already reported this page as visible, committed is set and no
                    // second report is made.
                    if (!committed) {
                        if (actionListener != null) {
                            actionListener.onPageCommitVisible2(isLoadingUrl);
                        }
                    }
                    committed = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!destroyed && webViewClient != null) {
                    webViewClient.onPageFinished(view, url);
                }
                if (!destroyed) {
                    // A finish clears loading for any URL, but only a finish matching loadingUrl
                    // sets finishedOnStart.
                    loading = false;
                    boolean isLoadingUrl = UrlKeys.isSameUrl(url, loadingUrl);
                    if (actionListener != null) {
                        actionListener.onPageFinished2(isLoadingUrl);
                    }

                    if (isLoadingUrl) {
                        finishedOnStart = true;
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(GONE);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (!destroyed && webViewClient != null) {
                    webViewClient.onPageStarted(view, url, favicon);
                }
                if (!destroyed) {
                    // A new page start clears the previous error state, shows this view and the
                    // progress bar, and resets committed so the next visible report can fire.
                    currentUrl = url;
                    errorUrl = null;
                    if (errorView != null) {
                        errorView.setVisibility(GONE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(VISIBLE);
                    }
                    view.setVisibility(VISIBLE);
                    committed = false;
                    loading = true;

                    boolean isLoadingUrl = UrlKeys.isSameUrl(url, loadingUrl);
                    if (actionListener != null) {
                        actionListener.onPageStarted2(isLoadingUrl);
                    }
                }
            }

            // This older overload acts on any failing URL; the newer overload below only acts when
            // the URL matches currentUrl.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (!destroyed && webViewClient != null) {
                    webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }

                if (!destroyed && failingUrl != null) {
                    if (actionListener != null) {
                        boolean isLoadingUrl = UrlKeys.isSameUrl(failingUrl, loadingUrl);
                        actionListener.onLoadError(isLoadingUrl, errorCode, description, failingUrl);
                    }

                    // Recording errorUrl lets the title and invalidate handlers keep the blanked
                    // page hidden behind the error view.
                    errorUrl = failingUrl;
                    if (errorView != null) {
                        errorView.setVisibility(VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(GONE);
                    }
                    view.loadUrl("javascript:document.body.innerHTML=''");
                    view.setVisibility(GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();
                CharSequence description = error.getDescription();

                if (!destroyed && webViewClient != null) {
                    webViewClient.onReceivedError(view, request, error);
                }

                String url = request.getUrl().toString();
                // Failures for URLs other than the current page are only forwarded to the caller's
                // client and change no state here.
                if (!destroyed && UrlKeys.isSameUrl(url, currentUrl)) {
                    boolean isLoadingUrl = UrlKeys.isSameUrl(url, loadingUrl);
                    if (actionListener != null) {
                        actionListener.onLoadError(isLoadingUrl, errorCode, description.toString(), url);
                    }

                    errorUrl = url;
                    if (errorView != null) {
                        errorView.setVisibility(VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(GONE);
                    }
                    view.loadUrl("javascript:document.body.innerHTML=''");
                    view.setVisibility(GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                if (!destroyed && webViewClient != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        webViewClient.onReceivedHttpError(view, request, errorResponse);
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // A non-null response from the caller's client is used as is; otherwise the base
                // client decides.
                if (!destroyed && webViewClient != null) {
                    WebResourceResponse response = webViewClient.shouldInterceptRequest(view, request);
                    if (response != null) {
                        return response;
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                if (!destroyed && webViewClient != null) {
                    WebResourceResponse response = webViewClient.shouldInterceptRequest(view, url);
                    if (response != null) {
                        return response;
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The order is the caller's client, then the listener, then market links, then the
                // base client; the first one that claims the URL wins.
                if (!destroyed && webViewClient != null) {
                    if (webViewClient.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                }
                if (actionListener != null && actionListener.shouldOverrideUrl(view, url)) {
                    return true;
                }

                // market:// links are handed to the Play Store app
                Pattern REDIRECT_MARKET_SCHEME_PATTERN = Pattern.compile("^market://details?\\S+$");
                Matcher matcher = REDIRECT_MARKET_SCHEME_PATTERN.matcher(url);
                if (matcher.find()) {
                    // The Activity may already be gone, and it is passed on as null in that case.
                    Activity activity = activityRef != null ? activityRef.get() : null;
                    AppStoreLauncher.openInStore(activity, "com.android.vending", url);
                    if (actionListener != null) {
                        actionListener.onMarketOpened();
                    }
                    return true;
                }

                // onRedirect only fires when the base client claims the URL before the start URL
                // has finished loading.
                boolean r = super.shouldOverrideUrlLoading(view, url);
                if (r && !finishedOnStart && actionListener != null) {
                    actionListener.onRedirect();
                }

                // Only http and https URLs are ever left for the WebView to load; any other scheme
                // returns true even when the base client returned false.
                if (!URLUtil.isNetworkUrl(url)) {
                    return true;
                }
                return r;
            }
        };

        WebSettings webSettings = getSettings();

        // Enable JavaScript
        webSettings.setJavaScriptEnabled(true);

        // Set the zoom density to medium
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        // Allow zooming
        webSettings.setSupportZoom(true);

        // Enable storage/cache
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(10);

        // Keep text at 100% zoom
        webSettings.setTextZoom(100);

        // Use the default cache behaviour
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Lets media in the page start without a user gesture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Installing through super bypasses the overridden setters, which only store caller
        // clients.
        super.setWebViewClient(client);
        super.setWebChromeClient(chromeClient);
        super.setDownloadListener(downloadListener);

        if (clientSetupPending) {
            client.markFinished();
        }

        // Transparent background
        setBackgroundColor(0);
    }

    /**
     * Hands each download URL to an ACTION_VIEW intent; it is ignored without a live Activity or
     * after destroy, and a failure to start the activity is swallowed.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (activity == null) {
                return;
            }
            if (destroyed) {
                return;
            }
            try{
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
            }catch (Exception e){

            }

        }
    };

    /**
     * Only request code 101 is handled; a URI is passed on only when the result is OK and carries
     * data, otherwise both callbacks get null. Each callback is cleared after its answer so the
     * next chooser can store a new one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101){
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }

            if (fileCallback != null) {
                fileCallback.onReceiveValue(uri);
                fileCallback = null;
            }

            if (fileCallbackMulti != null) {
                Uri[] uris = null;
                if (uri != null) {
                    // The multi-select callback always receives at most one URI here.
                    uris = new Uri[] { uri };
                }
                fileCallbackMulti.onReceiveValue(uris);
                fileCallbackMulti = null;
            }
        }
    }

    /**
     * The object exposed to page scripts; it holds the view only weakly, and once the view is
     * collected its messages are dropped.
     */
    private static class JsBridgeInterface {

        private final JsBridgeMessageHandler bridge;
        private final WeakReference<AdWebView> ownerRef;

        public JsBridgeInterface(JsBridgeMessageHandler bridge, AdWebView owner) {
            this.bridge = bridge;
            this.ownerRef = new WeakReference<>(owner);
        }

        @JavascriptInterface
        public void jsbridge(final String message) {
            final AdWebView owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            final Activity activity = owner.activityRef != null ? owner.activityRef.get() : null;
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (owner.destroyed) {
                        return;
                    }
                    if (bridge != null) {
                        String url = owner.getUrl();
                        bridge.handleMessage(activity, owner, url, message);
                    }
                }
            });
        }
    }

    /**
     * Both views start hidden; only the first call builds the client, so later calls replace the
     * Activity and views but keep the client built with the first Activity.
     */
    public void attach(Activity activity, View errorView, ProgressBar progressBar) {
        this.activityRef = new WeakReference<>(activity);
        this.errorView = errorView;
        this.progressBar = progressBar;
        if (errorView != null) {
            errorView.setVisibility(GONE);
        }
        if (this.progressBar != null) {
            this.progressBar.setVisibility(GONE);
        }

        if (client == null) {
            initWebView();
        }
    }

    /**
     * Does nothing but log until attach has built the client; otherwise it records the start URL
     * twice over, takes the web level for it and loads it through the loadUrl override.
     */
    public void startLoad(String url) {
        if (client == null) {
            Log.e(TAG, "startLoad, WebViewClient not initialized.");
            return;
        }

        this.startOriginUrl = url;
        this.loadingUrl = url;
        startWebLevel = WebLevelTracker.getInstance().getWebLevel(loadingUrl);
        loadUrl(loadingUrl);
    }

    public void registerBridge(String name, JsBridgeCallback callback) {
        // Each name gets its own handler, while all of them share one bridgeContext; reusing a
        // name replaces the map entry for that name.
        JsBridgeMessageHandler handler = new JsBridgeMessageHandler(callback, bridgeContext);
        JsBridgeInterface bridge = new JsBridgeInterface(handler, this);

        jsInterfaces.put(name, bridge);
        addJavascriptInterface(bridge, name);
    }

    /**
     * Builds a call such as callJs("f", "a", 2) into f('a',2); on API 19 and above it is evaluated
     * with no result callback, below that it is loaded as a javascript: URL.
     */
    public void callJs(String method, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(method);
        sb.append("(");
        for (int i = 0, size = args.length; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(valueToJs(args[i]));
        }
        sb.append(")");

        String js = sb.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript:" + js);
        }
    }

    /**
     * Only has an effect before the first attach, because initWebView reads the flag just once.
     */
    public void setClientSetupPending() {
        this.clientSetupPending = true;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void destroy() {
        destroyed = true;
        if (activityRef != null) {
            activityRef.clear();
        }
        if (client != null) {
            client.clearContext();
        }
        progressBar = null;
        errorView = null;
        actionListener = null;
        for (String name : jsInterfaces.keySet()) {
            removeJavascriptInterface(name);
        }
        jsInterfaces.clear();
        webViewClient = null;
        super.destroy();
    }

    /**
     * The notify methods each call a vnnative function with no arguments, and only when no page
     * load is in progress.
     */
    public void notifyAppear() {
        if (!isLoading()) {
            callJs("vnnative.onappear");
        }
    }

    public void notifyBackground() {
        if (!isLoading()) {
            callJs("vnnative.onbackground");
        }
    }

    public void notifyDisappear() {
        if (!isLoading()) {
            callJs("vnnative.ondisappear");
        }
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getStartOriginUrl() {
        return startOriginUrl;
    }

    public long getStartWebLevel() {
        return startWebLevel;
    }

    public void notifyForeground() {
        if (!isLoading()) {
            callJs("vnnative.onforeground");
        }
    }

    /**
     * Treats a redraw as a sign of visible content: once the current page is over 20 units tall
     * and no error is recorded, it can report the page visible before the client callback does,
     * and it clears loading.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if (destroyed) {
            return;
        }

        String url = getUrl();
        if (url != null && getContentHeight() > 20 && UrlKeys.isSameUrl(url, currentUrl)) {
            if (errorUrl != null) {
                return;
            }

            if (!committed) {
                loading = false;
                boolean isLoadingUrl = UrlKeys.isSameUrl(url, loadingUrl);
                if (actionListener != null) {
                    actionListener.onPageCommitVisible2(isLoadingUrl);
                }
            }

            if (UrlKeys.isSameUrl(url, errorUrl) && getVisibility() == VISIBLE) {
                loadUrl("javascript:document.body.innerHTML=''");
                setVisibility(GONE);
            }

            if (progressBar != null && getVisibility() == VISIBLE) {
                progressBar.setVisibility(GONE);
            }
            committed = true;
        }
    }

    /**
     * client is null until attach, so this override must not run before that; it tells the client
     * the start URL before loading.
     */
    @Override
    public void loadUrl(String url) {
        client.setStartUrl(url);
        super.loadUrl(url);
    }

    public void setOnActionListener(AdWebViewListener listener) {
        this.actionListener = listener;
    }

    /**
     * These only store the caller's client; the internal clients installed in initWebView forward
     * to it.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        this.webChromeClient = client;
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    /**
     * Each isMainResource or isLoadingUrl argument tells whether the event URL matches the URL
     * given to startLoad.
     */
    public interface AdWebViewListener {
        void onRedirect();

        void onTitleReceived(String title);

        void onPageFinished2(boolean isMainResource);

        void onLoadError(boolean isLoadingUrl, int errorCode, String description, String failingUrl);

        boolean shouldOverrideUrl(WebView view, String url);

        void onMarketOpened();

        void onPageCommitVisible2(boolean isMainResource);

        void onPageStarted2(boolean isMainResource);
    }
}
