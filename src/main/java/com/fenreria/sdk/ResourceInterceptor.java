/*
 * Answers a WebView request from the offline cache held by CacheValidator, or returns null so the
 * WebView loads it from the network. A url equal to currentUrl after http/https normalization is
 * the page itself and goes through openHtmlWithFetch; any other url is looked up as a sub-resource
 * of currentUrl. The MIME type and charset come from the cached Content-Type header.
 */
package com.fenreria.sdk;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 用离线缓存响应WebView的请求
 */
class ResourceInterceptor {
    static WebResourceResponse intercept(WebView view, String url, String currentUrl, boolean finished) {
        CacheValidator validator = CacheValidator.getInstance(view.getContext());

        boolean isPage = UrlKeys.isSameUrl(url, currentUrl);
        InputStream inStream;
        if (isPage) {
            inStream = validator.openHtmlWithFetch(url, null, true);
        } else {
            // 页面的子资源
            inStream = validator.openHtml(currentUrl, url);
        }
        // Null means nothing is cached, and returning null lets the WebView fetch the url itself.
        if (inStream == null) {
            return null;
        }

        // Without a Content-Type header a page defaults to text/html and a sub-resource gets a
        // null MIME type.
        String mimeType = isPage ? "text/html" : null;
        String encoding = null;
        String contentType = getContentType(validator.getResponseHeaders(url));
        if (contentType != null) {
            // e.g. "text/html; charset=utf-8"
            String[] parts = contentType.split(";");
            if (!parts[0].trim().isEmpty()) {
                mimeType = parts[0].trim();
            }
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                // Example: "text/html; charset=\"UTF-8\"" splits into "text/html" and
                // "charset=\"UTF-8\"", giving MIME type text/html and encoding UTF-8; the charset
                // prefix is matched case-insensitively.
                if (part.toLowerCase().startsWith("charset=")) {
                    encoding = part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }

        return new WebResourceResponse(mimeType, encoding, inStream);
    }

    /**
     * The header name is matched case-insensitively, and only the first value of the first
     * matching entry is used; null headers or no match give null.
     */
    private static String getContentType(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> values = entry.getValue();
            if ("Content-Type".equalsIgnoreCase(entry.getKey()) && values != null && !values.isEmpty()) {
                return values.get(0);
            }
        }
        return null;
    }
}
