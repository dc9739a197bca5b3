/*
 * Builds and sends four interactive-ad queries that differ only in endpoint and in the response
 * class given to GsonParser. Each reads the app key and secret from the SDK configuration and
 * fills the same request parameters. It then hands the URL, the parameters as strings, the secret,
 * a parser and the caller's callback to RequestExecutor. The returned RequestCall goes back to the
 * caller. A change to the shared parameter set has to be made in all four methods.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.sdk.interactive.bean.InteractiveAd;
import com.fenreria.sdk.interactive.bean.LandingPageAd;
import com.fenreria.sdk.interactive.bean.PopupBannerAd;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;

public class InteractiveAdRequests {
    /**
     * Queries the landing-page ad; the result reaches the callback as a LandingPageAd.
     */
    public static RequestCall queryLandingPageAd(Context context, String widgetId, ResponseCallback<LandingPageAd> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        // This check only logs. The request is still built and sent with whatever key and secret
        // are set.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("PromoSdk", "error: appKey or appSecret is empty");
        }

        RequestParams requestParams = new RequestParams("https://api.promo-sdk.example/api/ig/sdk/lp/query");
        requestParams.put("appKey", appKey);
        // A fresh six-character nonce and the current time in milliseconds are drawn anew for each
        // call.
        requestParams.put("nonce", Utils.randomString(6));
        requestParams.put("timestamp", System.currentTimeMillis());
        // The same device id fills both deviceId and advertiserId.
        requestParams.put("deviceId", DeviceInfo.getInstance().deviceId);
        requestParams.put("network", NetworkUtil.getNetworkType(context));
        requestParams.put("sdkVersion", "2.1");
        requestParams.put("advertiserId", DeviceInfo.getInstance().deviceId);

        // widgetId is sent as a number, so "42" becomes 42. A non-numeric value such as "abc"
        // throws NumberFormatException, which is swallowed, and the parameter is left out.
        if (!TextUtils.isEmpty(widgetId)) {
            try {
                requestParams.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception ignored) {
            }
        }

        // appSecret goes to the executor on its own and is never put into the parameter map.
        return RequestExecutor.execute(requestParams.getUrl(),
                requestParams.toStringMap(),
                appSecret,
                new GsonParser<>(LandingPageAd.class),
                callback);
    }

    /**
     * Same flow as queryLandingPageAd, against the popup-banner endpoint and parsed as
     * PopupBannerAd.
     */
    public static RequestCall queryPopupBannerAd(Context context, String widgetId, ResponseCallback<PopupBannerAd> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("PromoSdk", "error: appKey or appSecret is empty");
        }

        RequestParams requestParams = new RequestParams("https://api.promo-sdk.example/api/ig/sdk/popupbanner/query");
        requestParams.put("appKey", appKey);
        requestParams.put("nonce", Utils.randomString(6));
        requestParams.put("timestamp", System.currentTimeMillis());
        requestParams.put("deviceId", DeviceInfo.getInstance().deviceId);
        requestParams.put("network", NetworkUtil.getNetworkType(context));
        requestParams.put("sdkVersion", "2.1");
        requestParams.put("advertiserId", DeviceInfo.getInstance().deviceId);

        if (!TextUtils.isEmpty(widgetId)) {
            try {
                requestParams.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception ignored) {
            }
        }

        return RequestExecutor.execute(requestParams.getUrl(),
                requestParams.toStringMap(),
                appSecret,
                new GsonParser<>(PopupBannerAd.class),
                callback);
    }

    /**
     * Same flow against the general query endpoint, parsed as InteractiveAd.
     */
    public static RequestCall queryInteractiveAd(Context context, String widgetId, ResponseCallback<InteractiveAd> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("PromoSdk", "error: appKey or appSecret is empty");
        }

        RequestParams requestParams = new RequestParams("https://api.promo-sdk.example/api/ig/sdk/query");
        requestParams.put("appKey", appKey);
        requestParams.put("nonce", Utils.randomString(6));
        requestParams.put("timestamp", System.currentTimeMillis());
        requestParams.put("deviceId", DeviceInfo.getInstance().deviceId);
        requestParams.put("network", NetworkUtil.getNetworkType(context));
        requestParams.put("sdkVersion", "2.1");
        requestParams.put("advertiserId", DeviceInfo.getInstance().deviceId);

        if (!TextUtils.isEmpty(widgetId)) {
            try {
                requestParams.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception ignored) {
            }
        }

        return RequestExecutor.execute(requestParams.getUrl(),
                requestParams.toStringMap(),
                appSecret,
                new GsonParser<>(InteractiveAd.class),
                callback);
    }

    /**
     * Same flow against a separate query endpoint, parsed as RandomInteractiveAdBean.
     */
    public static RequestCall queryRandomInteractiveAd(Context context, String widgetId, ResponseCallback<RandomInteractiveAdBean> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("PromoSdk", "error: appKey or appSecret is empty");
        }

        RequestParams requestParams = new RequestParams("https://api.promo-sdk.example/api/ig/sdk/query/v2");
        requestParams.put("appKey", appKey);
        requestParams.put("nonce", Utils.randomString(6));
        requestParams.put("timestamp", System.currentTimeMillis());
        requestParams.put("deviceId", DeviceInfo.getInstance().deviceId);
        requestParams.put("network", NetworkUtil.getNetworkType(context));
        requestParams.put("sdkVersion", "2.1");
        requestParams.put("advertiserId", DeviceInfo.getInstance().deviceId);

        if (!TextUtils.isEmpty(widgetId)) {
            try {
                requestParams.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception ignored) {
            }
        }

        return RequestExecutor.execute(requestParams.getUrl(),
                requestParams.toStringMap(),
                appSecret,
                new GsonParser<>(RandomInteractiveAdBean.class),
                callback);
    }
}
