/*
 * Checks that the SDK was started during application startup with this application and its key,
 * and that DeviceInfo holds the platform's OS version and the build's version name. It also checks
 * that RequestParams and stats events both copy the device id, OS version and app version from
 * DeviceInfo.
 */
package com.fenreria.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Build;


import com.fenreria.sdk.NetworkUtil;
import com.fenreria.sdk.RequestParams;
import com.fenreria.sdk.RewardVideoLoad;
import com.galnoto.deepseafishio.BuildConfig;
import com.galnoto.deepseafishio.GameApplication;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FenreRiaSdkTest {

    @Test
    public void hostStartFillsDeviceInfoAndRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // assertSame shows the SDK holds the very Application object Robolectric created, so init
        // ran during application startup.
        assertSame(app, FenreRiaSdk.getInstance().getApplication());
        assertEquals(GameApplication.APP_KEY, FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey());

        DeviceInfo info = DeviceInfo.getInstance();
        String versionName = BuildConfig.VERSION_NAME;
        assertEquals(Build.VERSION.RELEASE, info.osVersion);
        assertEquals(versionName, info.appVersion);
        assertNotNull(info.deviceId);
        // DeviceId.get must return the id DeviceInfo already holds, so separate lookups agree.
        assertEquals(info.deviceId, DeviceId.get(app));

        // Only the common parameters from toStringMap are checked; the URL just gives the request
        // a target.
        Map<String, String> params = new RequestParams("https://api.promo-sdk.example/api/ig/sdk/query").toStringMap();
        assertEquals(info.deviceId, params.get("uid"));
        assertEquals(Build.VERSION.RELEASE, params.get("os_ver"));
        assertEquals(versionName, params.get("app_ver"));
        assertEquals(NetworkUtil.getNetworkType(app), params.get("network"));
        assertEquals("android", params.get("platform"));

        // A default Result is enough, because only the common device fields in toJson are checked.
        JsonObject event = new RewardVideoLoad("7", new RewardVideoLoad.Result()).toJson();
        assertEquals(info.deviceId, event.get("uid").getAsString());
        assertEquals(Build.VERSION.RELEASE, event.get("os_ver").getAsString());
        assertEquals(versionName, event.get("app_ver").getAsString());
    }
}
