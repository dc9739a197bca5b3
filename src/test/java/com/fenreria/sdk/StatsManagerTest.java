/*
 * Drives StatsManager end to end against an in-process HTTP server that gunzips each POST body and
 * records it with its headers. The test class itself is the StatsConfig: it supplies common
 * params, a length header and the upload URL, and it filters out RewardVideoClickTestEvent, so
 * each five-event batch yields four accepted events. The tests cover a direct upload, storing a
 * failed upload under files/Stats and resending it with startUpload, keeping stored lines when the
 * server is down or refuses, insertEvents with clearStats, and the memory cache used when no Stats
 * folder can be created. setUp clears the singleton by reflection so each init starts fresh.
 */
package com.fenreria.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import com.fenreria.sdk.core.DeviceInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class StatsManagerTest implements StatsManager.StatsConfig {
    /**
     * These lists are shared with the server's handler thread. Both are filled inside one
     * synchronized(bodies) block, so index i in each refers to the same request.
     */
    private final List<JsonObject> bodies = new ArrayList<>();
    private final List<Headers> headers = new ArrayList<>();
    /**
     * Tests change the status and URL while the server's handler and the SDK's upload path read
     * them from other threads.
     */
    private volatile int status = 200;
    private volatile String url;
    private HttpServer server;
    private Application app;
    private File dir;
    private File log;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // versionName is set to 2.1 before onCreate runs, and 2.1 is the app_ver that assertSent
        // expects on every event.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        app.onCreate();
        // Port 0 lets the system pick a free port, which is read back into url after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The handler expects gzip-compressed bodies and stores each as parsed JSON together
            // with its request headers.
            try (InputStream in = new GZIPInputStream(ex.getRequestBody())) {
                JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
                synchronized (bodies) {
                    headers.add(ex.getRequestHeaders());
                    bodies.add(body);
                }
            }
            // Replies with the current status and no body; the tests use 500 and 503 to make an
            // upload fail.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
        dir = new File(app.getFilesDir(), "Stats");
        // The first stored batch is expected in stats_0.log, one JSON event per line.
        log = new File(dir, "stats_0.log");
        // Clears the static instance so init builds a new manager instead of reusing the previous
        // test's one.
        field("instance").set(null, null);
    }

    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = StatsManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Override
    public Map<String, Object> getCommonParams() {
        Map<String, Object> m = new HashMap<>();
        m.put("app_key", "fish");
        m.put("sdk_ver", 7);
        return m;
    }

    @Override
    public String getAppPackage() {
        return app.getPackageName();
    }

    /**
     * Only the RewardVideoClickTestEvent is rejected, so four of the five events in events() pass.
     */
    @Override
    public boolean acceptEvent(StatsEvent event) {
        return !(event instanceof RewardVideoClickTestEvent);
    }

    @Override
    public Map<String, String> getHeaders(String payload) {
        Map<String, String> m = new HashMap<>();
        m.put("X-Len", "" + payload.length());
        return m;
    }

    @Override
    public String getUploadUrl(String payload) {
        return url;
    }

    private static StatsEvent rejected() {
        return new RewardVideoClickTestEvent(RewardVideoClickTestEvent.ExpectedState.EXPECTED, "s", 3, "c", "sid");
    }

    /**
     * The first event is the rejected one; the other four are two interstitial and two
     * rewarded-video events.
     */
    private static StatsEvent[] events() {
        return new StatsEvent[]{rejected(),
                new InterstitialShowEvent("w1", new InterstitialShowEvent.ShowResult(true, 0, "ok", 1500)),
                new InterstitialLoadRequest("w2", new InterstitialLoadRequest.LoadResult(false, 3, "no fill", 200)),
                new RewardVideoLoad("w3", new RewardVideoLoad.Result(true, 0, "ok", 2000)),
                new RewardVideoClickEvent(RewardVideoClickEvent.RewardVideoArea.ALL, "s", 5, "c", "p", "sid")};
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 seconds.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private int received() {
        synchronized (bodies) {
            return bodies.size();
        }
    }

    private List<String> lines() throws Exception {
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }

    private void awaitStored(int n) throws Exception {
        // Requiring a trailing newline as well as n lines waits until the last line has been
        // written completely.
        await(() -> lines().size() == n && Files.readString(log.toPath()).endsWith("\n"));
    }

    /**
     * Checks request i: the common params at the top level, gzip encoding, the X-Len header, and
     * events grouped under productItemsMap by module in insertion order. The module appears only
     * as the map key; each event itself carries uid, os_ver and app_ver.
     */
    private void assertSent(int i) {
        JsonObject body = bodies.get(i);
        assertEquals("fish", body.get("app_key").getAsString());
        assertEquals(7, body.get("sdk_ver").getAsInt());
        assertEquals("gzip", headers.get(i).getFirst("Content-Encoding"));
        assertEquals("" + body.toString().length(), headers.get(i).getFirst("X-Len"));
        JsonObject map = body.getAsJsonObject("productItemsMap");
        assertEquals(2, map.size());
        JsonArray inter = map.getAsJsonArray("adflysdk_interstitial");
        JsonArray video = map.getAsJsonArray("adflysdk_rewarded_video");
        assertEquals(Arrays.asList("show", "load"), names(inter));
        assertEquals(Arrays.asList("rewardVideoLoad", "rewardVideoClick"), names(video));
        JsonObject show = inter.get(0).getAsJsonObject();
        assertEquals("w1", show.get("wid").getAsString());
        // The show result was built with 1500 and arrives as 1.5, so the duration is sent in
        // seconds.
        assertEquals(1.5, show.getAsJsonObject("result").get("duration").getAsDouble(), 1e-6);
        assertEquals("no fill", inter.get(1).getAsJsonObject().getAsJsonObject("result").get("msg").getAsString());
        assertEquals("w3", video.get(0).getAsJsonObject().get("wid").getAsString());
        assertEquals("all", video.get(1).getAsJsonObject().get("area").getAsString());
        // The video events are appended to inter only so one loop can check the per-event fields
        // of all four.
        inter.addAll(video);
        for (JsonElement e : inter) {
            JsonObject o = e.getAsJsonObject();
            assertFalse(o.has("module"));
            assertEquals(DeviceInfo.getInstance().deviceId, o.get("uid").getAsString());
            assertEquals(Build.VERSION.RELEASE, o.get("os_ver").getAsString());
            assertEquals("2.1", o.get("app_ver").getAsString());
        }
    }

    private static List<String> names(JsonArray a) {
        List<String> l = new ArrayList<>();
        a.forEach(e -> l.add(e.getAsJsonObject().get("event").getAsString()));
        return l;
    }

    @Test
    public void uploadEventsPostsAcceptedEventsGroupedByModule() throws Exception {
        StatsManager.init(app, this);
        StatsManager.uploadEvents(events());
        await(() -> received() == 1);
        assertSent(0);
        assertEquals("application/json;charset=UTF-8", headers.get(0).getFirst("Content-Type"));
    }

    @Test
    public void failedUploadIsStoredAndStartUploadSendsAndDeletesIt() throws Exception {
        // With status 500 the upload fails. The four accepted events must then be in stats_0.log,
        // after exactly one request reached the server.
        status = 500;
        StatsManager.init(app, this);
        StatsManager.uploadEvents(events());
        awaitStored(4);
        assertEquals(1, received());
        status = 200;
        // startUpload resends the stored log, and after it succeeds the Stats folder must be
        // empty.
        StatsManager.startUpload();
        await(() -> received() == 2 && dir.list().length == 0);
        assertSent(1);
    }

    @Test
    public void storedLogsStayWhenTheServerIsDownOrRefuses() throws Exception {
        // Binding a ServerSocket and then closing it gives a port with nothing listening, so the
        // first upload cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + s.getLocalPort() + "/stats";
        }
        StatsManager.init(app, this);
        StatsManager.uploadEvents(events());
        awaitStored(4);
        List<String> stored = lines();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
        status = 503;
        StatsManager.startUpload();
        // Waits until no stats_0.log.uploading file remains and stats_0.log exists; after the 503
        // reply the stored lines must be exactly as before.
        await(() -> received() == 1 && !new File(dir, "stats_0.log.uploading").exists() && log.exists());
        assertEquals(stored, lines());
        assertSent(0);
    }

    @Test
    public void insertEventsStoresAcceptedEventsAndClearStatsRemovesThem() throws Exception {
        StatsManager.init(app, this);
        // insertEvents only stores events; the final received() check of 0 confirms that no
        // request was sent.
        StatsManager.insertEvents(events());
        awaitStored(4);
        List<String> names = new ArrayList<>();
        for (String line : lines()) {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            names.add(o.get("module").getAsString() + "/" + o.get("event").getAsString());
        }
        assertEquals(Arrays.asList("adflysdk_interstitial/show", "adflysdk_interstitial/load",
                "adflysdk_rewarded_video/rewardVideoLoad", "adflysdk_rewarded_video/rewardVideoClick"), names);
        // A leftover .uploading file shows that clearStats removes it too and leaves the folder
        // empty.
        assertTrue(new File(dir, "stats_0.log.uploading").createNewFile());
        StatsManager.clearStats();
        await(() -> dir.list().length == 0);
        assertEquals(0, received());
    }

    @Test
    public void withoutStatsFolderEventsWaitInMemoryUntilUploaded() throws Exception {
        // Plain files named Stats in both the files dir and the external cache dir block both
        // folder locations, so the manager has to fall back to its memory cache.
        assertTrue(dir.createNewFile());
        assertTrue(new File(app.getExternalCacheDir(), "Stats").createNewFile());
        StatsManager.init(app, this);
        // Reads the private memoryCache of the instance that init created.
        MemoryLogCache cache = (MemoryLogCache) field("memoryCache").get(field("instance").get(null));
        StatsManager.insertEvents(events());
        // The four accepted events are expected as four lines of the single entry memory_0.
        await(() -> cache.getFileNames().size() == 1 && cache.readContent("memory_0").split("\n").length == 4);
        StatsManager.startUpload();
        // Once the upload succeeds, memory_0 reads as null and the cache lists no names.
        await(() -> received() == 1 && cache.readContent("memory_0") == null);
        assertSent(0);
        assertTrue(cache.getFileNames().isEmpty());
    }
}
