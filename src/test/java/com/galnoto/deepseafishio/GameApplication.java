/*
 * Provides the key and secret that the tests use both to configure the SDK and to start the local
 * promo server.
 */
package com.galnoto.deepseafishio;

import android.app.Application;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfiguration;

/**
 * 宿主App示例：在onCreate中启动SDK
 */
public class GameApplication extends Application {
    public static final String APP_KEY = "deepseafishio";
    public static final String APP_SECRET = "deepseafishio-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        // Tests depend on this call; FenreRiaSdkTest expects the SDK to hold this very instance
        // and APP_KEY.
        FenreRiaSdk.getInstance().init(this, new SdkConfiguration(APP_KEY, APP_SECRET));
    }
}
