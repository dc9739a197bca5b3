/*
 * Stores downloaded page resources as files in the app cache directory, each with a sibling
 * "_headers" file that holds its HTTP response headers as JSON mapping each name to an array of
 * values. Headers drive freshness: saveHeaders stamps a Response-Time in seconds, and
 * isCacheExpired compares it with the Cache-Control max-age. The PageStore supplies the cached
 * pages. removeStaleFiles deletes directory files no page references, and trimCache then drops
 * pages once the directory exceeds 10 MiB. removePage deletes a page's html and resource files
 * plus their header files before removing the page from the store.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheFileManager {
    /**
     * Suffix appended to a resource file's name or path to name its header file, e.g. "abc"
     * becomes "abc_headers".
     */
    private static final String EXT_HEADERS = "_headers";

    private final Context context;
    private final String cacheDir;
    private final PageStore store;

    public CacheFileManager(Context context, PageStore store) {
        this.context = context;
        this.store = store;
        this.cacheDir = FileUtils.getCacheDirectory(context);
    }

    /**
     * Scans every entry, so if several keys match "Cache-Control" ignoring case, the last one seen
     * wins; only the first value of its list is parsed. Returns 0 when headers are null or hold no
     * usable directive.
     */
    private static int getMaxAge(Map<String, List<String>> headers) {
        int maxAge = 0;
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                if (value == null || value.size() == 0) {
                    continue;
                }

                if (key.equalsIgnoreCase("Cache-Control")) {
                    String cacheControl = value.get(0);
                    maxAge = parseMaxAge(cacheControl);
                }
            }
        }
        return maxAge;
    }

    private static int parseMaxAge(String cacheControl) {
        if (cacheControl == null) {
            return 0;
        }

        // Directives are lower-cased and split on commas, so "public, Max-Age=300" yields "public"
        // and "max-age=300" and the method returns 300. The whole trimmed token must be exactly
        // max-age=digits, so "max-age = 300" does not match. A number too large for int throws, is
        // ignored, and the next token is tried.
        String[] strings = cacheControl.toLowerCase().split(",");
        Pattern pattern = Pattern.compile("^max-age=(\\d+)$");
        for (String str : strings) {
            Matcher matcher = pattern.matcher(str.trim());
            if (matcher.find()) {
                String maxAge = matcher.group(1);
                try {
                    return Integer.parseInt(maxAge);
                } catch (Exception ignore) {
                }
            }
        }
        return 0;
    }

    /**
     * The header file name is the same cache key saveResource uses for the body plus "_headers",
     * so a body and its headers stay paired by URL.
     */
    private static File getHeaderFile(String cacheDir, String url) {
        String cacheKey = FileUtils.buildCacheKey(url, true);
        String headersFilename = toHeaderKey(cacheKey);
        return new File(cacheDir, headersFilename);
    }

    public static String toHeaderKey(String filename) {
        return filename + EXT_HEADERS;
    }

    /**
     * Reads the seconds timestamp that saveHeaders stores. A missing or non-numeric value gives 0,
     * which isCacheExpired treats as expired.
     */
    private static int getResponseTime(Map<String, List<String>> headers) {
        if (headers == null) {
            return 0;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (value == null || value.size() == 0) {
                continue;
            }
            if (key.equalsIgnoreCase("Response-Time")) {
                try {
                    return Integer.parseInt(value.get(0));
                } catch (Exception e) {

                }
            }
        }
        return 0;
    }

    /**
     * Header names are matched ignoring case and only the first value is returned; entries with
     * empty value lists are skipped as if absent.
     */
    private static String getHeaderValue(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (value == null || value.size() == 0) {
                continue;
            }
            if (key.equalsIgnoreCase(name)) {
                return value.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the full path of the written file, or null if the write fails, so callers can record
     * where the body lives.
     */
    public String saveResource(final String url, byte[] content) {
        String cacheKey = FileUtils.buildCacheKey(url, true);
        String cacheFile = cacheDir + File.separator + cacheKey;
        File file = new File(cacheFile);

        try {
            FileUtil.writeBytes(file, content);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return cacheFile;
    }

    /**
     * Returns null when the header file is missing, unreadable or not a JSON object. Keys whose
     * value is not a JSON array are dropped rather than failing the whole map.
     */
    public Map<String, List<String>> loadHeaders(String url) {
        File file = getHeaderFile(cacheDir, url);
        if (!file.exists()) {
            return null;
        }

        String json;
        try {
            json = FileUtil.readString(file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            json = null;
        }

        if (json == null) {
            return null;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        if (jsonObject == null) {
            return null;
        }

        Map<String, List<String>> headers = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray array = jsonObject.optJSONArray(key);
            if (array == null) {
                continue;
            }

            List<String> valueList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                if (value != null) {
                    valueList.add(value);
                }
            }
            headers.put(key, valueList);
        }
        return headers;
    }

    public void saveHeaders(String url, Map<String, List<String>> headers) {
        JSONObject jsonObject = new JSONObject();
        for (String key : headers.keySet()) {
            if (key == null) {
                continue;
            }
            List<String> list = headers.get(key);
            JSONArray array = new JSONArray(list);
            try {
                jsonObject.put(key, array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The earlier Response-Time is kept so re-saving headers does not restart the max-age
        // window. It is set to the current time in seconds only when there was none.
        Map<String, List<String>> oldHeaders = loadHeaders(url); //旧的headers属性
        int responseTime = getResponseTime(oldHeaders); //旧的Response-Time
        if (responseTime == 0) {
            responseTime = (int) (System.currentTimeMillis() / 1000);
        }

        List<String> list = new ArrayList<>();
        list.add(String.valueOf(responseTime));

        try {
            // Written after the new headers, so it replaces any Response-Time the server sent.
            jsonObject.put("Response-Time", new JSONArray(list));
        } catch (JSONException ignore) {
        }

        if (oldHeaders != null) {
            for (Map.Entry<String, List<String>> entry : oldHeaders.entrySet()) {
                List<String> value = entry.getValue();
                if (value == null) {
                    continue;
                }
                // If the new headers lack a "Content-Type" key (exact case, as JSONObject.has
                // checks), the old value is carried over. The loop stops at the first old
                // Content-Type entry either way.
                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    if (!jsonObject.has("Content-Type")) { //用旧的Content-Type
                        JSONArray array = new JSONArray(entry.getValue());
                        try {
                            jsonObject.put("Content-Type", array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }

        File file = getHeaderFile(cacheDir, url);
        String json = jsonObject.toString();
        try {
            FileUtil.writeString(file, json, "utf-8", false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 清理缓存目录下不在配置文件中的缓存文件 */
    private synchronized void removeStaleFiles() {
        // Collects every path the store still references, each with its header file path, so
        // anything else in the directory can be deleted.
        Set<String> allFiles = new HashSet<>();

        Collection<CachedPage> pages = store.getPages();
        for (CachedPage page : pages) {
            if (page.getHtmlResource() != null) {
                if (page.getHtmlResource().getPath() != null) {
                    allFiles.add(page.getHtmlResource().getPath());
                    allFiles.add(toHeaderKey(page.getHtmlResource().getPath()));
                }
            }

            List<CachedPage.CachedResource> list = page.getResources();
            if (list != null) {
                for (CachedPage.CachedResource resource : list) {
                    if (resource != null) {
                        if (resource.getPath() != null) {
                            allFiles.add(resource.getPath());
                            allFiles.add(toHeaderKey(resource.getPath()));
                        }
                    }
                }
            }
        }

        String cacheDir = FileUtils.getCacheDirectory(context);
        if (cacheDir == null) {
            return;
        }

        File[] files = new File(cacheDir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String filename = file.getAbsolutePath();
            // Files ending in "_config" are always kept.
            if (filename.endsWith("_config")) {
                continue;
            }

            // Matching is by absolute path, so only files whose stored path is in that same
            // absolute form are kept.
            if (allFiles.contains(filename)) {
                continue;
            }

            file.delete();
        }
    }

    public synchronized void trimCache() {
        removeStaleFiles();

        long cacheSize = FileUtils.getCacheSize(context);
        CacheMetrics.reportCacheSize(cacheSize);

        // 10485760 bytes is 10 × 1024 × 1024. The size is reported before this check on every
        // call.
        if (cacheSize <= 10485760) { //小于10M不需要清理
            return;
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

        Collections.sort(fileList, new FileUtils.LastModifiedComparator());

        // Removes 40% of the pages that have an html file, plus one, rounded down: 10 pages give
        // (int)(4.0 + 1) = 5, and 3 pages give (int)(2.2) = 2. The pages taken are the first ones
        // in the order LastModifiedComparator produces.
        int size = (int) (fileList.size() * 0.4 + 1);//取出要删除的文件个数
        for (int i = 0; i < size; i++) {//从排序后列表的末尾起删除对应页面
            File file = fileList.get(i);
            // The lookup uses the file's absolute path, so it finds the page URL only when the
            // stored path was already absolute.
            removePage(fileMap.get(file.getAbsolutePath()));
        }
    }

    /** 获取原始文件对应的资源缓存文件，会根据url匹配资源文件。*/
    public File getResourceFile(String url) {
        String cachePath = FileUtils.findCachedFile(cacheDir, url, true);
        if (cachePath == null) {
            return null;
        }

        return new File(cachePath);
    }

    /** 获取资源对应的缓存文件，会判断文件是否正确 */
    public File findResource(String url) {
        // Unlike getResourceFile, the result is checked against the stored Content-Length before
        // it is returned.
        String cachePath = FileUtils.findCachedFile(cacheDir, url, false);
        if (cachePath == null) {
            return null;
        }

        Map<String, List<String>> headers = loadHeaders(url);
        String str = getHeaderValue(headers, "Content-Length");
        long contentLength = 0;
        if (str != null) {
            try {
                contentLength = Long.parseLong(str);
            } catch (Exception ignore) {
            }
        }

        File file = new File(cachePath);

        // A length of 0, meaning the header was missing or not a number, skips the check. Any
        // other mismatch, e.g. 2048 stored against a 1500-byte file, rejects the cached file.
        if (contentLength != 0 && contentLength != file.length()) {
            Log.e("OfflineStore", String.format(Locale.ENGLISH, "findResourceCache error, file length: (%d) != contentLength: (%d)", file.length(), contentLength));
            return null;
        }

        return file;
    }

    public boolean isCacheExpired(String url) {
        Map<String, List<String>> headers = loadHeaders(url);
        if (headers == null) {
            Log.w("OfflineStore", "isCacheExpired, headers is null.");
            return true;
        }

        // Expired when max-age or Response-Time is missing or zero, or when the current time in
        // seconds is past their sum. With Response-Time 1000 and max-age 300, time 1300 is still
        // valid and 1301 is expired.
        int maxAge = getMaxAge(headers);
        int responseTime = getResponseTime(headers);
        int time = (int) (System.currentTimeMillis() / 1000);
        return maxAge <= 0 || responseTime <= 0 || time > responseTime + maxAge;
    }

    public boolean removePage(String url) {
        // Returns false without touching any file when the store has no page for this URL.
        CachedPage page = store.getPage(url);
        if (page == null) {
            Log.e("OfflineStore", "removePage error: config not found.");
            return false;
        }

        CachedPage.CachedResource html = page.getHtmlResource();
        if (html != null) {
            String path = html.getPath();
            if (path != null) {
                File file = new File(path);
                // Deletion goes through FileUtils.deleteCachedFile by file name. The header file
                // name is built from the same path with the "_headers" suffix rule.
                FileUtils.deleteCachedFile(context, file.getName());

                File headerFile = new File(toHeaderKey(path));
                FileUtils.deleteCachedFile(context, headerFile.getName());
            }
        }

        List<CachedPage.CachedResource> resourceList = page.getResources();
        if (resourceList != null) {
            for (CachedPage.CachedResource resource : resourceList) {
                String path = resource.getPath();
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                FileUtils.deleteCachedFile(context, file.getName());

                File headerFile = new File(toHeaderKey(path));
                FileUtils.deleteCachedFile(context, headerFile.getName());
            }
        }

        // The page record is removed after its files, even when it had no html or resources.
        store.removePage(url);
        return true;
    }
}
