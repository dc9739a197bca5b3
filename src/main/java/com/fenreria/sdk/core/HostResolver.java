/*
 * Resolves a url's host to an IP address string through InetAddress and keeps each answer in a
 * concurrent map for the life of the process.
 */
package com.fenreria.sdk.core;

import java.net.InetAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 解析url中host对应的地址，结果缓存
 */
public class HostResolver {
    private static final HostResolver instance = new HostResolver();

    private final Map<String, String> addresses = new ConcurrentHashMap<>();

    public static HostResolver getInstance() {
        return instance;
    }

    public String resolve(String url) {
        try {
            // A malformed url or an unresolvable host returns null and caches nothing.
            String host = new URL(url).getHost();
            String address = addresses.get(host);
            if (address == null) {
                // On a cache miss this blocks on a DNS lookup; two callers missing at once may
                // both resolve, and the later put wins.
                address = InetAddress.getByName(host).getHostAddress();
                addresses.put(host, address);
            }
            return address;
        } catch (Exception e) {
            return null;
        }
    }
}
