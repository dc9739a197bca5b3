/*
 * Describes a stats event that reports the outcome of an interstitial ad load for one widget. It
 * adds the widget id and a load result to the fields that BaseRequest fills.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class InterstitialLoadRequest extends BaseRequest {

    @SerializedName("wid") private String wid;
    @SerializedName("result") private LoadResult result;

    public InterstitialLoadRequest(String widgetId, LoadResult result) {
        this.wid = widgetId;
        this.result = result;
    }

    /**
     * These two overrides name the event "load" within its interstitial category.
     */
    @Override
    public String getEventName() {
        return "load";
    }

    @Override
    public String getCategory() {
        return "adflysdk_interstitial";
    }
    
    public static class LoadResult {
        @SerializedName("success") private boolean success;

        /**
            error code
        **/
        @SerializedName("error") private int error;

        /**
            error message
        **/
        @SerializedName("msg") private String msg;

        /**
            duration in seconds
        **/
        @SerializedName("duration") private float duration;

        public LoadResult() {}

        public LoadResult(boolean success, int error, String msg, long duration) {
            this.success = success;
            this.error = error;
            this.msg = msg;
            // milliseconds to seconds
            this.duration = (float) (duration / 1000.0);
        }


    }
}
