/*
 * Keeps the Application and SdkConfiguration for the rest of the SDK and fills DeviceInfo during
 * init. Both getters return null until init has run.
 */
package com.fenreria.sdk.core;

import android.app.Application;
import android.os.Build;

import java.util.Locale;

/**
 * SDK入口，由宿主App在Application.onCreate中调用init
 */
public class FenreRiaSdk {
    private static final FenreRiaSdk instance = new FenreRiaSdk();

    private Application application;
    private SdkConfiguration sdkConfiguration;

    private FenreRiaSdk() {
    }

    public static FenreRiaSdk getInstance() {
        return instance;
    }

    /**
     * Calling init again replaces the stored application and configuration and refills DeviceInfo.
     */
    public void init(Application application, SdkConfiguration configuration) {
        this.application = application;
        this.sdkConfiguration = configuration;

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        // If the package lookup throws, appVersion keeps its previous value, which is null on the
        // first init.
        try {
            deviceInfo.appVersion = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception ignore) {
        }
        deviceInfo.deviceId = DeviceId.get(application);
        // The country comes from the default Locale and is an empty string when the locale has no
        // country.
        deviceInfo.countryCode = Locale.getDefault().getCountry();
    }

    public Application getApplication() {
        return application;
    }

    public SdkConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }
}
