/*
 * Sends one POST with optional headers and body. Builder collects the url, the headers in
 * insertion order and the raw body bytes, and build wraps them. execute opens the connection,
 * writes the body and returns only the status code and message. The response body is never read,
 * and the connection is disconnected before execute returns.
 */
package com.fenreria.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 简单的POST请求
 */
public class HttpClient {
    /**
     * Holds the builder itself, so changes made to it after build still affect later execute
     * calls.
     */
    private final Builder builder;

    private HttpClient(Builder builder) {
        this.builder = builder;
    }

    public Response execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Fifteen seconds each for connecting and for every read; a timeout throws
            // SocketTimeoutException out of execute.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body skips setDoOutput, so no request body is written.
            if (builder.body != null) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(builder.body);
                }
            }
            Response response = new Response();
            // getResponseCode sends the request if it has not gone out yet and blocks for the
            // status line. A 4xx or 5xx status is returned, not thrown.
            response.statusCode = connection.getResponseCode();
            response.message = connection.getResponseMessage();
            return response;
        } finally {
            // Runs on both success and exceptions, so the connection is always released.
            connection.disconnect();
        }
    }

    public static class Builder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body;

        public Builder(String url) {
            this.url = url;
        }

        public Builder addHeader(String name, String value) {
            // A repeated name replaces the earlier value and keeps the earlier position in the
            // LinkedHashMap.
            headers.put(name, value);
            return this;
        }

        public Builder setBody(byte[] body) {
            // The array is kept as given, so changing it before execute changes what is sent.
            this.body = body;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }

    public static class Response {
        public int statusCode;
        public String message;
    }
}
