package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceLoader {

    private static final String TAG = "u2";

    private PageStore pageStore;
    private HttpFetcher fetcher;
    private CacheFileManager fileManager;

    private Context context;

    private CachedPage cacheIndex;

    public ResourceLoader(Context context, PageStore pageStore, HttpFetcher fetcher, CacheFileManager fileManager) {
        this.context = context;
        this.pageStore = pageStore;
        this.fetcher = fetcher;
        this.fileManager = fileManager;
    }

    private void indexResources(final String url, byte[] data) {
        Set<String> resourceUrls = HtmlResourceParser.parseResources(url, data, null);

        // resource list
        CachedPage page = pageStore.getPage(url);
        for (String item : resourceUrls) {
            CachedPage.CachedResource res = new CachedPage.CachedResource();
            res.setUrl(item);
            if (page != null) {
                CachedPage.CachedResource oldRes = page.getResource(item);
                if (oldRes != null) {
                    cacheIndex.putResource(item, oldRes);
                } else {
                    cacheIndex.updateResource(item, null, 0);
                }
            } else {
                cacheIndex.updateResource(item, null, 0);
            }
        }
        pageStore.savePage(cacheIndex);
    }

    private InputStream openCachedFile(String url) {
        File file = this.fileManager.getResourceFile(url);
        if (file == null || !file.exists() || !file.isFile() || file.length() == 0) {
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            if (this.cacheIndex != null) {
                CachedPage.CachedResource cacheItem = new CachedPage.CachedResource();
                cacheItem.setUrl(url);
                cacheItem.setPath(file.getPath());
                this.cacheIndex.setHtmlResource(cacheItem);
            }
            // touch file
            FileUtils.touchFile(file);
            return fis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private InputStream fetchFromNetwork(String url, Map<String, String> headers, boolean updateDb) {
        HttpResponse resp = fetcher.request(this.context, url, headers, 5000);
        if (resp == null) {
            return this.openCachedFile(url);
        }

        Map<String, List<String>> respHeaders = resp.getHeaders();
        if (resp.getStatusCode() == 304) {
            InputStream stream = this.openCachedFile(url);
            if (stream != null) {
                this.fileManager.saveHeaders(url, respHeaders);
                CachedPage page = pageStore.getPage(url);
                if (page != null) {
                    CachedPage.CachedResource pageItem = page.getHtmlResource();
                    if (pageItem != null) {
                        pageItem.setUpdatedTime(System.currentTimeMillis());
                        pageStore.savePage(page);
                    }
                }
            }
            resp.disconnect();
            return stream;
        } else if (resp.getStatusCode() >= 200 && resp.getStatusCode() < 300) {
            if (resp.getInputStream() == null) {
                resp.disconnect();
                return null;
            }

            if (updateDb) {
                this.fileManager.saveHeaders(url, respHeaders);
                return new CachingInputStream(url, resp);
            } else {
                return new ReadAheadInputStream(resp);
            }
        }
        resp.disconnect();
        return null;
    }

    public InputStream open(String url) {
        if (!this.fileManager.isCacheExpired(url)) {
            InputStream inputStream = this.openCachedFile(url);
            if (inputStream != null) {
                return inputStream;
            }
        }

        CachedPage page = pageStore.getPage(url);
        if (CacheValidator.isConfigFresh(page)) {
            InputStream inputStream = this.openCachedFile(url);
            if (inputStream != null) {
                return inputStream;
            }
        }

        return null;
    }

    public InputStream readResource(String url, String resourceUrl) {
        CachedPage page = pageStore.getPage(url);
        if (page == null) {
            return null;
        }

        CachedPage.CachedResource cacheItem = page.getResource(resourceUrl);
        if (cacheItem == null) {
            Log.e(TAG, String.format("readResourceFromCache error: not found resource '%s' in html '%s", resourceUrl, url));
            return null;
        }

        String cachedPath = cacheItem.getPath();
        if (cachedPath == null) {
            Log.e(TAG, "readResourceFromCache error: not found cache.");
            return null;
        }

        File file = new File(cachedPath);
        if (!file.exists() || !file.isFile() || file.length() == 0) {
            return null;
        }

        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public InputStream openUrl(String url, Map<String, String> headers, boolean cache) {
        // record html url
        this.cacheIndex = new CachedPage();
        this.cacheIndex.setKey(UrlKeys.getCacheKey(url));

        return fetchFromNetwork(url, headers, cache);
    }

    public static class ReadAheadInputStream extends InputStream {
        private HttpResponse source;
        private InputStream sourceStream;
        private Chunk currentChunk;
        private int chunkOffset;
        private LinkedList<Chunk> chunks = new LinkedList<Chunk>();
        private int totalBytes = 0;
        private volatile Thread readerThread;
        private final Object lock = new Object();
        private boolean eof = false;

        private int readCount;

        public ReadAheadInputStream(HttpResponse response) {
            this.source = response;
            this.sourceStream = response.getInputStream();

            readerThread = new Thread(new SourceReader(), "Source reader for ");
            readerThread.start();
        }

        private void advanceChunk() {
            if ((currentChunk == null || chunkOffset >= currentChunk.getLength() - 1) && chunks.size() > 0) {
                chunkOffset = -1;
                currentChunk = chunks.removeFirst();
            }
        }

        private int readByte() {
            advanceChunk();
            if (currentChunk != null && chunkOffset < currentChunk.getLength() -1) {
                ++readCount;
                return currentChunk.getData()[++chunkOffset] & 0xff;
            } else {
                return -1;
            }
        }

        private void readSource() {
            while (true) {
                byte[] buf = new byte[1024];
                int len = 0;
                synchronized (lock) {
                    try {
                        len = sourceStream.read(buf);
                    } catch (IOException e) {
                        eof = true;
                        lock.notify();
                        return;
                    }

                    if (len > 0) {
                        chunks.addLast(new Chunk(buf, len));
                        totalBytes += len;
                        lock.notify();
                    } else {
                        eof = true;
                        lock.notify();
                        break;
                    }
                }
            }
        }

        private void releaseChunks() {
            chunks = null;
            currentChunk = null;
        }

        public Map<String, List<String>> getHeaders() {
            return this.source == null ? null : this.source.getHeaders();
        }

        private class SourceReader implements Runnable {
            @Override
            public void run() {
                readSource();
            }
        }

        @Override
        public void close() throws IOException {
            super.close();

            releaseChunks();

            try {
                sourceStream.close();
            } catch (Exception ignored) {
            }

            try {
                source.disconnect();
            } catch (Exception ignored) {
            }
        }

        @Override
        public int read() {
            if (chunks == null) {
                return -1;
            }

            int r = readByte();
            if (r >= 0) {
                return r;
            }

            synchronized (lock) {
                // buffer is empty -- wait for more data
                if (!eof) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            r = readByte();
            if (r >= 0) {
                return r;
            }

            if (eof) {
                releaseChunks();
            }
            return -1;
        }

        private static class Chunk {
            private byte[] data;
            private int length;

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
        private int size = 0;
        private byte[] buffer;
        private String url;
        private long expectedLength;

        public CachingInputStream(String url, HttpResponse response) {
            super(response);

            this.url = url;
            this.expectedLength = response.getContentLength();
            this.buffer = new byte[10240];
        }

        private void appendByte(byte b) {
            if (this.size >= this.buffer.length) {
                int newSize = buffer.length + 4096;
                buffer = Arrays.copyOf(buffer, newSize);
            }
            this.buffer[this.size++] = b;
        }

        private void saveToCache() {
            // Store only a complete body, or any body when the length is unknown (-1)
            if (expectedLength != -1 && expectedLength != size) {
                return;
            }
            if (size == 0) {
                return;
            }

            new Thread() {
                @Override
                public void run() {
                    super.run();

                    byte[] buf = Arrays.copyOf(CachingInputStream.this.buffer, CachingInputStream.this.size);
                    String localPath = fileManager.saveResource(url, buf);

                    CachedPage.CachedResource cacheItem = new CachedPage.CachedResource();
                    cacheItem.setUrl(url);
                    cacheItem.setPath(localPath);
                    cacheItem.setCreatedTime(System.currentTimeMillis());
                    cacheItem.setUpdatedTime(System.currentTimeMillis());
                    cacheIndex.setHtmlResource(cacheItem);

                    CachingInputStream.this.outer().indexResources(url, buf);
                }
            }.start();
        }

        @Override
        public void close() throws IOException {
            super.close();
            saveToCache();
        }

        @Override
        public int read() {
            int c = super.read();
            if (c >= 0) {
                appendByte((byte) c);
            }
            return c;
        }

        final ResourceLoader outer() {
            return ResourceLoader.this;
        }
    }
}
