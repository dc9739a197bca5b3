/*
 * Event payload reporting a rewarded video load, with a Gson-serialized slot id and a nested
 * result whose serialized names are fixed by @SerializedName.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoLoad extends BaseRequest {

    @SerializedName("wid")
    private String wid;

    @SerializedName("result")
    private Result result;

    public RewardVideoLoad(String wid, Result result) {
        this.wid = wid;
        this.result = result;
    }

    @Override
    public String getEventName() {
        return "rewardVideoLoad";
    }

    @Override
    public String getCategory() {
        return "adflysdk_rewarded_video";
    }

    /**
     * Outcome of the load: success flag, error code, message and elapsed time in seconds.
     */
    public static class Result {

        @SerializedName("success")
        private boolean success;

        @SerializedName("error")
        private int error;

        @SerializedName("msg")
        private String msg;

        @SerializedName("duration")
        private float duration;

        public Result() {
        }

        public Result(boolean success, int error, String msg, long duration) {
            this.success = success;
            this.error = error;
            this.msg = msg;
            // Converts milliseconds to seconds; dividing by 1000.0 keeps the fraction, so 2500
            // becomes 2.5 rather than 2.
            this.duration = (float) (duration / 1000.0);
        }
    }
}
