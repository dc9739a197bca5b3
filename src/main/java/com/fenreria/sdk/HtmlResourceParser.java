/*
 * Downloads an HTML page and the images, stylesheets and scripts it references into a local cache,
 * and records them in a CachedPage index that is saved through PageStore at the end. load drives
 * an RxJava chain. fetchHtml gets the page bytes, from the cache first and then the network, and
 * parseResources pulls resource URLs out of the markup. Each URL is registered in the index on the
 * main thread, then found or fetched by resolveLocalPath on a background scheduler. Stylesheets
 * are scanned by parseCssUrls for background images, which are fetched the same way, and each
 * local path is written back into the index. cacheIndex and servedFromCache hold per-load state
 * that each load call resets.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class HtmlResourceParser {

    private static final String TAG = "t2";

    private final Context context;
    private final PageStore htmlStore;
    private final HttpFetcher fetcher;
    private final CacheFileManager resourceCache;

    public interface LoadCallback {
        void onFailure(String url);
        void onSuccess(String url, String file);
    }

    private LoadCallback callback;
    /**
     * Index of the page being loaded. load replaces it on every call, and fetchHtml and
     * readLocalBytes write the HTML entry into it, so it must exist before fetchHtml runs.
     */
    private CachedPage cacheIndex;
    private String htmlUrl;
    /**
     * True once the HTML came from disk, either as an unexpired copy, after a null response or
     * after a 304. resolveLocalPath then takes resources from disk too, ignoring expiry.
     */
    private boolean servedFromCache = false;

    /**
     * Creates the parser up front and returns that same instance from build, so build called twice
     * gives one shared object, and setCallback after build still changes it.
     */
    public static class Builder {
        private final HtmlResourceParser loader;

        public Builder(Context context, PageStore htmlStore, HttpFetcher fetcher, CacheFileManager resourceCache) {
            loader = new HtmlResourceParser(context, htmlStore, fetcher, resourceCache);
        }

        public Builder setCallback(LoadCallback callback) {
            loader.callback = callback;
            return this;
        }

        public HtmlResourceParser build() {
            return loader;
        }
    }

    public HtmlResourceParser(Context context, PageStore htmlStore, HttpFetcher fetcher, CacheFileManager resourceCache) {
        this.context = context;
        this.htmlStore = htmlStore;
        this.fetcher = fetcher;
        this.resourceCache = resourceCache;
    }

    /**
     * Returns absolute URLs of resources named by opening img, link, script and style tags,
     * skipping any tag listed in excludeTags. The set removes duplicates, and HTML that fails to
     * decode yields an empty set.
     */
    public static Set<String> parseResources(final String baseUrl, byte[] htmlBytes, String[] excludeTags) {
        Set<String> excludeTagSet = new HashSet<>();
        if (excludeTags != null && excludeTags.length > 0) {
            excludeTagSet.addAll(Arrays.asList(excludeTags));
        }

        Set<String> resourceUrls = new HashSet<>();

        String html = null;
        try {
            html = IoUtils.decode(htmlBytes, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (html == null) {
            return resourceUrls;
        }

        // Exclusion compares tag names exactly, so passing "img" turns off only the img branch
        // below.
        final boolean allowImg = !excludeTagSet.contains("img");
        final boolean allowLink = !excludeTagSet.contains("link");
        final boolean allowScript = !excludeTagSet.contains("script");
        final boolean allowStyle = !excludeTagSet.contains("style");

        HtmlParser.parse(html, new HtmlParser.TagVisitor() {
            @Override
            public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
                // Closing tags have no attributes, so only opening tags are inspected.
                if (!opening) {
                    return false;
                }

                String url = null;
                if ("img".equals(tag) && allowImg) {
                    url = HtmlParser.getAttribute(attributes, "src");
                } else if ("link".equals(tag) && allowLink) {
                    url = HtmlParser.getAttribute(attributes, "href");
                } else if (("script".equals(tag) && allowScript) || ("style".equals(tag) && allowStyle)) {
                    url = HtmlParser.getAttribute(attributes, "src");
                }

                if (url != null) {
                    // The value is cleaned as CSS URLs are (quotes and spaces removed, data: URLs
                    // dropped) and is then resolved against the page URL.
                    url = normalizeCssUrl(baseUrl, url);
                    if (url != null) {
                        resourceUrls.add(url);
                    }
                }

                return false;
            }
        });

        return resourceUrls;
    }

    private static String resolveUrl(String fromUrl, String nextUrl) {
        // 如果是http打头的则请求该url
        if (nextUrl.startsWith("//")) {
            // 协议相对路径，沿用页面的协议
            nextUrl = fromUrl.substring(0, fromUrl.indexOf(':') + 1) + nextUrl;
        } else if (nextUrl.startsWith("/")) {
            // 如果是根目录
            nextUrl = UrlKeys.getBaseUrl(fromUrl) + nextUrl;
        }else if(!nextUrl.startsWith("http")){
            int lastPathIndex = fromUrl.lastIndexOf("/");
            // When fromUrl has no slash after index 0, the relative URL is returned as it is.
            if(lastPathIndex>0 && lastPathIndex<=fromUrl.length()){
                // 相对路径
                String rootUrl = fromUrl.substring(0,lastPathIndex+1);
                nextUrl = rootUrl + nextUrl;
            }
        }
        return nextUrl;
    }

    /**
     * Returns the page bytes. It prefers an unexpired cached copy, then asks the network with a
     * timeout of 10000. A status other than 304 or 2xx, or an unreadable body, gives null, which
     * load turns into an error.
     */
    private byte[] fetchHtml(final String url) {
        byte[] data = null;
        if (!resourceCache.isCacheExpired(url)) {
            // readLocalBytes also makes the cached file the index's HTML entry.
            data = readLocalBytes(url);
            if (data != null) {
                servedFromCache = true;
                return data;
            }
        }

        HttpResponse resp = fetcher.request(this.context, url, null, 10000);
        if (resp == null) {
            // A null response falls back to any copy on disk, without the expiry check.
            data = readLocalBytes(url);
            if (data != null) {
                servedFromCache = true;
            }
            return data;
        }

        try {
            Map<String, List<String>> headers = resp.getHeaders();
            // On a 304 the disk copy is reused and the new headers are stored. The updated time is
            // stamped on the HTML entry that readLocalBytes has just set.
            if (resp.getStatusCode() == 304) {
                data = readLocalBytes(url);
                if (data != null) {
                    servedFromCache = true;
                    resourceCache.saveHeaders(url, headers);
                    // This relies on readLocalBytes having set the HTML entry, which the null
                    // check above guarantees.
                    this.cacheIndex.getHtmlResource().setUpdatedTime(System.currentTimeMillis());
                }
                return data;
            }

            if (resp.getStatusCode() >= 200 && resp.getStatusCode() < 300) {
                try {
                    data = resp.readBody();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (data == null) {
                    return null;
                }

                resourceCache.saveHeaders(url, headers);
                // saveResource returns the local path that becomes the new HTML entry, with both
                // timestamps set to now.
                String localPath = resourceCache.saveResource(url, data);

                CachedPage.CachedResource cacheItem = new CachedPage.CachedResource();
                cacheItem.setUrl(url);
                cacheItem.setPath(localPath);
                cacheItem.setCreatedTime(System.currentTimeMillis());
                cacheItem.setUpdatedTime(System.currentTimeMillis());
                this.cacheIndex.setHtmlResource(cacheItem);
            }
        } finally {
            // Disconnect runs on every path once a response exists, including the early 304
            // return.
            resp.disconnect();
        }
        return data;
    }

    /**
     * Wraps resolveLocalPath so that each URL is resolved on the background scheduler and emitted
     * as a {url, localPath} pair. localPath may be null, and the later steps check for that.
     */
    private Function<String, ObservableSource<String[]>> createResourceFetcher() {
        return new Function<String, ObservableSource<String[]>>() {
            @Override
            public ObservableSource<String[]> apply(final String url) {
                return Observable.create(new ObservableOnSubscribe<String[]>() {
                    @Override
                    public void subscribe(ObservableEmitter<String[]> emitter) throws Exception {
                        final String localPath = resolveLocalPath(url);
                        emitter.onNext(new String[] {url, localPath});
                        emitter.onComplete();
                    }
                }).subscribeOn(SchedulerProvider.background());
            }
        };
    }

    /**
     * Returns the absolute local path of one resource, or null. It tries these in order: any
     * cached file when the HTML came from disk, then an unexpired cached file, then the network
     * with a timeout of 8000.
     */
    private String resolveLocalPath(String url) {
        String path = null;

        // When the page came from disk, its resources are taken from disk as well, whatever their
        // age.
        if (servedFromCache) {
            File cachedFile = resourceCache.findResource(url);
            path = cachedFile != null ? cachedFile.getAbsolutePath() : null;
            if (path != null) {
                return path;
            }
        }

        if (!resourceCache.isCacheExpired(url)) {
            File file = resourceCache.findResource(url);
            path = file != null ? file.getAbsolutePath() : null;
            if (path != null) {
                return path;
            }
        }

        HttpResponse resp = fetcher.requestResource(this.context, url, null, 8000);
        // With no response, any cached file is used, expired or not, and null is returned only if
        // none exists.
        if (resp == null) {
            File file = resourceCache.findResource(url);
            path = file != null ? file.getAbsolutePath() : null;
            if (file == null){
                Log.e(TAG, "offlineResource error: response error, cache not found.");
            }
            return path;
        }

        try {
            Map<String, List<String>> headers = resp.getHeaders();
            // A 304 keeps the existing file and refreshes its stored headers. If the file is
            // missing, the result is null.
            if (resp.getStatusCode() == 304) {
                File file = resourceCache.findResource(url);
                path = file != null ? file.getAbsolutePath() : null;
                if (path != null) {
                    resourceCache.saveHeaders(url, headers);
                    return path;
                } else {
                    Log.e(TAG, "offlineResource error: response 304, cache not found.");
                }
                return path;
            }

            // Only a 2xx body is saved. Other statuses leave path null, so the entry gets no local
            // file.
            if (resp.getStatusCode() >= 200 && resp.getStatusCode() < 300) {
                byte[] data = null;
                try {
                    data = resp.readBody();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (data == null) {
                    return null;
                }

                resourceCache.saveHeaders(url, headers);
                path = resourceCache.saveResource(url, data);
            }
        } finally {
            resp.disconnect();
        }

        return path;
    }

    /**
     * Reads the cached file for url without checking expiry and returns null if there is no file
     * or the read fails. As a side effect it replaces the index's HTML entry with one pointing at
     * that file, without timestamps, even when the read then fails.
     */
    private byte[] readLocalBytes(String url) {
        byte[] data = null;

        File file = resourceCache.getResourceFile(url);
        if (file == null) {
            return null;
        }

        CachedPage.CachedResource cacheItem = new CachedPage.CachedResource();
        cacheItem.setUrl(url);
        cacheItem.setPath(file.getPath());
        this.cacheIndex.setHtmlResource(cacheItem);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            data = IoUtils.readBytes(fis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return data;
    }

    /**
     * Reads a downloaded stylesheet from filename and returns the background image URLs it
     * references. They are resolved against cssUrl, so relative paths count from the stylesheet
     * rather than the page. A missing or unreadable file yields an empty set.
     */
    private static Set<String> parseCssUrls(String cssUrl, String filename) {
        Set<String> urls = new HashSet<>();

        String css = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filename);
            css = IoUtils.readString(stream, "utf-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (css == null) {
            return urls;
        }

        // background: url(...)
        Pattern pat = Pattern.compile("background(?:-image)?:\\s*url\\(\\s*'?([^)']+)'?\\s*\\)");
        // The pattern matches background: or background-image:, with optional spaces after the
        // colon and an optional single quote around the value. For example, background-image:
        // url('../img/a.png') captures ../img/a.png. Double-quoted values keep their quotes until
        // normalizeCssUrl strips them.
        Matcher m = pat.matcher(css);
        while (m.find()) {
            String url = m.group(1);
            if (url != null && url.length() > 0) {
                url = normalizeCssUrl(cssUrl, url);
                if (url != null) {
                    urls.add(url);
                }
            }
        }

        return urls;
    }

    /**
     * Cleans a raw attribute or url() value and resolves it, returning null for empty results and
     * data: URLs so callers skip them. Backslashes become spaces and all spaces are then removed,
     * so "a b.png" becomes ab.png.
     */
    private static String normalizeCssUrl(String originUrl, String url) {
        // 双引号替换
        String replaceUrl = url;
        replaceUrl = replaceUrl.replaceAll("\"", "");
        // 反斜杠替换
        replaceUrl = replaceUrl.replace('\\', ' ');
        // 空格替换
        replaceUrl = replaceUrl.replaceAll(" ","");

        if (TextUtils.isEmpty(replaceUrl)) {
            return null;
        }
        if (replaceUrl.startsWith("data:")) {
            // data URLs
            return null;
        }
        return resolveUrl(originUrl, replaceUrl);
    }

    /**
     * Starts loading url and its resources asynchronously and returns at once. Completion or
     * failure reaches the callback on the main thread, and the file argument passed to onSuccess
     * is always null.
     */
    public void load(final String url, final String[] excludeTags) {
        this.htmlUrl = url;
        this.servedFromCache = false;

        // Captured now for the error handler, which looks for the HTML in this directory to decide
        // the outcome.
        final String cacheDir = FileUtils.getCacheDirectory(this.context);

        // A fresh index must be in place before subscribing, because fetchHtml and readLocalBytes
        // write into it.
        cacheIndex = new CachedPage();
        this.cacheIndex.setKey(UrlKeys.toKey(url));

        Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                byte[] html = fetchHtml(url);
                if (html != null) {
                    emitter.onNext(html);
                } else {
                    // A null page becomes an error, so nothing is parsed and the error consumer
                    // decides the outcome. The onComplete call after onError is ignored by the
                    // emitter.
                    emitter.onError(new IOException("html null"));
                }
                emitter.onComplete();
            }
        }).subscribeOn(SchedulerProvider.background())
            // parse resources
            .flatMap(new Function<byte[], ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(byte[] html) throws Exception {
                // Each discovered URL becomes a separate item for the steps below.
                Set<String> resources = parseResources(url, html, excludeTags);

                String[] resArray = resources.toArray(new String[0]);
                return Observable.fromArray(resArray);
            }
        })
                // init cache item
            .flatMap(new Function<String, ObservableSource<String>>() {
                @Override
                public ObservableSource<String> apply(final String resourceUrl) throws Exception {
                    // Registers each page resource in the index on the main thread before it is
                    // fetched. The update step below also runs on the main thread.
                    return Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                            CachedPage.CachedResource item = new CachedPage.CachedResource();
                            item.setUrl(resourceUrl);
                            cacheIndex.addResource(item);

                            emitter.onNext(resourceUrl);
                            emitter.onComplete();
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread());
                }
            })
                // fetch resource
            .flatMap(createResourceFetcher())
                // fetch css urls
            .flatMap(new Function<String[], ObservableSource<String[]>>() {
                @Override
                public ObservableSource<String[]> apply(String[] resourceInfo) throws Exception {
                    final String resourceUrl = resourceInfo[0];
                    final String localPath = resourceInfo[1];
                    // Only a .css resource that has a local file is scanned. Its background images
                    // go through the same fetcher and are emitted together with the stylesheet's
                    // own pair.
                    if (resourceUrl.endsWith(".css") && localPath != null) {
                        Set<String> cssResourceUrls = parseCssUrls(resourceUrl, localPath);

                        if (cssResourceUrls.size() > 0) {
                            Observable<String[]> cssFileObserver = Observable.fromArray(cssResourceUrls.toArray(new String[0]))
                                    .flatMap(createResourceFetcher());
                            return Observable.just(resourceInfo).mergeWith(cssFileObserver);
                        }
                    }
                    return Observable.just(resourceInfo);
                }
            })
                // update cache item
            .flatMap(new Function<String[], ObservableSource<String[]>>() {
                @Override
                public ObservableSource<String[]> apply(final String[] resourceInfo) throws Exception {

                    return Observable.create(new ObservableOnSubscribe<String[]>() {
                        @Override
                        public void subscribe(ObservableEmitter<String[]> emitter) throws Exception {
                            String resourceUrl = resourceInfo[0];
                            String localPath = resourceInfo[1];
                            // A null path leaves the entry as registered, with no local file.
                            if (localPath != null) {
                                cacheIndex.updateResource(resourceUrl, localPath, System.currentTimeMillis());
                            }

                            emitter.onNext(resourceInfo);
                            emitter.onComplete();
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread());
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String[]>() {
                @Override
                public void accept(String[] result) throws Exception {
                    // Individual results are not reported, and only completion or an error reaches
                    // the callback.
                    if (result.length != 2) {
                        return;
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // On an error the index is not saved. The load still counts as a success when
                    // the HTML can be found in the cache directory by its url.
                    boolean htmlSuccess = FileUtils.findCachedFile(cacheDir, url, true) != null;

                    if (htmlSuccess) {
                        if (callback != null) {
                            callback.onSuccess(url, null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(url);
                        }
                    }
                }
            }, new Action() {
                // On completion the whole index, with the HTML entry and every recorded resource
                // path, is saved before success is reported.
                @Override
                public void run() throws Exception {
                    // save cache item
                    htmlStore.savePage(cacheIndex);

                    if (callback != null) {
                        callback.onSuccess(url, null);
                    }
                }
            });
    }

}
