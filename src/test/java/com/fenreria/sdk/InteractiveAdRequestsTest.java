/*
 * Exercises the four InteractiveAdRequests queries against a local PromoServer started with the
 * host app's key and secret. It checks that answers arrive as typed beans, that server refusals
 * reach onFailure with their code and message, and that a cancelled call reports nothing. Each
 * request reports through a Cb, and await runs the Robolectric main looper until that callback
 * fires, so every check also confirms delivery on the main thread. A fresh server is started
 * before each test and stopped after it; the refusal test restarts it with a different secret
 * partway through.
 */
package com.fenreria.sdk;

import static com.galnoto.deepseafishio.GameApplication.APP_KEY;
import static com.galnoto.deepseafishio.GameApplication.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.sdk.interactive.bean.InteractiveAd;
import com.fenreria.sdk.interactive.bean.LandingPageAd;
import com.fenreria.sdk.interactive.bean.PopupBannerAd;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import promoserver.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class InteractiveAdRequestsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PromoServer server;

    /**
     * Records the outcome handed to a ResponseCallback. Success and failure both go through done,
     * so a success leaves code 0 and a null message, and a failure leaves a null result.
     */
    static class Cb<T> implements ResponseCallback<T> {
        T result;
        int code;
        String message;
        /**
         * Counts deliveries so await can require exactly one; a duplicate callback would show up
         * here as 2.
         */
        int calls;
        /**
         * Set when the callback ran on the main looper's thread, which await asserts.
         */
        boolean main;

        public void onSuccess(T r) {
            done(r, 0, null);
        }

        public void onFailure(int c, String m) {
            done(null, c, m);
        }

        void done(T r, int c, String m) {
            result = r;
            code = c;
            message = m;
            calls++;
            main = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and tearDown stops it after the test.
        server = PromoServer.start(APP_KEY, APP_SECRET);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Loops for up to 20 seconds. Each pass runs whatever has been posted to Robolectric's paused
     * main looper, then sleeps 5 ms so the request thread can progress. A posted callback runs
     * only when idle() is called, so without this loop calls would stay 0.
     */
    private static <T> Cb<T> await(Cb<T> cb) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (cb.calls == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // On timeout calls is still 0 and this fails; a second delivery would fail it too.
        assertEquals(1, cb.calls);
        assertTrue(cb.main);
        return cb;
    }

    @Test
    public void fourQueriesReturnServersAdsAsBeans() throws Exception {
        Cb<LandingPageAd> lp = new Cb<>();
        InteractiveAdRequests.queryLandingPageAd(app, "1001", lp);
        await(lp);
        assertEquals("Spin the lucky wheel", lp.result.getTitle());
        assertEquals("https://cdn.promo-sdk.example/lp/1001/index.html", lp.result.getLandingPageUrl());
        // lastParams gives the parameters the server received for the landing page query, which
        // are compared with device and SDK values.
        Map<String, String> p = server.lastParams();
        String id = DeviceInfo.getInstance().deviceId;
        assertEquals(APP_KEY, p.get("appKey"));
        assertEquals(id, p.get("deviceId"));
        // Both deviceId and uid are expected to carry the same device id.
        assertEquals(id, p.get("uid"));
        assertEquals(NetworkUtil.getNetworkType(app), p.get("network"));
        assertEquals("2.1", p.get("sdkVersion"));
        assertEquals("1001", p.get("widgetId"));
        assertEquals("android", p.get("platform"));

        Cb<PopupBannerAd> pb = new Cb<>();
        InteractiveAdRequests.queryPopupBannerAd(app, "1002", pb);
        assertEquals("https://cdn.promo-sdk.example/popupbanner/1002/popup.png", await(pb).result.getImageUrl());
        assertEquals(1002, pb.result.getWidgetId());

        Cb<InteractiveAd> ia = new Cb<>();
        InteractiveAdRequests.queryInteractiveAd(app, "1003", ia);
        assertEquals("https://cdn.promo-sdk.example/query/1003/icon.gif", await(ia).result.getIconUrl());
        assertEquals(1003, ia.result.getWidgetId());

        Cb<RandomInteractiveAdBean> ri = new Cb<>();
        InteractiveAdRequests.queryRandomInteractiveAd(app, "1004", ri);
        // The random variant returns several icon URLs, and the server answers three for widget
        // 1004.
        assertEquals(3, await(ri).result.getIconUrls().length);
        assertEquals("https://cdn.promo-sdk.example/query-v2/1004/index.html", ri.result.getClickUrl());
    }

    @Test
    public void serverRefusalsReachOnFailureWithCodeAndMessage() throws Exception {
        Cb<InteractiveAd> cb = new Cb<>();
        // Widget 9999 has no ad on the server, so the query fails with 404 and the server's text
        // as the message.
        InteractiveAdRequests.queryInteractiveAd(app, "9999", cb);
        assertEquals(404, await(cb).code);
        assertEquals("no ad for widget 9999", cb.message);

        // The restarted server uses a different secret than the SDK was configured with, so it
        // rejects the request's signature with 401 "bad sign".
        server.stop();
        server = PromoServer.start(APP_KEY, "another-secret");
        cb = new Cb<>();
        InteractiveAdRequests.queryInteractiveAd(app, "1003", cb);
        assertEquals(401, await(cb).code);
        assertEquals("bad sign", cb.message);
    }

    @Test
    public void cancelledCallCallsNothingBack() throws Exception {
        // The main looper is drained first, so any queued work seen later can only be this
        // request's answer.
        shadowOf(Looper.getMainLooper()).idle();
        Cb<LandingPageAd> cb = new Cb<>();
        RequestCall call = InteractiveAdRequests.queryLandingPageAd(app, "1001", cb);
        long deadline = System.currentTimeMillis() + 20000;
        // Waits without idling the looper until the answer is posted; leaving it queued lets
        // cancel run before the callback would be delivered.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertFalse("answer not posted", shadowOf(Looper.getMainLooper()).isIdle());
        // The cancel comes after the answer is queued but before it runs, and idling afterwards
        // must deliver nothing, so calls stays 0.
        call.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cb.calls);
    }
}
