/*
 * Refreshes cached pages in the background. The lifecycle callback counts started activities and,
 * when the count drops to zero, calls update if more than two hours have passed since the last
 * update and the network is up. update sorts the store's pages with LastModifiedComparator and
 * drops those that are disabled, fetched under an hour ago, or that the validator says need no
 * refresh. It then keeps at most ten and fetches them one after another. The updating flag stays
 * set from update until fetchNext runs out of pages, so overlapping calls are refused.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CacheUpdater {
    private static final String TAG = "w2";
    private boolean updating = false; //正在执行更新请求
    /**
     * The callbacks are registered only when the application is non-null and AppFlags enables
     * them; otherwise update runs only when called directly.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        private int startedActivities = 0; //正在执行的Activity数量
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            boolean becameBackground = startedActivities <= 0;
            if (becameBackground) {
                // 2 * 3600_000 ms is two hours. lastUpdateTime is set before update runs, so an
                // update that update itself refuses still delays the next background try by two
                // hours.
                if (System.currentTimeMillis() - lastUpdateTime > 2 * 3600_000 && NetworkUtil.isNetworkAvailable(context)) {
                    lastUpdateTime = System.currentTimeMillis();
                    update();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private long updateStartTime = 0;
    private long lastUpdateTime = 0;//上一次请求的时间
    private Context context;
    private CacheValidator validator;
    private PageStore store;

    public CacheUpdater(Application application, CacheValidator validator, PageStore store) {
        if (application != null) {
            context = application.getApplicationContext();
            if (AppFlags.isEnabled(context)) {
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
        this.validator = validator;
        this.store = store;
    }

    /**
     * Pages are fetched in sequence, and the next request starts only from the previous one's
     * onSuccess or onFailure. The validator must therefore call one of them exactly once per page,
     * or the updating flag is not cleared.
     */
    private void fetchNext(final Iterator<CachedPage> iterator) {
        if (!iterator.hasNext()) {//全部完成后，结束更新状态
            setUpdating(false);
            return;
        }

        final CachedPage page = iterator.next();
        validator.prefetchHtml(page.getUrl(), new HtmlResourceParser.LoadCallback() {
            @Override
            public void onFailure(String url) {
                fetchNext(iterator); //执行下一个请求更新
            }

            @Override
            public void onSuccess(String url, String file) {
                fetchNext(iterator); //执行下一个请求更新
            }
        });
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    private static boolean isFresh(CachedPage page) {
        if (page == null) {
            return false;
        }
        CachedPage.CachedResource resource = page.getHtmlResource();
        if (resource == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        long fetchedTime = resource.getUpdatedTime();
        long elapsed = now - fetchedTime;

        // Fresh means the html was updated less than one hour (3600000 ms) ago.
        return elapsed < 3600000L; // still fresh
    }

    public boolean isUpdating() {
        return updating;
    }

    /** 更新缓存 */
    public synchronized void update() {
        if (isUpdating()) {
            Log.e(TAG, "already updating.");
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(context)) {
            Log.e(TAG, "network not avaliable.");
            return;
        }
        setUpdating(true);
        updateStartTime = System.currentTimeMillis();
        // lastUpdateTime is first set by whichever update runs first; later background runs set it
        // themselves before calling update.
        if (lastUpdateTime == 0) {
            lastUpdateTime = updateStartTime;
        }
        Collection<CachedPage> pages = store.getPages();
        List<File> fileList = new LinkedList<>();
        Map<String, String> fileMap = new HashMap<>();
        for (CachedPage page : pages) {
            String path = null;
            if (page.getHtmlResource() != null) {
                path = page.getHtmlResource().getPath();
            }
            if (path == null) {
                continue;
            }
            fileList.add(new File(path));
            fileMap.put(path, page.getUrl());
        }

        // Pages with no html path were left out above, so they are never refreshed here.
        Collections.sort(fileList, new FileUtils.LastModifiedComparator());

        List<CachedPage> needUpdatePages = new ArrayList<>();
        for (File file : fileList) {
            String url = fileMap.get(file.getAbsolutePath());
            CachedPage page = store.getPage(url);
            if (page != null) {
                needUpdatePages.add(page);
            }
        }

        //清理不需要更新的request
        Iterator<CachedPage> it = needUpdatePages.iterator();
        while (it.hasNext()) {
            CachedPage page = it.next();
            if (!page.isEnabled()) {
                it.remove(); // remove disabled pages
                continue;
            }
            if(isFresh(page)) {
                it.remove(); // remove updated pages
                continue;
            }
            if (!validator.needsRefresh(page)) {
                it.remove(); // remove updated pages
                continue;
            }
        }
        // At most ten pages per run: with 25 candidates, only the first 10 in sorted order are
        // fetched.
        int n = Math.min(needUpdatePages.size(), 10);
        needUpdatePages = needUpdatePages.subList(0, n);
        fetchNext(needUpdatePages.iterator());
    }
}
