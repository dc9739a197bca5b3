/*
 * Robolectric tests that drive AdWebView through the WebViewClient, WebChromeClient, download
 * listener and JavaScript interface it installs on itself. They check what reaches a recording
 * listener, which script gets evaluated, which intents are started and what is served from the
 * cache. Each test starts from fresh CacheValidator and WebLevelTracker singletons and an
 * AdWebView attached to a stub host activity, which records result-based launches instead of
 * performing them. Client callbacks are called by hand in the order a real page load would produce
 * them, so later assertions within a test depend on state left by earlier calls.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.fenreria.sdk.core.activity.ActivityLauncher;
import com.fenreria.sdk.core.activity.ActivityResultListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {
    /**
     * Landing URL handed to startLoad and to the client callbacks in most tests.
     */
    private static final String START = "https://ad.example/lp.html";

    /**
     * Stub host implementing ActivityLauncher. Result-based launches are only stored, so a test
     * can answer them later through the saved listener. Plain launches go through startActivity,
     * where the shadow activity records them for next().
     */
    public static class HostActivity extends Activity implements ActivityLauncher {
        Intent picker;
        int code;
        ActivityResultListener listener;

        @Override
        public void startActivityForResult(Intent intent, int requestCode, ActivityResultListener l) {
            picker = intent;
            code = requestCode;
            listener = l;
        }

        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            startActivity(intent);
            return true;
        }
    }

    /**
     * Listener callbacks in arrival order, each written as the method name followed by its
     * argument list, such as onTitleReceived[Ad].
     */
    private final List<String> events = new ArrayList<>();
    private HostActivity activity;
    private AdWebView view;
    private View errorView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // CacheValidator and WebLevelTracker keep static singletons; clearing their instance
        // fields keeps state from one test out of the next.
        for (Class<?> c : new Class<?>[] {CacheValidator.class, WebLevelTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        view = new AdWebView(activity);
        errorView = new View(activity);
        // The error view passed here is the one whose visibility the tests later check on load
        // errors.
        view.attach(activity, errorView, null);
        // A dynamic proxy stands in for every listener method. It records all calls except
        // shouldOverrideUrl and answers false for boolean methods and null otherwise, so the
        // listener never takes over a URL and the view's own handling is what gets tested.
        view.setOnActionListener((AdWebView.AdWebViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdWebView.AdWebViewListener.class}, (p, m, a) -> {
                    if (!m.getName().equals("shouldOverrideUrl")) {
                        events.add(m.getName() + (a == null ? "" : Arrays.asList(a)));
                    }
                    return m.getReturnType() == boolean.class ? false : null;
                }));
        // The client AdWebView installed on itself, taken from the shadow so its callbacks can be
        // called directly.
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * Runs every task posted to the main looper, including work AdWebView hands to the UI thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String lastJs() {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * Registers a fake activity in the shadow package manager with a VIEW filter for the given
     * scheme and category, so intents with that scheme resolve to this package.
     */
    private static void handler(String pkg, String scheme, String category) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(category);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    @Test
    public void loadReachesListenerAndPageJsRunsOnlyWhenNotLoading() {
        // startLoad hands the URL to loadUrl, which the shadow records as the last loaded URL.
        view.startLoad(START);
        assertEquals(START, shadowOf(view).getLastLoadedUrl());
        client.onPageStarted(view, START, null);
        // The page has started but not finished, so the appear notification must evaluate no
        // script yet.
        view.notifyAppear();
        assertNull(lastJs());
        client.onPageCommitVisible(view, START);
        client.onPageFinished(view, START);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Ad");
        // Once the page has finished, each lifecycle notification evaluates vnnative.on followed
        // by its lowercase name; notifyForeground, for example, gives vnnative.onforeground().
        Runnable[] calls = {view::notifyAppear, view::notifyDisappear, view::notifyForeground, view::notifyBackground};
        String[] names = {"appear", "disappear", "foreground", "background"};
        for (int i = 0; i < 4; i++) {
            calls[i].run();
            assertEquals("vnnative.on" + names[i] + "()", lastJs());
        }
        // This request proxy returns an image URL from getUrl and false from every is-method,
        // isForMainFrame included, so it models a failing subresource. That error must neither
        // show the error view nor reach the listener.
        client.onReceivedError(view, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl")
                        ? Uri.parse("https://ad.example/x.png") : m.getName().startsWith("is") ? false : null),
                new WebResourceError() {
                    public int getErrorCode() {
                        return -6;
                    }

                    public CharSequence getDescription() {
                        return "x";
                    }
                });
        assertEquals(View.GONE, errorView.getVisibility());
        // The older error callback, reporting the landing URL itself, reaches the listener and
        // swaps the error view in for the web view.
        client.onReceivedError(view, -2, "net::ERR", START);
        // The subresource error is absent from this list, and every callback of the first load
        // carries true as its first argument.
        assertEquals(Arrays.asList("onPageStarted2[true]", "onPageCommitVisible2[true]", "onPageFinished2[true]",
                "onTitleReceived[Ad]", "onLoadError[true, -2, net::ERR, " + START + "]"), events);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        // Starting a new page hides the error view, restores the web view and reports false to the
        // listener.
        client.onPageStarted(view, "https://ad.example/2", null);
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("onPageStarted2[false]", events.get(5));
    }

    @Test
    public void bridgeMessageReachesHostOnUiThreadAndIsAnswered() throws Exception {
        List<String> calls = new ArrayList<>();
        // The handler records the method, its params, whether it ran on the main looper and
        // whether the context points at this view, then returns the method name as its result.
        view.registerBridge("fr", (ctx, method, params) -> {
            calls.add(method + params + (Looper.myLooper() == Looper.getMainLooper()) + (ctx.getWebView() == view));
            return method;
        });
        // The object AdWebView registered under the name fr; jsbridge is called on it
        // reflectively, as page script would call it.
        Object bridge = shadowOf(view).getJavascriptInterface("fr");
        Method send = bridge.getClass().getMethod("jsbridge", String.class);
        send.setAccessible(true);
        // Sends from a background thread, as WebView does for JavaScript interface calls, to show
        // that handling is posted to the UI thread rather than run in place.
        Thread t = new Thread(() -> {
            try {
                send.invoke(bridge, "{\"method\":\"close\",\"params\":{\"a\":1},\"callback\":\"cb\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        // Nothing has run yet, because the handler call is still waiting in the main looper's
        // queue.
        assertTrue(calls.isEmpty());
        idle();
        assertEquals(Arrays.asList("close{\"a\":1}truetrue"), calls);
        // The result goes back to the page by calling the named callback with the result quoted,
        // here cb('close').
        assertEquals("cb('close')", lastJs());
        // A message without params reaches the handler with {}, and with no callback named, no
        // script is evaluated. Text that is not JSON never reaches the handler.
        send.invoke(bridge, "{\"method\":\"track\"}");
        send.invoke(bridge, "not json");
        idle();
        assertEquals(Arrays.asList("close{\"a\":1}truetrue", "track{}truetrue"), calls);
        assertEquals("cb('close')", lastJs());
        // After destroy, incoming messages are no longer dispatched, so the count stays at two.
        view.destroy();
        send.invoke(bridge, "{\"method\":\"late\",\"callback\":\"cb\"}");
        idle();
        assertEquals(2, calls.size());
    }

    @Test
    public void marketLinksAndDownloadsOpenOtherApps() {
        view.startLoad(START);
        // The view takes over a market link and opens it as an intent carrying the same URL.
        String market = "market://details?id=com.game";
        assertTrue(client.shouldOverrideUrlLoading(view, market));
        Intent intent = next();
        assertEquals(market, intent.getDataString());
        // With no store app registered, the intent names no package and leaves the choice to the
        // system.
        assertNull(intent.getPackage());
        // Once com.android.vending handles market links, the intent is pinned to that package.
        handler("com.android.vending", "market", Intent.CATEGORY_DEFAULT);
        assertTrue(client.shouldOverrideUrlLoading(view, market));
        assertEquals("com.android.vending", next().getPackage());
        // Both market openings are reported to the listener.
        assertEquals(Arrays.asList("onMarketOpened", "onMarketOpened"), events);
        // An APK download is handed to another app through a VIEW intent for the download URL.
        shadowOf(view).getDownloadListener().onDownloadStart("https://ad.example/a.apk", "ua", "", "x", 9);
        intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ad.example/a.apk", intent.getDataString());
    }

    @Test
    public void intentAndOtherSchemesLeaveThePage() {
        view.startLoad(START);
        String link = "intent://open/#Intent;scheme=game;package=com.game;"
                + "S.browser_fallback_url=https%3A%2F%2Fad.example%2Ffb;end";
        // No app handles the game scheme yet, so the fallback URL is decoded and loaded in the web
        // view, and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        assertEquals("https://ad.example/fb", shadowOf(view).getLastLoadedUrl());
        assertNull(next());
        handler("com.game", "game", Intent.CATEGORY_BROWSABLE);
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        Intent intent = next();
        assertEquals("game://open/", intent.getDataString());
        assertEquals("com.game", intent.getPackage());
        // Other non-web schemes such as tel: are taken over too and opened with a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:123", intent.getDataString());
    }

    @Test
    public void webLevelRefusesNavigationPastItsLimit() {
        view.startLoad(START);
        // Each allowed navigation is pushed onto the shadow history, so the history grows by one
        // entry per step.
        for (int i = 1; i <= 5; i++) {
            String url = "https://ad.example/" + i;
            assertFalse(client.shouldOverrideUrlLoading(view, url));
            shadowOf(view).pushEntryToHistory(url);
        }
        // Past the limit, further web navigation is refused, and so is a tel: link, which then
        // starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://ad.example/6"));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertNull(next());
    }

    @Test
    public void fileChooserHandsPickedImageToPage() {
        List<Object> got = new ArrayList<>();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Minimal chooser parameters: single-file open mode accepting images, with no capture and
        // no intent of its own.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
        assertTrue(chrome.onShowFileChooser(view, v -> got.add(v == null ? null : Arrays.asList(v)), params));
        assertEquals(Intent.ACTION_PICK, activity.picker.getAction());
        assertEquals("image/*", activity.picker.getType());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Answering the stored listener with RESULT_OK delivers an array holding the picked URI to
        // the page's callback.
        activity.listener.onActivityResult(activity.code, Activity.RESULT_OK, new Intent().setData(uri));
        // A second request answered with RESULT_CANCELED delivers null, as the final assertion
        // shows.
        chrome.onShowFileChooser(view, v -> got.add(v == null ? null : Arrays.asList(v)), params);
        activity.listener.onActivityResult(activity.code, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Arrays.asList(uri), null), got);
    }

    @Test
    public void cachedResourcesAreServedWithTheirContentType() throws Exception {
        // A local server on an ephemeral port serves an HTML page that references logo.png, plus
        // the image itself, each with its own content type.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean page = ex.getRequestURI().getPath().endsWith(".html");
            byte[] body = (page ? "<html><body><img src=\"logo.png\"></body></html>" : "PNG").getBytes();
            ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "image/png");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String[] done = new String[1];
            // Prefetch runs off the test thread, so the loop keeps draining the main looper until
            // a callback fires or ten seconds pass.
            CacheValidator.getInstance(RuntimeEnvironment.getApplication()).prefetchHtml(base + "lp.html",
                    new HtmlResourceParser.LoadCallback() {
                        public void onFailure(String url) {
                            done[0] = "failure";
                        }

                        public void onSuccess(String url, String file) {
                            done[0] = "success";
                        }
                    });
            for (long end = System.currentTimeMillis() + 10000; done[0] == null && System.currentTimeMillis() < end; ) {
                idle();
                Thread.sleep(5);
            }
            assertEquals("success", done[0]);
            // With the server stopped first, any response below can only come from the cache.
            server.stop(0);
            view.startLoad(base + "lp.html");
            // A cached image is served with its stored type image/png and its stored body.
            WebResourceResponse r = client.shouldInterceptRequest(view, base + "logo.png");
            assertEquals("image/png", r.getMimeType());
            assertEquals("PNG", new String(IoUtils.readBytes(r.getData())));
            // The page's stored header text/html; charset=utf-8 is split into mime type text/html
            // and encoding utf-8.
            r = client.shouldInterceptRequest(view, base + "lp.html");
            assertEquals("text/html", r.getMimeType());
            assertEquals("utf-8", r.getEncoding());
            // An uncached URL yields null, which leaves the request to WebView itself.
            assertNull(client.shouldInterceptRequest(view, base + "other.png"));
        } finally {
            server.stop(0);
        }
    }
}
