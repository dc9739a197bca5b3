/*
 * Returns ANDROID_ID or, when it is unavailable or empty, a random UUID stored in the
 * "fenreria_sdk" preferences under "device_id" and reused on later calls.
 */
package com.fenreria.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 本次安装的稳定id：优先ANDROID_ID，否则生成UUID保存在SharedPreferences
 */
public class DeviceId {
    /**
     * synchronized so two concurrent first calls in this process cannot each create and store a
     * different UUID.
     */
    public static synchronized String get(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignore) {
        }
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("fenreria_sdk", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the value, so the next call sees it.
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }
}
