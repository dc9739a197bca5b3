/*
 * Wraps an open HttpURLConnection whose status is read once at construction, which sends the
 * request and may throw. The body stream is opened lazily and shared by getInputStream and
 * readBody, so reading it through one consumes it for the other. The caller ends the exchange with
 * disconnect.
 */
package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HttpFetcher请求的结果，包装HttpURLConnection
 */
public class HttpResponse {
    private final HttpURLConnection connection;
    private final int statusCode;
    private InputStream inputStream;

    HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // getResponseCode blocks until the status line arrives; an IOException here propagates to
        // HttpFetcher, which returns null.
        this.statusCode = connection.getResponseCode();
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** 响应头，不含状态行（key为null的项） */
    public Map<String, List<String>> getHeaders() {
        // Returns a new map, so callers can modify it without affecting the connection.
        Map<String, List<String>> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return headers;
    }

    /** 响应体的流，没有时为null */
    public InputStream getInputStream() {
        try {
            if (inputStream == null) {
                // HttpURLConnection throws here for statuses of 400 and above, which gives null.
                // The field stays null, so a later call tries again.
                inputStream = connection.getInputStream();
            }
        } catch (IOException e) {
            return null;
        }
        return inputStream;
    }

    /** 响应体长度，未知时为-1 */
    public long getContentLength() {
        return connection.getContentLengthLong();
    }

    /** 读出全部响应体 */
    public byte[] readBody() throws IOException {
        if (inputStream == null) {
            // Unlike getInputStream, this lets the IOException propagate. The stream is left open
            // and is released by disconnect.
            inputStream = connection.getInputStream();
        }
        return IoUtils.readBytes(inputStream);
    }

    public void disconnect() {
        connection.disconnect();
    }
}
