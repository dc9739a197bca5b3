/*
 * Integration tests for the offline page cache. CacheValidator prefetches a page and its
 * subresources from a local HTTP server into cache/offlineweb, storing response headers and a
 * per-page config that PageStore reads back. It serves entries while fresh, revalidates them with
 * ETags once aged, trims the cache, and hands background refreshes to CacheUpdater. The server
 * counts every request per path, so tests can tell network from cache. Each test clears those
 * counts and resets the CacheValidator singleton, while files on disk persist across restarts
 * within a test, which is how reloading from disk is exercised.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheValidatorTest {
    /**
     * Page with a relative stylesheet, a root-relative script, a relative image and an inline
     * data: image. The data: image is never requested, so five paths are fetched in all, counting
     * the background image named inside the CSS.
     */
    private static final String PAGE = "<html><head><link rel=\"stylesheet\" href=\"css/s.css\"><script src=\"/j.js\"></script>"
            + "</head><body><img src=\"i.png\"><img src=\"data:image/png;base64,iVBORw0KGgo=\"></body></html>";
    /**
     * Paths the server knows; anything else gets a 404. Map.of takes at most ten pairs, so the
     * rest are added in the static block.
     */
    private static final Map<String, String> BODY = new HashMap<>(Map.of("/p.html", PAGE, "/e.html", PAGE, "/b.html", "<html>b</html>",
            "/q.html", "<html>q</html>", "/css/s.css", "body {\n  background: url(\"b.png\");\n}\n", "/css/b.png", "B",
            "/i.png", "I", "/j.js", "J"));
    static {
        // r.html uses a protocol-relative image, which the server rewrites to its own host and
        // port, and a stylesheet whose url() forms are unquoted and single-quoted.
        BODY.putAll(Map.of("/r.html", "<html><body><img src=\"//host/r.png\"><link rel=\"stylesheet\" href=\"css/r.css\"></body></html>",
                "/css/r.css", ".a{background:url(x.png)}.b{background-image:url('y.png')}", "/r.png", "R", "/css/x.png", "X", "/css/y.png", "Y"));
    }
    /**
     * Requests per path, plus a 304 key for conditional hits. The map is written on server threads
     * and read by the tests, hence a concurrent map.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private static HttpServer server;
    private Application app;
    private CacheValidator cv;
    private File dir;

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String body = BODY.get(path);
            body = body == null ? null : body.replace("//host/", url("/").substring("http:".length()));
            hits.merge(path, 1, Integer::sum);
            // Every response, 404 and 304 included, carries a 60-second max-age and ETag v1.
            x.getResponseHeaders().add("Cache-Control", "public, max-age=60");
            x.getResponseHeaders().add("ETag", "\"v1\"");
            if (body == null) {
                x.sendResponseHeaders(404, -1);
            } else if ("\"v1\"".equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
                hits.merge("304", 1, Integer::sum);
                x.sendResponseHeaders(304, -1);
            } else {
                x.sendResponseHeaders(200, body.length());
                x.getResponseBody().write(body.getBytes());
            }
            x.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        hits.clear();
        app = RuntimeEnvironment.getApplication();
        // Directory where CacheValidator keeps cached bodies, header files and page configs.
        dir = new File(app.getCacheDir(), "offlineweb");
        restart();
    }

    @Test
    public void prefetchStoresPageResourcesHeadersAndConfig() throws Exception {
        // Prefetch succeeds and fetches exactly the page, its stylesheet, script and image, and
        // the CSS background image.
        assertEquals("ok " + url("/p.html"), prefetch("/p.html"));
        assertEquals(Set.of("/p.html", "/css/s.css", "/j.js", "/i.png", "/css/b.png"), new HashSet<>(hits.keySet()));
        for (String path : hits.keySet()) {
            assertEquals(BODY.get(path), new String(Files.readAllBytes(cached(path).toPath())));
            // Stored headers come back under the key Cache-control.
            assertEquals(List.of("public, max-age=60"), cv.getResponseHeaders(url(path)).get("Cache-control"));
        }
        assertTrue(config("/p.html").isFile());
        // Eleven entries fit five bodies, their five _headers files and the page's one config
        // file.
        assertEquals(11, dir.list().length);
        // Prefetching with script excluded still reports success.
        assertEquals("ok " + url("/e.html"), prefetch("/e.html", "script"));

        PageStore store = new PageStore(app);
        boolean[] ready = new boolean[1];
        // PageStore loads configs asynchronously, so the test waits for its ready callback before
        // querying.
        store.setOnReadyListener(() -> ready[0] = true);
        await(() -> ready[0]);
        CachedPage page = store.getPage(url("/p.html"));
        assertEquals(cached("/p.html").getPath(), page.getHtmlResource().getPath());
        // Four resources: the stylesheet, script, image and CSS background image, each stored at
        // the file name derived from its URL.
        assertEquals(4, page.getResources().size());
        for (CachedPage.CachedResource res : page.getResources()) {
            assertEquals(cached(res.getUrl().substring(url("").length())).getPath(), res.getPath());
        }
        CachedPage excluded = store.getPage(url("/e.html"));
        // The excluded script is absent from e.html's record, while the other resources remain.
        assertNull(excluded.getResource(url("/j.js")));
        assertNotNull(excluded.getResource(url("/css/b.png")).getPath());

        // Protocol-relative and CSS url() references are resolved and cached, and openHtml serves
        // each one under its page.
        assertEquals("ok " + url("/r.html"), prefetch("/r.html"));
        for (String path : List.of("/r.png", "/css/x.png", "/css/y.png")) {
            assertEquals(BODY.get(path), read(cv.openHtml(url("/r.html"), url(path))));
        }
    }

    @Test
    public void servesCacheWhileFreshAndRevalidatesWhenExpired() throws Exception {
        prefetch("/p.html");
        String p = url("/p.html");
        assertTrue(cv.isCached(p));
        assertFalse(cv.isCached(url("/q.html")));
        assertEquals("I", read(cv.openHtml(p, url("/i.png"))));
        // A fresh page is served without another request, so the page count stays at one.
        assertEquals(PAGE, read(cv.openHtmlWithFetch(p, null, true)));
        assertFalse(cv.needsRefresh(store().getPage(p)));
        assertEquals(1, (int) hits.get("/p.html"));

        // Rewriting the stored response time and the config's update time to 1 makes the entry
        // look long expired.
        age(new File(cached("/p.html") + "_headers"), "Response-Time\":\\[\"\\d+", "Response-Time\":[\"1");
        age(config("/p.html"), "updated_time\":\\d+", "updated_time\":1");
        assertTrue(cv.needsRefresh(store().getPage(p)));
        // Restarting forces the aged files to be read again from disk; the wait covers
        // asynchronous config loading.
        restart();
        await(() -> (Boolean) get(CacheValidator.class, cv, "configsLoaded"));
        // The expired page is revalidated with one more request, answered 304, and the cached body
        // is still returned.
        assertEquals(PAGE, read(cv.openHtmlWithFetch(p, null, true)));
        assertEquals(2, (int) hits.get("/p.html"));
        assertEquals(1, (int) hits.get("304"));

        // An uncached page streams from the network through a CachingInputStream, which writes the
        // cache as it is read. The config appears after reading, and a second open needs no
        // request.
        InputStream in = cv.openHtmlWithFetch(url("/q.html"), null, true);
        assertTrue(in instanceof ResourceLoader.CachingInputStream);
        assertEquals("<html>q</html>", read(in));
        await(() -> config("/q.html").isFile());
        assertEquals("<html>q</html>", read(cv.openHtmlWithFetch(url("/q.html"), null, true)));
        assertEquals(1, (int) hits.get("/q.html"));

        // one loader opens a second page before the first one is saved
        ResourceLoader loader = new ResourceLoader(app, store(), (HttpFetcher) get(CacheValidator.class, cv, "resourceDownloader"),
                (CacheFileManager) get(CacheValidator.class, cv, "fileStore"));
        // Both pages are opened before either is read; e.html is read and saved first, then
        // b.html.
        InputStream e = loader.openUrl(url("/e.html"), null, true);
        InputStream b = loader.openUrl(url("/b.html"), null, true);
        assertEquals(PAGE, read(e));
        await(() -> config("/e.html").isFile());
        assertEquals("<html>b</html>", read(b));
        await(() -> config("/b.html").isFile());
        await(() -> store().getPage(url("/b.html")) != null && store().getPage(url("/e.html")) != null);
        // Resource lists stay separate: three for e.html and none for b.html, which references
        // nothing.
        assertEquals(3, store().getPage(url("/e.html")).getResources().size());
        assertTrue(store().getPage(url("/b.html")).getResources().isEmpty());
    }

    @Test
    public void readAheadStreamHandsOnEachChunkAndStopsReadingOnceClosed() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        // Source stream whose first and second bulk reads block on separate latches. Its
        // single-byte read throws, so the read-ahead must use the array form.
        InputStream body = new InputStream() {
            private int reads;

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b) throws IOException {
                try {
                    (reads++ == 0 ? first : second).await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                b[0] = 'x';
                return 1;
            }
        };
        // Connection stub that reports 200 and returns the blocking stream without any network
        // access.
        HttpURLConnection connection = new HttpURLConnection(new URL(url("/"))) {
            @Override
            public int getResponseCode() {
                return 200;
            }

            @Override
            public InputStream getInputStream() {
                return body;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
        ExecutorService consumer = Executors.newSingleThreadExecutor();
        try {
            ResourceLoader.ReadAheadInputStream in = new ResourceLoader.ReadAheadInputStream(new HttpResponse(connection));
            // The consumer blocks in read until the first chunk is released; the sleep lets it
            // start waiting first.
            Future<Integer> firstByte = consumer.submit(() -> in.read());
            Thread.sleep(200);
            first.countDown();
            // the chunk is handed on while the source still waits for the next one
            assertEquals('x', (int) firstByte.get(3, TimeUnit.SECONDS));

            // The background reader thread is fetched reflectively so the test can watch it end
            // and catch any exception it throws.
            Thread reader = (Thread) get(ResourceLoader.ReadAheadInputStream.class, in, "readerThread");
            Throwable[] died = new Throwable[1];
            reader.setUncaughtExceptionHandler((t, error) -> died[0] = error);
            // After closing and then releasing the second read, the reader must exit within three
            // seconds without throwing, and later reads return end of stream.
            in.close();
            second.countDown();
            reader.join(3000);
            assertFalse(reader.isAlive());
            assertNull(died[0]);
            assertEquals(-1, in.read());
        } finally {
            // Releases both latches even on failure, so no thread stays blocked.
            first.countDown();
            second.countDown();
            consumer.shutdownNow();
        }
    }

    @Test
    public void freeCacheDropsStrayFilesAndOldestPagesAndEvictRemovesPage() throws Exception {
        // Two pages are cached. Then a stray file is added, one image grows to 11 << 20 bytes (11
        // MiB), and b.html's body is dated 1000 ms after the epoch, making it the oldest.
        prefetch("/p.html");
        prefetch("/b.html");
        File junk = new File(dir, "junk");
        Files.write(junk.toPath(), new byte[1]);
        try (RandomAccessFile big = new RandomAccessFile(cached("/i.png"), "rw")) {
            big.setLength(11 << 20);
        }
        assertTrue(cached("/b.html").setLastModified(1000));
        restart();
        // Freeing the cache removes the stray file and the old page, both body and config, while
        // p.html and its enlarged image stay.
        cv.startFreeCache();
        await(() -> !config("/b.html").exists());
        assertFalse(junk.exists() || cached("/b.html").exists());
        assertTrue(config("/p.html").isFile() && cached("/i.png").isFile());

        // Evicting the remaining page leaves the cache directory empty.
        cv.evictHtml(url("/p.html"));
        assertFalse(cv.isCached(url("/p.html")));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void updaterRunsWhenHostGoesToBackgroundWithoutRefetching() throws Exception {
        prefetch("/p.html");
        Map<String, Integer> before = new HashMap<>(hits);
        CacheUpdater updater = updater();
        // Starting and then stopping an activity sends the app to the background, which records an
        // update start time.
        Robolectric.buildActivity(Activity.class).setup().stop();
        assertTrue((Long) get(CacheUpdater.class, updater, "updateStartTime") > 0);
        assertFalse(updater.isUpdating());
        // With everything fresh, update leaves nothing in progress and makes no requests.
        updater.update();
        assertFalse(updater.isUpdating());
        assertEquals(before, hits);

        // With offline_refresh turned off, a new CacheValidator registers no further CacheUpdater,
        // so the last one found is still the old instance.
        app.getSharedPreferences("fenreria_sdk", 0).edit().putBoolean("offline_refresh", false).commit();
        restart();
        assertSame(updater, updater());
    }

    @Test
    public void updaterRefreshesStalePages() throws Exception {
        prefetch("/p.html");
        // Same aging as above, so the page counts as stale after the restart.
        age(new File(cached("/p.html") + "_headers"), "Response-Time\":\\[\"\\d+", "Response-Time\":[\"1");
        age(config("/p.html"), "updated_time\":\\d+", "updated_time\":1");
        restart();
        await(() -> (Boolean) get(CacheValidator.class, cv, "configsLoaded"));
        CacheUpdater updater = updater();
        // update works in the background; once it finishes, the page has been requested a second
        // time.
        updater.update();
        await(() -> !updater.isUpdating());
        assertEquals(2, (int) hits.get("/p.html"));
    }

    @Test
    public void errorPaths() throws Exception {
        // A page that returns 404 fails to prefetch, writes no config and cannot be opened.
        assertEquals("fail " + url("/none.html"), prefetch("/none.html"));
        assertFalse(config("/none.html").exists());
        assertNull(cv.openHtmlWithFetch(url("/none.html"), null, true));

        String[] first = new String[1];
        String[] second = new String[1];
        // A second prefetch of a URL already in flight fails at once, before the first completes,
        // and causes no extra request.
        cv.prefetchHtml(url("/p.html"), callback(first));
        cv.prefetchHtml(url("/p.html"), callback(second));
        assertEquals("fail " + url("/p.html"), second[0]);
        await(() -> first[0] != null);
        assertEquals("ok " + url("/p.html"), first[0]);
        assertEquals(1, (int) hits.get("/p.html"));

        // openHtml returns null for a resource the page does not have and for a page that is not
        // cached.
        assertNull(cv.openHtml(url("/p.html"), url("/x.png")));
        assertNull(cv.openHtml(url("/q.html"), url("/i.png")));
        // An empty page record counts as needing refresh.
        assertTrue(cv.needsRefresh(new CachedPage()));
    }

    /**
     * Drops the singleton, so the next getInstance builds a new validator that reads the cache
     * directory again.
     */
    private void restart() throws Exception {
        Field f = CacheValidator.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        cv = CacheValidator.getInstance(app);
    }

    private PageStore store() {
        return (PageStore) get(CacheValidator.class, cv, "configStore");
    }

    /**
     * Scans the application's registered lifecycle callbacks for an inner class of CacheUpdater
     * and reads its outer instance through the this$0 field; the last match wins.
     */
    private CacheUpdater updater() {
        CacheUpdater found = null;
        for (Object c : (List<?>) get(Application.class, app, "mActivityLifecycleCallbacks")) {
            if (c.getClass().getEnclosingClass() == CacheUpdater.class) {
                found = (CacheUpdater) get(c.getClass(), c, "this$0");
            }
        }
        assertNotNull(found);
        return found;
    }

    /**
     * Reads a field declared on the given class, which may be an inner or other class than the
     * object's own, and turns reflection failures into test failures.
     */
    private static Object get(Class<?> type, Object o, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Cache file for a URL, named as FileUtils derives it.
     */
    private File cached(String path) {
        return new File(dir, FileUtils.buildCacheKey(url(path), true));
    }

    private File config(String path) {
        return new File(dir, OfflineConfigStore.getConfigFileName(url(path)));
    }

    /**
     * Rewrites a stored file in place with a regex, used to backdate timestamps.
     */
    private static void age(File f, String regex, String to) throws IOException {
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replaceAll(regex, to));
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream once everything has been read.
        try (in) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Polls for up to 20 seconds, draining the main looper between checks so callbacks posted
     * there can run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static HtmlResourceParser.LoadCallback callback(String[] result) {
        return new HtmlResourceParser.LoadCallback() {
            @Override
            public void onFailure(String url) {
                result[0] = "fail " + url;
            }

            @Override
            public void onSuccess(String url, String file) {
                result[0] = "ok " + url;
            }
        };
    }

    /**
     * Uses prefetchHtmlWithResources only when exclusions are given, and returns ok or fail
     * followed by the URL.
     */
    private String prefetch(String path, String... excluded) throws InterruptedException {
        String[] result = new String[1];
        if (excluded.length == 0) {
            cv.prefetchHtml(url(path), callback(result));
        } else {
            cv.prefetchHtmlWithResources(url(path), excluded, callback(result));
        }
        await(() -> result[0] != null);
        return result[0];
    }
}
