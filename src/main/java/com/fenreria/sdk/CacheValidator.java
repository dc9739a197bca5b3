/*
 * Keeps one shared cache facade that builds a page store, a cache file manager and an HTTP
 * fetcher, and exposes prefetching, cache reads, header lookup, eviction and cache trimming on top
 * of them. Trimming needs the page store's configs, so a call made before the store reports ready
 * is remembered and run from the ready listener. A synchronized set of normalized URLs stops two
 * fetches of the same page at once. A URL enters the set before a fetch starts and leaves it when
 * the fetch ends: through the wrapped callback for prefetches, or right after the blocking network
 * read in openHtmlWithFetch.
 */
package com.fenreria.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheValidator {
    /**
     * Created lazily by getInstance and shared by all later callers.
     */
    private static CacheValidator instance;

    private Context context;
    private PageStore configStore;
    private CacheFileManager fileStore;
    private HttpFetcher resourceDownloader;

    /**
     * Set to true only by the page store's ready listener; until then startFreeCache just records
     * a request.
     */
    private boolean configsLoaded;
    /**
     * Records a startFreeCache call made before configs loaded, so the ready listener can run it
     * once.
     */
    private boolean pendingFreeCache;

    // 正在抓取的url（规范化后），用来避免重复处理同一个url
    private Set<String> fetchingUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * On later calls the existing instance is returned and the context argument is not used.
     */
    public static CacheValidator getInstance(Context context) {
        if (instance == null) {
            instance = new CacheValidator(context);
        }
        return instance;
    }

    private CacheValidator(Context context) {
        // Holding the application context rather than the caller's keeps this long-lived object
        // from pinning a short-lived component such as an activity.
        this.context = context.getApplicationContext();

        this.configStore = new PageStore(this.context);
        // Construction order matters: the file manager takes the page store, and the fetcher takes
        // the file manager.
        this.fileStore = new CacheFileManager(this.context, this.configStore);
        this.resourceDownloader = new HttpFetcher(fileStore);

        configStore.setOnReadyListener(new PageStore.OnReadyListener() {
            @Override
            public void onReady() {
                configsLoaded = true;
                if (pendingFreeCache) {
                    startFreeCache();
                }
            }
        });

        // Uses the caller's original context, so a null Application is passed unless that context
        // is itself the Application.
        final Application application = context instanceof Application ? (Application) context : null;
        new CacheUpdater(application, this, this.configStore);
    }

    public void startFreeCache() {
        if (!configsLoaded) {
            Log.w("OfflineManager", "startFreeCache error, configs not loaded.");
            pendingFreeCache = true;
            return;
        }

        pendingFreeCache = false;
        // Trimming runs on the io scheduler and its outcome is observed on the main thread; the
        // emitter only completes, so no item ever reaches onSuccess, and anything thrown while
        // trimming is routed to onError.
        Observable<Void> observable = Observable.create(this::runFreeCache);
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CacheValidator::onSuccess, CacheValidator::onError);
    }

    private void runFreeCache(ObservableEmitter emitter) {
        // 回收过期文件
        fileStore.trimCache();
        emitter.onComplete();
    }

    private static void onSuccess(Void value) {
    }

    private static void onError(Throwable throwable) {
        // 缓存管理失败
    }

    /**
     * 预取网页并缓存
     */
    public void prefetchHtml(String url, HtmlResourceParser.LoadCallback callback) {
        prefetchHtmlWithResources(url, null, callback);
    }

    /**
     * 预取网页及指定的子资源并缓存
     */
    public void prefetchHtmlWithResources(String url, String[] resourceList, HtmlResourceParser.LoadCallback callback) {
        // 已经在抓取的网页，没必要同时请求多份
        if (!markFetching(url)) {
            Log.e("OfflineManager", "prefetchHtml skip: " + url + ", already fetching.");
            if (callback != null) {
                callback.onFailure(url);
            }
            return;
        }

        // 异步启动下载
        HtmlResourceParser downloadRequest = new HtmlResourceParser.Builder(context, configStore, resourceDownloader, fileStore)
            .setCallback(new HtmlResourceParser.LoadCallback() {
                @Override
                public void onFailure(String url) {
                    unmarkFetching(url);
                    if (callback != null) {
                        callback.onFailure(url);
                    }
                }

                @Override
                public void onSuccess(String url, String htmlPath) {
                    unmarkFetching(url);
                    if (callback != null) {
                        callback.onSuccess(url, htmlPath);
                    }
                }
            }).build();
        downloadRequest.load(url, resourceList);
    }

    /**
     * 判断缓存的页面是否需要刷新
     */
    public boolean needsRefresh(CachedPage config) {
        // A config with no HTML resource or no URL counts as needing a refresh; otherwise the file
        // manager's expiry check decides.
        CachedPage.CachedResource htmlAssetConfig = config.getHtmlResource();
        if (htmlAssetConfig == null || htmlAssetConfig.getUrl() == null) {
            return true;
        }

        String url = htmlAssetConfig.getUrl();
        return fileStore.isCacheExpired(url);
    }

    public boolean isCached(String url) {
        File resource = fileStore.findResource(url);
        return resource != null;
    }

    /**
     * 读取缓存的页面的header信息
     */
    public Map<String, List<String>> getResponseHeaders(String url) {
        return fileStore.loadHeaders(url);
    }

    /**
     * 从缓存中拿资源
     */
    public InputStream openHtml(String pageUrl, String resourceUrl) {
        // A fresh loader is built for each read; all of them share the same store, fetcher and
        // file manager.
        ResourceLoader resourceLoader = new ResourceLoader(context, configStore, resourceDownloader, fileStore);
        return resourceLoader.readResource(pageUrl, resourceUrl);
    }

    /**
     * 如果缓存中没有，从网上下载页面并缓存起来
     */
    public InputStream openHtmlWithFetch(String url, Map<String, String> headers, boolean isFromPreLoad) {
        ResourceLoader resourceLoader = new ResourceLoader(context, configStore, resourceDownloader, fileStore);

        // The cache is tried first; the network is used only when this returns null.
        InputStream inStream = resourceLoader.open(url);
        if (inStream != null) {
            return inStream;
        }

        // 已经在抓取的网页，没必要同时请求多份
        if (!markFetching(url)) {
            Log.e("OfflineManager", "readHtmlFromNetwork skip: " + url + ", already fetching.");
            return null;
        }

        inStream = resourceLoader.openUrl(url, headers, isFromPreLoad);

        // Removed as soon as openUrl returns, so the mark covers only the blocking network read.
        unmarkFetching(url);

        return inStream;
    }

    public void evictHtml(String url) {
        fileStore.removePage(url);
    }

    /**
     * 判断配置文件是否仍在有效期内(一天)
     */
    public static boolean isConfigFresh(CachedPage config) {
        if (config == null) {
            return false;
        }

        CachedPage.CachedResource htmlAssetConfig = config.getHtmlResource();
        if (htmlAssetConfig == null) {
            return false;
        }

        // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; a resource updated 23 hours ago is fresh,
        // one updated 25 hours ago is not, and an updated time of 0 is never fresh.
        return System.currentTimeMillis() - htmlAssetConfig.getUpdatedTime() < 86400000L;
    }

    /** 标记为正在抓取，已在抓取时返回false */
    private boolean markFetching(String url) {
        // A null URL is never tracked, so it is never reported as already fetching.
        if (url == null) {
            return true;
        }
        // Set.add returns false when the key is present; normalizing first makes URLs that share a
        // normalized form count as the same fetch.
        return fetchingUrls.add(UrlKeys.normalize(url));
    }

    private void unmarkFetching(String url) {
        if (url == null) {
            return;
        }
        fetchingUrls.remove(UrlKeys.normalize(url));
    }
}
