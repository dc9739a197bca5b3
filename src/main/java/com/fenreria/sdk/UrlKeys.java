package com.fenreria.sdk;

/**
 * url的规范化：同一url的http和https共用一份缓存
 */
public class UrlKeys {
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    /** https的url转为http，http的url不变 */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        if (url.regionMatches(true, 0, HTTPS, 0, HTTPS.length())) {
            return HTTP + url.substring(HTTPS.length());
        }
        return url;
    }

    /** 页面的key：规范化后去掉#后的部分 */
    public static String toKey(String url) {
        String key = normalize(url);
        if (key == null) {
            return null;
        }
        int index = key.indexOf('#');
        return index >= 0 ? key.substring(0, index) : key;
    }

    public static boolean isSameKey(String key1, String key2) {
        // A null key equals nothing, not even another null.
        return key1 != null && key1.equals(key2);
    }

    public static boolean isSameUrl(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        return normalize(url1).equals(normalize(url2));
    }

    /** scheme://host[:port] */
    public static String getBaseUrl(String url) {
        int schemeEnd = url.indexOf("://");
        int end = schemeEnd < 0 ? 0 : schemeEnd + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(0, end);
    }
}
