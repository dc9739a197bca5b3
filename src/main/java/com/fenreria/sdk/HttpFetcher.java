/*
 * Opens GET connections for the offline cache and wraps them in HttpResponse. request looks up the
 * page's cached file through CacheFileManager.getResourceFile, and requestResource uses
 * findResource. When that file exists, the stored ETag and Last-Modified values for the url become
 * If-None-Match and If-Modified-Since, so the server can answer 304. Failures are logged and
 * return null, so callers must check for null.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 离线缓存的网络请求，已缓存的url带上缓存校验头（ETag / Last-Modified）
 */
public class HttpFetcher {
    private static final String TAG = "HttpFetcher";

    private final CacheFileManager fileManager;

    public HttpFetcher(CacheFileManager fileManager) {
        this.fileManager = fileManager;
    }

    /** 请求页面html */
    public HttpResponse request(Context context, String url, Map<String, String> headers, int timeoutMs) {
        return execute(url, headers, timeoutMs, fileManager.getResourceFile(url));
    }

    /** 请求页面的子资源 */
    public HttpResponse requestResource(Context context, String url, Map<String, String> headers, int timeoutMs) {
        return execute(url, headers, timeoutMs, fileManager.findResource(url));
    }

    /**
     * Nothing is read here. HttpResponse's constructor calls getResponseCode, which sends the
     * request, and the caller then owns the open connection and must disconnect it.
     */
    private HttpResponse execute(String url, Map<String, String> headers, int timeoutMs, File cachedFile) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Caller headers are set first, so a caller's If-None-Match or If-Modified-Since is
            // replaced by the cached value when one exists.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // 有缓存文件时带上校验头，服务器可返回304
            if (cachedFile != null && cachedFile.exists()) {
                // Only the first value of each stored header is used.
                Map<String, List<String>> cachedHeaders = fileManager.loadHeaders(url);
                String etag = getHeader(cachedHeaders, "ETag");
                if (etag != null) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                String lastModified = getHeader(cachedHeaders, "Last-Modified");
                if (lastModified != null) {
                    connection.setRequestProperty("If-Modified-Since", lastModified);
                }
            }

            return new HttpResponse(connection);
        } catch (IOException | ClassCastException e) {
            Log.e(TAG, "request error: " + url, e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    /**
     * Names are compared case-insensitively, since HTTP header names are case-insensitive. A
     * matching key with a null or empty value list is skipped, and the search continues.
     */
    private static String getHeader(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> value = entry.getValue();
            if (name.equalsIgnoreCase(entry.getKey()) && value != null && !value.isEmpty()) {
                return value.get(0);
            }
        }
        return null;
    }
}
