/*
 * One eagerly created shared instance; FenreRiaSdk.init writes osVersion, appVersion, deviceId and
 * countryCode into its public fields.
 */
package com.fenreria.sdk.core;

import com.google.gson.JsonElement;

/**
 * 设备信息，SDK初始化时填充；拿不到的值保持为null
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    public String osVersion;
    public String appVersion;
    public String deviceId;
    public String advertiserId;
    public String countryCode;
    public JsonElement publisherFlag;

    public static DeviceInfo getInstance() {
        return instance;
    }
}
