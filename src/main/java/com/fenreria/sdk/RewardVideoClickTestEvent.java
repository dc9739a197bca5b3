/*
 * Click event sent under the name rewardVideoClickTest in the same adflysdk_rewarded_video
 * category. Its area key holds an expected-state string rather than a screen region, and it
 * records seconds instead of play time.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoClickTestEvent extends BaseRequest {

    public enum ExpectedState {
        EXPECTED("expected"),
        NON_EXPECTED("non-expected")
        ;

        private String value;

        ExpectedState(String val) {
            this.value = val;
        }
    }

    @SerializedName("area")
    private String area; // expected or non-expected

    @SerializedName("source")
    private String source;

    @SerializedName("seconds")
    private long seconds;

    @SerializedName("cri")
    private String criteria;

    @SerializedName("place")
    private String placement;

    @SerializedName("sid")
    private String sessionId;

    public RewardVideoClickTestEvent(ExpectedState state, String source,
                                     long seconds, String criteria, String sessionId) {
        // Stores the state's wire string under the JSON key area; state must be non-null because
        // its value is dereferenced.
        this.area = state.value;
        this.source = source;
        this.seconds = seconds;
        this.criteria = criteria;
        this.sessionId = sessionId;
    }

    @Override
    public String getEventName() {
        return "rewardVideoClickTest";
    }

    @Override
    public String getCategory() {
        return "adflysdk_rewarded_video";
    }
}
