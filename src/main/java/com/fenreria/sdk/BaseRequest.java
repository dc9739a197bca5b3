/*
 * Fills in the user id, OS version and app version for every stats event built on it. It takes
 * them from the SDK's application context and the shared device info when the request is
 * constructed.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.DeviceId;
import com.fenreria.sdk.core.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public abstract class BaseRequest extends StatsEvent {
    @SerializedName("uid") private String uid;
    @SerializedName("os_ver") private String osVer;
    @SerializedName("app_ver") private String appVer;

    public BaseRequest() {
        Context context = FenreRiaSdk.getInstance().getApplication();
        // Without an application context, uid stays null and construction still succeeds.
        if (context != null) {
            this.uid = DeviceId.get(context);
        }

        this.osVer = DeviceInfo.getInstance().osVersion;
        this.appVer = DeviceInfo.getInstance().appVersion;
    }
}
