/*
 * Serves page and subresource bytes from a disk cache, with the network as fallback. `openUrl`
 * starts a fresh index for the URL and fetches it. A 304 serves the cached file and refreshes the
 * stored headers and update time. A 2xx main document is wrapped in `CachingInputStream`, which
 * buffers what is read and, on close, writes the file, records its path and indexes subresources
 * parsed from the HTML. Other 2xx bodies stream through `ReadAheadInputStream`, whose background
 * thread queues 1 KB chunks for `read()`. `open` and `readResource` read only from cache: the page
 * file, or a subresource path stored under its parent page.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceLoader {

    private final static String TAG = "u2";

    private Context context;
    private HttpFetcher fetcher;
    private PageStore pageStore;
    private CacheFileManager fileManager;

    /**
     * Replaced by each `openUrl`. `openCachedFile` writes the served path into it, and
     * `CachingInputStream` captures the instance that is current when it is built.
     */
    private CachedPage cacheIndex;

    public ResourceLoader(Context context, PageStore pageStore, HttpFetcher fetcher, CacheFileManager fileManager) {
        this.context = context;
        this.pageStore = pageStore;
        this.fetcher = fetcher;
        this.fileManager = fileManager;
    }

    /**
     * Keeps each subresource entry from the previously stored page, which holds its cached path,
     * and registers newly found URLs with no path and a zero value. The stored page is then
     * replaced by `cacheIndex`, so resources missing from the new HTML drop out.
     */
    private void indexResources(CachedPage cacheIndex, String url, byte[] html) {
        Set<String> resources = HtmlResourceParser.parseResources(url, html, null);
        CachedPage cachedPage = pageStore.getPage(url);
        for (String resource : resources) {
            CachedPage.CachedResource info = new CachedPage.CachedResource();
            info.setUrl(resource);
            CachedPage.CachedResource cache = null;
            if (cachedPage != null) {
                cache = cachedPage.getResource(resource);
            }
            if (cache != null) {
                cacheIndex.putResource(resource, cache);
            } else {
                cacheIndex.updateResource(resource, null, 0);
            }
        }
        pageStore.savePage(cacheIndex);
    }

    /**
     * A null response, taken here as no network, falls back to the cached file. A 304 returns the
     * cached file, or null if that file is gone. Any status outside 200–299 returns null after
     * disconnecting.
     */
    private InputStream fetchFromNetwork(final String url, Map<String, String> headers, boolean isMainDocument) {
        HttpResponse response = fetcher.request(context, url, headers, 5000);
        if (response == null) {
            return openCachedFile(url);
        }

        Map<String, List<String>> responseHeaders = response.getHeaders();
        int statusCode = response.getStatusCode();
        InputStream inputStream = null;
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            inputStream = openCachedFile(url);

            if (inputStream != null) {
                // load validate data to disk cache
                fileManager.saveHeaders(url, responseHeaders);
                // record loaded time from server
                CachedPage page = pageStore.getPage(url);
                if (page != null && page.getHtmlResource() != null) {
                    page.getHtmlResource().setUpdatedTime(System.currentTimeMillis());
                    pageStore.savePage(page);
                }
            }
            // Disconnects because the 304 has no body to read.
            response.disconnect();
        } else if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            inputStream = response.getInputStream();
            if (inputStream != null) {
                if (isMainDocument) {
                    // load validate data to disk cache
                    fileManager.saveHeaders(url, responseHeaders);
                    inputStream = new CachingInputStream(url, response);
                } else {
                    inputStream = new ReadAheadInputStream(response);
                }
            } else {
                response.disconnect();
            }
        } else {
            response.disconnect();
        }

        return inputStream;
    }

    private InputStream openCachedFile(String url) {
        File cacheFile = fileManager.getResourceFile(url);
        // A zero-length file counts as missing, so an empty write is never served.
        boolean fileValid = cacheFile != null && cacheFile.exists() && cacheFile.isFile() && cacheFile.length() != 0;
        if (fileValid) {
            try {
                InputStream inputStream = new FileInputStream(cacheFile);
                // 记录缓存路径
                if (cacheIndex != null) {
                    CachedPage.CachedResource info = new CachedPage.CachedResource();
                    info.setUrl(url);
                    info.setPath(cacheFile.getPath());
                    cacheIndex.setHtmlResource(info);
                }
                FileUtils.touchFile(cacheFile);

                return inputStream;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Serves the cached file when it has not expired, or when expired but `CacheValidator` accepts
     * the stored page. Null tells the caller to go to the network.
     */
    public InputStream open(String url) {
        boolean expired = fileManager.isCacheExpired(url);
        if (!expired) {
            InputStream inputStream = openCachedFile(url);
            if (inputStream != null) {
                return inputStream;
            }
        }

        if (CacheValidator.isConfigFresh(pageStore.getPage(url))) {
            InputStream inputStream = openCachedFile(url);
            if (inputStream != null) {
                return inputStream;
            }
        }

        return null;
    }

    /**
     * Each missing link in the chain (page, resource entry, path, non-empty file) yields null.
     */
    public InputStream readResource(String cacheUrl, String url) {
        CachedPage cache = pageStore.getPage(cacheUrl);
        if (cache == null) {
            return null;
        }

        CachedPage.CachedResource info = cache.getResource(url);
        if (info == null) {
            Log.e(TAG, String.format("readResourceFromCache error: not found resource '%s' in html '%s", url, cacheUrl));

            return null;
        }

        String cacheFile = info.getPath();
        if (cacheFile == null) {
            Log.e(TAG, "readResourceFromCache error: not found cache.");

            return null;
        }

        File resourceFile = new File(cacheFile);
        boolean fileValid = (resourceFile.exists() && resourceFile.isFile() && resourceFile.length() != 0);
        if (fileValid) {
            try {
                return new FileInputStream(resourceFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public InputStream openUrl(String url, Map<String, String> headers, boolean isMainDocument) {
        // Must come before the fetch, because `openCachedFile` and `CachingInputStream` both
        // record into this new index.
        cacheIndex = new CachedPage();
        cacheIndex.setKey(UrlKeys.toKey(url));

        return fetchFromNetwork(url, headers, isMainDocument);
    }

    public static class ReadAheadInputStream extends InputStream {

        private HttpResponse source;
        private InputStream sourceStream;

        private volatile Thread readerThread;

        /**
         * Set to null by `releaseChunks`. That value acts as the closed flag for both the consumer
         * and the reader thread.
         */
        private LinkedList<Chunk> chunks = new LinkedList<Chunk>();
        private int totalBytes = 0;

        private final Object lock = new Object();
        private boolean eof = false;

        private Chunk currentChunk;
        /**
         * Index of the last byte returned from `currentChunk`, with -1 meaning none yet. For a
         * 3-byte chunk, reads move the index from -1 through 0, 1 and 2. At 2, since 2 >= 3-1, the
         * next read moves to a new chunk.
         */
        private int chunkOffset;

        private int readCount;

        public ReadAheadInputStream(HttpResponse source) {
            this.source = source;
            this.sourceStream = source.getInputStream();
            readerThread = new Thread(new SourceReader(), "Source reader for ");
            readerThread.start();
        }

        private class SourceReader implements Runnable {
            @Override
            public void run() {
                readSource();
            }
        }

        private void readSource() {
            while (true) {
                // A fresh buffer on each pass is needed because the queued chunk keeps a reference
                // to it; reusing one would overwrite bytes not yet read.
                byte[] buffer = new byte[1024];
                int bytesRead;
                try {
                    // 在锁外读取，等待网络时不挡住读取方
                    bytesRead = sourceStream.read(buffer);
                } catch (IOException e) {
                    // A read error is treated like end of stream; zero bytes read is too.
                    bytesRead = -1;
                }

                synchronized (lock) {
                    // 流已关闭时不再追加
                    if (bytesRead <= 0 || chunks == null) {
                        eof = true;
                        // Wakes a consumer blocked in `read()` so it can see end of stream.
                        lock.notify();

                        return;
                    }

                    chunks.addLast(new Chunk(buffer, bytesRead));
                    totalBytes += bytesRead;

                    lock.notify();
                }
            }
        }

        private void releaseChunks() {
            synchronized (lock) {
                chunks = null;
                currentChunk = null;
            }
        }

        public Map<String, List<String>> getHeaders() {
            if (null == source) {
                return null;
            }

            return source.getHeaders();
        }

        /**
         * Stream close and disconnect are each attempted even if the other throws, and their
         * errors are ignored.
         */
        @Override
        public void close() throws IOException {
            super.close();
            releaseChunks();
            try {
                sourceStream.close();
            } catch (Exception e) {
            }
            try {
                source.disconnect();
            } catch (Exception e) {
            }
        }

        /**
         * Tries the queue first. If nothing is there and the source is not finished, it waits once
         * for the reader thread's notify and then tries again. The empty and eof checks happen
         * under the same lock the reader notifies with, so a notify cannot slip in between them.
         * When data and source are both exhausted, the queue is released.
         */
        @Override
        public int read() {
            if (chunks == null) {
                return -1;
            }

            int byte1 = readByte();
            if (byte1 >= 0) {
                return byte1;
            }

            synchronized (lock) {
                if (!eof && chunks.isEmpty()) {
                    try {
                        // 等待信号
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            int byte2 = readByte();
            if (byte2 >= 0) {
                return byte2;
            } else {
                if (eof) {
                    releaseChunks();
                }

                return -1;
            }
        }

        /**
         * Must run under `lock`, because it removes from the queue the reader thread appends to.
         */
        private void advanceChunk() {
            // Move to next chunk now if current one is exhausted.
            if ((currentChunk == null || chunkOffset >= currentChunk.getLength() - 1) &&
                    chunks.size() > 0) {
                chunkOffset = -1;
                currentChunk = chunks.removeFirst();
            }
        }

        private int readByte() {
            synchronized (lock) {
                advanceChunk();
            }
            if (currentChunk != null && chunkOffset < currentChunk.getLength() - 1) {
                readCount++;

                // Masking with 0xff returns 0–255, so a data byte of -1 is not mistaken for end of
                // stream.
                return currentChunk.getData()[++chunkOffset] & 0xff;
            }

            return -1;
        }

        private static class Chunk {
            private byte[] data;
            private int length;

            /**
             * `length` can be less than `data.length`, since one read may fill only part of the 1
             * KB buffer.
             */
            public Chunk(byte[] data, int length) {
                this.data = data;
                this.length = length;
            }

            public int getLength() {
                return length;
            }

            public byte[] getData() {
                return data;
            }
        }
    }

    public class CachingInputStream extends ReadAheadInputStream {
        private String url;

        // 本页面的索引，openUrl再打开其他页面时不被替换
        private final CachedPage cacheIndex = ResourceLoader.this.cacheIndex;

        /**
         * Content-Length of the response, where -1 means unknown and skips the size check.
         */
        private long expectedLength;

        private byte[] buffer;

        private int size = 0;

        public CachingInputStream(String url, HttpResponse source) {
            super(source);
            this.url = url;
            this.expectedLength = source.getContentLength();

            // Starts at 10 KB and grows by 4 KB when full. For example, the 10,241st byte grows
            // the buffer to 14,336 bytes.
            this.buffer = new byte[10 * 1024];
        }

        private void appendByte(byte b) {
            if (size >= buffer.length) {
                buffer = Arrays.copyOf(buffer, buffer.length + 4 * 1024);
            }

            buffer[size++] = b;
        }

        private void saveToCache() {
            // Caches only a body read in full. For example, if Content-Length is 5000 and the
            // caller closes after 3000 bytes, nothing is saved.
            if (expectedLength != -1 && expectedLength != size) {
                // the content-length didn't match; bail out without caching
                return;
            }

            if (size == 0) {
                return;
            }

            new Thread() {
                @Override
                public void run() {
                    super.run();

                    // download file to disk cache
                    byte[] cloneData = Arrays.copyOf(buffer, size);
                    String path = fileManager.saveResource(url, cloneData);

                    // 记录缓存路径
                    CachedPage.CachedResource info = new CachedPage.CachedResource();
                    info.setUrl(url);
                    info.setPath(path);
                    info.setCreatedTime(System.currentTimeMillis());
                    info.setUpdatedTime(System.currentTimeMillis());
                    cacheIndex.setHtmlResource(info);

                    // index resources
                    indexResources(cacheIndex, url, cloneData);
                }
            }.start();
        }

        @Override
        public void close() throws IOException {
            // Releases the network first. Saving uses only the bytes already buffered, on a
            // separate thread.
            super.close();
            saveToCache();
        }

        @Override
        public int read() {
            // Only bytes the caller actually consumes are buffered, so a partial read fails the
            // length check in `saveToCache`.
            int read = super.read();
            if (read >= 0) {
                appendByte((byte) read);
            }

            return read;
        }
    }
}
