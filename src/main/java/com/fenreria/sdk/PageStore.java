/*
 * Keeps CachedPage configs in a concurrent map keyed by OfflineConfigStore.getConfigFileName of
 * the page url. Lookups by url and change events by file name therefore hit the same entries. The
 * constructor registers as the store's listener, loads all configs on a background scheduler and
 * then marks the store ready on the main thread. Saves and removals go through the config store,
 * and created, modified and deleted events keep the map in step with the files.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的缓存页面配置，以配置文件名为key，随配置文件的变化更新
 */
public class PageStore implements OfflineConfigStore.ConfigListener {
    private static final String TAG = "PageStore";

    public interface OnReadyListener {
        void onReady();
    }

    private final OfflineConfigStore configStore;
    /**
     * Concurrent because loadPages fills it on a background thread while other threads read and
     * write it.
     */
    private final Map<String, CachedPage> pages = new ConcurrentHashMap<>();

    /**
     * ready and onReadyListener are only touched in synchronized methods, so a listener set before
     * or after loading is notified.
     */
    private boolean ready;
    private OnReadyListener onReadyListener;

    public PageStore(Context context) {
        this.configStore = new OfflineConfigStore(context);
        configStore.setListener(this);

        // If loading throws, the error is only logged, ready stays false and onReady is never
        // called.
        Completable.fromAction(this::loadPages)
            .subscribeOn(SchedulerProvider.background())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onLoaded, throwable -> Log.e(TAG, "load pages error", throwable));
    }

    private void loadPages() {
        List<CachedPage> configs = configStore.getConfigs();
        // A null config list still completes normally, so onReady still fires with an empty map.
        if (configs == null) {
            return;
        }
        for (CachedPage page : configs) {
            String url = page.getUrl();
            // Configs without an html url have no key and are skipped.
            if (url != null) {
                pages.put(OfflineConfigStore.getConfigFileName(url), page);
            }
        }
    }

    private synchronized void onLoaded() {
        ready = true;
        if (onReadyListener != null) {
            onReadyListener.onReady();
        }
    }

    public synchronized void setOnReadyListener(OnReadyListener listener) {
        this.onReadyListener = listener;
        // When loading already finished, the listener runs at once on the caller's thread;
        // otherwise onLoaded calls it on the main thread.
        if (ready && listener != null) {
            listener.onReady();
        }
    }

    public Collection<CachedPage> getPages() {
        // A snapshot copy, so callers can iterate while the map changes.
        return new ArrayList<>(pages.values());
    }

    public CachedPage getPage(String url) {
        if (url == null) {
            return null;
        }
        return pages.get(OfflineConfigStore.getConfigFileName(url));
    }

    /** 保存到配置文件，内存中保留合并后的配置 */
    public void savePage(CachedPage page) {
        // The map takes whatever saveConfig returns, keyed by that object's url; a null result
        // leaves the map as it was.
        CachedPage saved = configStore.saveConfig(page);
        if (saved != null) {
            pages.put(OfflineConfigStore.getConfigFileName(saved.getUrl()), saved);
        }
    }

    public void removePage(String url) {
        if (url == null) {
            return;
        }
        // Removed from memory first, so getPage stops finding the page before the file is deleted.
        pages.remove(OfflineConfigStore.getConfigFileName(url));
        configStore.deleteConfig(url);
    }

    @Override
    public void onConfigCreated(String config) {
        reloadConfig(config);
    }

    @Override
    public void onConfigModified(String config) {
        reloadConfig(config);
    }

    @Override
    public void onConfigDeleted(String config) {
        // Event names are config file names, the same keys getPage uses, so no conversion is
        // needed.
        pages.remove(config);
    }

    private void reloadConfig(String fileName) {
        // 文件刚创建时可能还没有内容，读不出时保留内存中的配置
        CachedPage page = configStore.loadConfig(fileName);
        if (page != null) {
            pages.put(fileName, page);
        }
    }
}
