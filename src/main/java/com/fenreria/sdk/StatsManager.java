package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * 数据上报接口
 */
public class StatsManager {

    private final StatsConfig config;
    private final MemoryLogCache memoryCache;
    private final FileLogStore logStore;

    private final ExecutorService serialExecutor;
    private final ExecutorService cachedExecutor;

    /**
     * Set once by init. Every static entry point does nothing until then.
     */
    private static StatsManager instance;

    private StatsManager(Context context, StatsConfig config) {
        this.config = config;
        // May be null when neither directory can be created.
        String logDirPath = ensureStatsDir(context);
        memoryCache = new MemoryLogCache();

        String packageName = config.getAppPackage();
        if (packageName == null) {
            packageName = readProcessName();
        }
        // True only when the configured package, or failing that the running process name, equals
        // the app package.
        boolean mainProcess = TextUtils.equals(packageName, context.getPackageName());
        logStore = new FileLogStore(mainProcess, packageName, logDirPath);

        // The single thread orders store writes, clears and file listings; the pool runs uploads
        // in parallel.
        serialExecutor = Executors.newSingleThreadExecutor();
        cachedExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Tries the internal files directory first and the external cache directory as a fallback.
     * Permission bits are set only on a directory this call creates.
     */
    private static String ensureStatsDir(Context context) {
        File statsDir = new File(context.getFilesDir() + File.separator + "Stats");
        if (!(statsDir.exists() && statsDir.isDirectory())) {
            if (statsDir.mkdirs()) {
                statsDir.setReadable(true, false);
                statsDir.setExecutable(true, false);
            } else {
                statsDir = null;
            }
        }

        if (statsDir == null) {
            statsDir = new File(context.getExternalCacheDir() + File.separator + "Stats");
            if (!(statsDir.exists() && statsDir.isDirectory())) {
                if (statsDir.mkdirs()) {
                    statsDir.setReadable(true, false);
                    statsDir.setExecutable(true, false);
                } else {
                    statsDir = null;
                }
            }
        }

        return statsDir != null ? statsDir.getAbsolutePath() : null;
    }

    /**
     * Only the first call takes effect; later configs are ignored.
     */
    public static void init(Context context, StatsConfig config) {
        if (instance == null) {
            instance = new StatsManager(context, config);
        }
    }

    /**
     * Common params of String, Boolean, Number or Character type become top-level fields; other
     * values are dropped. Events are grouped by their "module" field, which is removed from each
     * event. For example, {module:a,x:1}, {module:b} and {module:a,y:2} give
     * "productItemsMap":{"a":[{"x":1},{"y":2}],"b":[{}]}. Non-object events and events without a
     * module are skipped.
     */
    private static String buildPayload(StatsConfig config, JsonElement[] events) {
        JsonObject commonObj = new JsonObject();
        Map<String, Object> commonParams = config.getCommonParams();
        for (Map.Entry<String, Object> entry : commonParams.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                commonObj.addProperty(key, (String) value);
            } else if (value instanceof Boolean) {
                commonObj.addProperty(key, (Boolean) value);
            } else if (value instanceof Number) {
                commonObj.addProperty(key, (Number) value);
            } else if (value instanceof Character) {
                commonObj.addProperty(key, (Character) value);
            }
        }

        Map<String, JsonArray> moduleEvents = new HashMap<>();
        for (JsonElement event : events) {
            try {
                if (event.isJsonObject()) {
                    JsonObject eventObject = event.getAsJsonObject();
                    String module = eventObject.get("module").getAsString();
                    eventObject.remove("module");
                    JsonArray moduleList = moduleEvents.get(module);
                    if (moduleList == null) {
                        moduleList = new JsonArray();
                        moduleEvents.put(module, moduleList);
                    }
                    moduleList.add(eventObject);
                }
            } catch (Exception e) {
            }
        }

        JsonObject moduleObject = new JsonObject();
        for (Map.Entry<String, JsonArray> moduleEvent : moduleEvents.entrySet()) {
            moduleObject.add(moduleEvent.getKey(), moduleEvent.getValue());
        }
        commonObj.add("productItemsMap", moduleObject);

        return commonObj.toString();
    }

    /**
     * Events whose conversion throws are left out.
     */
    private static String buildPayloadFromEvents(StatsConfig config, StatsEvent[] events) {
        List<JsonElement> jsonElements = new LinkedList<JsonElement>();
        for (StatsEvent event : events) {
            try {
                jsonElements.add(event.toJson());
            } catch (Exception e) {
            }
        }

        return buildPayload(config, jsonElements.toArray(new JsonElement[]{}));
    }

    /**
     * Lines that are not valid JSON are left out.
     */
    private static String buildPayloadFromStrings(StatsConfig config, String[] events) {
        List<JsonElement> jsonElements = new LinkedList<JsonElement>();
        for (String item : events) {
            try {
                jsonElements.add(JsonParser.parseString(item));
            } catch (Exception e) {
            }
        }

        return buildPayload(config, jsonElements.toArray(new JsonElement[]{}));
    }

    /**
     * Runs on the serial executor, so it returns before anything is stored.
     */
    public static void insertEvents(final StatsEvent[] events) {
        if (!isInitialized()) {
            return;
        }

        instance.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (StatsEvent event : events) {
                    insertEvent(event);
                }
            }
        });
    }

    private static void insertEvent(StatsEvent event) {
        if (!isInitialized()) {
            return;
        }

        if (!isValidEvent(event)) {
            Log.w("Stats", "event not insert: " + event.getEventName());
            return;
        }

        String logText = event.toJson().toString();

        // fall back to the memory cache when the file store rejects the log
        if (!instance.logStore.insert(0, logText)) {
            Log.e("Stats", "disk log cache insert error");
            instance.memoryCache.insert(0, logText);
        }
    }

    /**
     * Filtering happens on the caller's thread; rejected events are dropped, not stored.
     */
    public static void uploadEvents(StatsEvent[] events) {
        if (!isInitialized()) {
            return;
        }

        List<StatsEvent> validEvents = new ArrayList<StatsEvent>();
        for (StatsEvent event : events) {
            if (!isValidEvent(event)) {
                Log.w("Stats", "event not insert: " + event.getEventName());
                continue;
            }
            validEvents.add(event);
        }
        instance.cachedExecutor.execute(new EventUploadTask(instance.config, validEvents.toArray(new StatsEvent[]{})));
    }

    private static boolean isInitialized() {
        if (instance == null) {
            Log.e("FenreRia", "Stats not initialized.");
            return false;
        }
        return true;
    }

    private static class EventUploadTask implements Runnable {

        private final StatsConfig config;
        private final StatsEvent[] events;

        public EventUploadTask(StatsConfig config, StatsEvent[] events) {
            this.config = config;
            this.events = events;
        }

        @Override
        public void run() {
            try {
                // Nothing is sent when every event was filtered out.
                if (events.length == 0) {
                    return;
                }

                String payload = buildPayloadFromEvents(config, events);

                // Android's default charset is UTF-8, matching the declared charset.
                byte[] plainBody = payload.getBytes();
                // gzip returns null on failure; the plain body is then sent without
                // Content-Encoding.
                byte[] gzipBody = gzip(plainBody);

                // The URL and headers are built from the uncompressed payload text.
                String requestURL = config.getUploadUrl(payload);

                HttpClient.Builder client = new HttpClient.Builder(requestURL);
                client.addHeader("Content-Type", "application/json;charset=UTF-8");
                if (gzipBody != null) {
                    client.setBody(gzipBody);
                    client.addHeader("Content-Encoding", "gzip");
                } else {
                    client.setBody(plainBody);
                }
                Map<String, String> requestHeaders = config.getHeaders(payload);
                if (null != requestHeaders) {
                    for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                        client.addHeader(header.getKey(), header.getValue());
                    }
                }

                HttpClient.Response response = client
                        .build()
                        .execute();
                int statusCode = response.statusCode;
                // Any status other than 200, other 2xx included, stores the events for a later
                // file upload.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    insertEvents(events);
                    Log.e("Stats", "UploadStats, upload failed: " + statusCode + ", saveEvents2Store.");
                }
            } catch (Exception e) {
                insertEvents(events);
                Log.e("Stats", "UploadStats, upload failed: " + e.getMessage() + ", saveEvents2Store.");
            }
        }
    }

    /**
     * Uploads one stored file per request. The file is marked first, any failure restores its
     * name, and it is deleted only on 200.
     */
    private static class FileUploadTask implements Runnable {

        private final StatsConfig config;
        private final LogStore store;
        private final String fileName;

        public FileUploadTask(StatsConfig config, LogStore store, String fileName) {
            this.config = config;
            this.store = store;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            store.markUploading(fileName);

            try {
                String contentText = store.readContent(fileName);
                // Unreadable content is restored without sending a request.
                if (contentText == null) {
                    store.resumeFileName(fileName);
                    return;
                }

                // Each line holds one JSON event.
                String[] contentList = contentText.split("\n");
                String payload = buildPayloadFromStrings(config, contentList);

                byte[] plainBody = payload.getBytes();
                byte[] gzipBody = gzip(plainBody);

                String requestURL = config.getUploadUrl(payload);

                HttpClient.Builder client = new HttpClient.Builder(requestURL);
                client.addHeader("Content-Type", "application/json;charset=UTF-8");
                if (gzipBody != null) {
                    client.setBody(gzipBody);
                    client.addHeader("Content-Encoding", "gzip");
                } else {
                    client.setBody(plainBody);
                }
                Map<String, String> requestHeaders = config.getHeaders(payload);
                if (null != requestHeaders) {
                    for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                        client.addHeader(header.getKey(), header.getValue());
                    }
                }

                HttpClient.Response response = client
                        .build()
                        .execute();
                int statusCode = response.statusCode;
                String message = response.message;
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    store.deleteFile(fileName);
                } else {
                    boolean resumeResult = store.resumeFileName(fileName);
                    Log.e("Stats", fileName + ", upload failed: " + statusCode + message + ", resume file name: " + resumeResult);
                }
            } catch (Exception e) {
                boolean resumeResult = store.resumeFileName(fileName);
                Log.e("Stats", fileName + ", upload failed: " + e.getMessage() + ", resume file name: " + resumeResult);
            }
        }
    }

    public static void startUpload() {
        if (!isInitialized()) {
            return;
        }

        StatsConfig config = instance.config;
        // Nothing is uploaded unless the config yields a URL for a null payload.
        if (config == null || TextUtils.isEmpty(config.getUploadUrl(null))) {
            Log.e("Stats", "startUpload, request url is empty.");
            return;
        }

        // Upload previous memory cache
        for (String fileName : instance.memoryCache.getFileNames()) {
            // Memory-cache files are listed on the caller's thread.
            instance.cachedExecutor.execute(new FileUploadTask(instance.config, instance.memoryCache, fileName));
        }

        // Upload previous logs
        instance.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Listed on the serial executor, so inserts queued before this call run first.
                for (String fileName : instance.logStore.getFileNames()) {
                    instance.cachedExecutor.execute(new FileUploadTask(instance.config, instance.logStore, fileName));
                }
            }
        });
    }

    public static void clearStats() {
        if (!isInitialized()) {
            return;
        }

        // Queued behind pending inserts; uploads already running are not stopped.
        instance.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                instance.memoryCache.clear();
                instance.logStore.clear();
            }
        });
    }

    /**
     * Needs a non-null instance; every caller checks isInitialized first.
     */
    private static boolean isValidEvent(StatsEvent event) {
        return instance.config.acceptEvent(event);
    }

    /**
     * Returns null on any failure.
     */
    private static byte[] gzip(byte[] data) {
        GZIPOutputStream gzip = null;
        byte[] result = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(os);
            gzip.write(data);
            gzip.flush();
            // Closing writes the gzip trailer, so it must come before toByteArray. Clearing the
            // reference keeps the finally block from closing twice.
            gzip.close();
            gzip = null;
            result = os.toByteArray();
        } catch (Exception e) {
            Log.e("Stats", e.getMessage());
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception e) {
                    Log.e("Stats", e.getMessage());
                }
            }
        }

        return result;
    }

    private static String readProcessName() {
        try {
            int pid = android.os.Process.myPid();
            File proFile = new File("/proc/" + pid + "/cmdline");
            try (BufferedReader br = new BufferedReader(new FileReader(proFile))) {
                // cmdline ends in NUL bytes; trim() strips them because it removes every char up
                // to U+0020. An empty file makes readLine return null, and the exception path then
                // returns null.
                return br.readLine().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Contract as used by FileUploadTask: markUploading before reading, resumeFileName to put a
     * file back after failure, deleteFile after success.
     */
    interface LogStore {

        boolean resumeFileName(String fileName);

        boolean markUploading(String fileName);

        boolean deleteFile(String fileName);

        String readContent(String fileName);

    }

    public interface StatsConfig {
        Map<String, Object> getCommonParams();

        String getAppPackage();

        boolean acceptEvent(StatsEvent event);

        Map<String, String> getHeaders(String statsPayload);

        /**
         * startUpload calls this with null to check that uploading is configured.
         */
        String getUploadUrl(String statsPayload);

    }
}
