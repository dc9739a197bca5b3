/*
 * Reward-video click event, category adflysdk_rewarded_video and name rewardVideoClick. It records
 * the clicked screen area, play time, source, criteria, placement and session id under short JSON
 * keys.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoClickEvent extends BaseRequest {

    /**
     * Each constant carries its exact wire string. The casing differs between constants (Bbanner
     * versus bBannerButton), so the constant's name() cannot stand in for it.
     */
    public enum RewardVideoArea {
        ALL("all"),
        BBANNER("Bbanner"),
        BBANNERBUTTON("bBannerButton"),
        FBBANNER("fbBanner"),
        FBBANNERBUTTON("fbBannerButton"),
        FINISHBANNER("finishBanner"),
        FINISHBANNERBUTTON("finishBannerButton")
        ;

        private String value;

        RewardVideoArea(String val) {
            this.value = val;
        }
    }

    @SerializedName("area")
    private String area; // Bbanner or bBannerButton or fbBanner or fbBannerButton or finishBanner or finishBannerButton or all

    @SerializedName("source")
    private String source;

    @SerializedName("playtime")
    private long playtime;

    @SerializedName("cri")
    private String criteria;

    @SerializedName("place")
    private String placement;

    @SerializedName("sid")
    private String sessionId;

    public RewardVideoClickEvent(RewardVideoArea area, String source,
                                 long playtime, String criteria, String placement, String sessionId) {
        // Stores the wire string, not the enum; a null area throws NullPointerException here.
        this.area = area.value;
        this.source = source;
        this.playtime = playtime;
        this.criteria = criteria;
        this.placement = placement;
        this.sessionId = sessionId;
    }

    @Override
    public String getEventName() {
        return "rewardVideoClick";
    }

    @Override
    public String getCategory() {
        return "adflysdk_rewarded_video";
    }
}
