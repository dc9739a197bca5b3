/*
 * Event with category adflysdk_interstitial and name show that carries the widget id and a
 * ShowResult. Gson writes the ShowResult fields under success, error, msg and duration.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class InterstitialShowEvent extends BaseRequest {
    public static class ShowResult {

        @SerializedName("success")
        private boolean success;

        @SerializedName("error")
        private int error;

        @SerializedName("msg")
        private String msg;

        @SerializedName("duration")
        private float duration;

        public ShowResult() {

        }

        public ShowResult(boolean success, int error, String msg, long duration) {
            this.success = success;
            this.error = error;
            this.msg = msg;
            // Dividing by 1000.0 is done in double, which keeps the fraction: 2500 is stored as
            // 2.5, where integer division would give 2.
            this.duration = (float)(duration / 1000.0);
        }
    }

    @SerializedName("wid")
    private String wid;

    @SerializedName("result")
    private ShowResult result;

    public InterstitialShowEvent(String widgetId, ShowResult result) {
        this.wid = widgetId;
        this.result = result;
    }

    @Override
    public String getEventName() {
        return "show";
    }

    @Override
    public String getCategory() {
        return "adflysdk_interstitial";
    }
}
