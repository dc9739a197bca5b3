/*
 * Holds the host app's key and secret as an immutable pair. Both are fixed at construction and
 * read back through getters without any checking.
 */
package com.fenreria.sdk.core;

/**
 * 宿主App的appKey和appSecret
 */
public class SdkConfiguration {
    private final String appKey;
    private final String appSecret;

    public SdkConfiguration(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
