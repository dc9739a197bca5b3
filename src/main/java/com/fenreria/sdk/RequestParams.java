/*
 * Builds the parameters for an SDK network request. The constructor swaps the URL's host for the
 * one HostResolver returns and fills a map with device, app and network details. Callers add more
 * entries with put, and toJson or toStringMap turn the map into a JSON body or a string map.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.sdk.core.HostResolver;
import com.fenreria.sdk.core.DeviceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    /**
     * Keys are unique, so a later put with the same key replaces the earlier value, including any
     * default the constructor set.
     */
    private final Map<String, Object> params = new HashMap<>();
    private final String url;

    /**
     * 将给定URL中的Host替换为解析得到的地址
     *
     * @param url 待解析的网络地址
     * @return 返回解析后的网络地址
     */
    private static String resolveHost(String url) {
        if (url == null) {
            return null;
        }
        // A null from the resolver keeps the URL as given. A URL that java.net.URL cannot parse is
        // also returned unchanged.
        String host = HostResolver.getInstance().resolve(url);
        if (host == null) {
            return url;
        }
        try {
            URL oldUrl = new URL(url);
            return url.replaceFirst(oldUrl.getHost(), host);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 公共参数
     *
     * @param url 请求地址
     */
    public RequestParams(String url) {
        this.url = resolveHost(url);

        put("network", NetworkUtil.getNetworkType(FenreRiaSdk.getInstance().getApplication()));
        put("manufacturer", Build.MANUFACTURER);
        put("device_model", Build.MODEL);
        // Milliseconds since the epoch, stored as a Long.
        put("utc", System.currentTimeMillis());
        put("version", DeviceInfo.getInstance().appVersion);
        put("app_ver", DeviceInfo.getInstance().appVersion);
        put("client", DeviceInfo.getInstance().osVersion);
        put("os_ver", DeviceInfo.getInstance().osVersion);
        put("flavor", "adflysdk");
        put("product", "adflysdk");
        put("advertiser_id", DeviceInfo.getInstance().advertiserId);
        put("platform", "android");
        // uid and appversion are added only when the SDK has an application context. A failed
        // package lookup just leaves appversion out.
        Context context = FenreRiaSdk.getInstance().getApplication();
        if (context != null) {
            put("uid", DeviceId.get(context));

            String appVersion = null;
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ignore) {
            }

            if (appVersion != null) {
                put("appversion", appVersion);
            }
        }

        // Optional fields are left out rather than sent as null.
        if (DeviceInfo.getInstance().publisherFlag != null) {
            put("publisher_flag", DeviceInfo.getInstance().publisherFlag);
        }

        if (DeviceInfo.getInstance().countryCode != null) {
            put("country_code", DeviceInfo.getInstance().countryCode);
        }
    }

    public RequestParams put(String key, Object object) {
        params.put(key, object);
        // Returns this so calls can be chained.
        return this;
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Only strings, characters, booleans, numbers and JsonElements are written. Values of
            // any other type, and nulls, are left out without notice.
            if (entry.getValue() instanceof String) {
                jsonObject.addProperty(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Character) {
                jsonObject.addProperty(entry.getKey(), (Character) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                jsonObject.addProperty(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Number) {
                jsonObject.addProperty(entry.getKey(), (Number) entry.getValue());
            } else if (entry.getValue() instanceof JsonElement) {
                jsonObject.add(entry.getKey(), (JsonElement) entry.getValue());
            }
        }

        return jsonObject;
    }

    public Map<String, String> toStringMap() {
        Map<String, String> map = new HashMap<>();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values are skipped, and every other value becomes its toString(), so the Long
            // utc becomes its decimal digits.
            if (entry.getValue() == null) {
                continue;
            }

            map.put(entry.getKey(), entry.getValue().toString());
        }
        return map;
    }

    public String getUrl() {
        return url;
    }
}
