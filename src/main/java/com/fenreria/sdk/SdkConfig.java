/*
 * Gson model of the SDK configuration: API host, per-style lists of widget ids, logging details,
 * feature settings, an interstitial skip time, a user id and publisher info. StyleWids decides
 * which ad style a widget id belongs to by scanning the matching array. FeatureConfig.AdTypeConfig
 * keeps per-widget styles as raw JSON and reads single settings on demand. Each lookup walks from
 * styles to the widget's entry to a key, and returns a fixed fallback whenever a level is missing.
 * Every class here has getters only and no setters.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class SdkConfig {

    public static class StyleWids {

        @SerializedName("popupBannerWids")
        private String[] popupBannerWids;

        @SerializedName("bannerWids")
        private String[] bannerWids;

        @SerializedName("nativeWids")
        private String[] nativeWids;

        @SerializedName("splashWids")
        private String[] splashWids;

        @SerializedName("interstitialWids")
        private String[] interstitialWids;

        @SerializedName("floatIconWids")
        private String[] floatIconWids;

        @SerializedName("landingPageWids")
        private String[] landingPageWids;

        @SerializedName("rewardedVideoWids")
        private String[] rewardedVideoWids;

        /**
         * Linear scan. TextUtils.equals treats two nulls as equal, so a null wid matches a null
         * entry, and a null array returns false. With bannerWids {"a","b"}, isBannerWid("b") is
         * true and isBannerWid("c") is false.
         */
        private static boolean containsWid(String[] widArray, String wid) {
            if (widArray == null) {
                return false;
            }
            for (String item : widArray) {
                if (TextUtils.equals(item, wid)) {
                    return true;
                }
            }
            return false;
        }

        public String[] getFloatIconWids() {
            return floatIconWids;
        }

        public String[] getInterstitialWids() {
            return interstitialWids;
        }

        public String[] getNativeWids() {
            return nativeWids;
        }

        public String[] getPopupBannerWids() {
            return popupBannerWids;
        }

        public String[] getSplashWids() {
            return splashWids;
        }

        public String[] getBannerWids() {
            return bannerWids;
        }

        public String[] getLandingPageWids() {
            return landingPageWids;
        }

        public String[] getRewardedVideoWids() {
            return rewardedVideoWids;
        }

        /**
         * Each isXxxWid checks only its own array, so the same wid listed under two styles makes
         * both checks true.
         */
        public boolean isBannerWid(String wid) {
            return containsWid(bannerWids, wid);
        }

        public boolean isSplashWid(String wid) {
            return containsWid(splashWids, wid);
        }

        public boolean isNativeWid(String wid) {
            return containsWid(nativeWids, wid);
        }

        public boolean isInterstitialWid(String wid) {
            return containsWid(interstitialWids, wid);
        }

        public boolean isPopupBannerWid(String wid) {
            return containsWid(popupBannerWids, wid);
        }

        public boolean isFloatIconWid(String wid) {
            return containsWid(floatIconWids, wid);
        }

        public boolean isLandingPageWid(String wid) {
            return containsWid(landingPageWids, wid);
        }

        public boolean isRewardedVideoWid(String wid) {
            return containsWid(rewardedVideoWids, wid);
        }
    }

    /**
     * Five strings copied as-is from JSON; this class neither combines nor checks them.
     */
    public static class EasyLogInfo {
        @SerializedName("key")
        private String key;
        @SerializedName("secret")
        private String secret;
        @SerializedName("host")
        private String host;
        @SerializedName("scheme")
        private String scheme;
        @SerializedName("path")
        private String path;

        public String getKey() {
            return key;
        }

        public String getSecret() {
            return secret;
        }

        public String getHost() {
            return host;
        }

        public String getScheme() {
            return scheme;
        }

        public String getPath() {
            return path;
        }
    }

    public static class FeatureConfig {

        public static class AdTypeConfig {

            public static class GeneralConfig {
                /**
                 * Both thresholds default to 0 when their keys are absent.
                 */
                public static class NegFeedback {
                    @SerializedName("close_times_threshold")
                    private int closeTimesThreshold;

                    @SerializedName("total_show_times")
                    private int totalShowTimes;

                    public int getCloseTimesThreshold() {
                        return closeTimesThreshold;
                    }

                    public int getTotalShowTimes() {
                        return totalShowTimes;
                    }
                }

                @SerializedName("neg_feedback")
                private NegFeedback negFeedback;

                public NegFeedback getNegFeedback() {
                    return negFeedback;
                }
            }

            /**
             * Raw JSON keyed by widget id, where each value holds that widget's settings. The four
             * lookup methods treat an entry that is not a JSON object as missing.
             */
            @SerializedName("styles")
            private JsonObject styles;

            @SerializedName("general")
            private GeneralConfig general;

            public GeneralConfig getGeneral() {
                return general;
            }

            /**
             * Returns null when styles or the widget's object is missing; otherwise it returns
             * what JsonUtils.getStringArray finds under click_areas.
             */
            public String[] getClickAreas(String adWid) {
                if (styles == null) {
                    return null;
                }
                JsonElement adStyle = styles.get(adWid);
                if (adStyle == null || !adStyle.isJsonObject()) {
                    return null;
                }
                JsonObject adStyleObj = adStyle.getAsJsonObject();
                return JsonUtils.getStringArray(adStyleObj, "click_areas");
            }

            /**
             * -1 means not configured at every level: no styles, no object for the widget, or,
             * passed as the default to JsonUtils.getInt, no close_icon_show_time key.
             */
            public int getCloseIconShowTime(String adWid) {
                if (styles == null) {
                    return -1;
                }
                JsonElement adStyle = styles.get(adWid);
                if (adStyle == null || !adStyle.isJsonObject()) {
                    return -1;
                }
                JsonObject adStyleObj = adStyle.getAsJsonObject();
                return JsonUtils.getInt(adStyleObj, "close_icon_show_time", -1);
            }

            public JsonObject getStyles() {
                return styles;
            }

            // for overlay ad
            public String getLastOverlayPosition(String adWid) {
                // Walks styles, then the adWid entry, then last_overlay_ad, then position, and
                // returns null as soon as a level is missing, e.g. a widget entry with no
                // last_overlay_ad.
                if (styles == null) {
                    return null;
                }
                JsonElement adStyle = styles.get(adWid);
                if (adStyle == null || !adStyle.isJsonObject()) {
                    return null;
                }
                JsonObject adStyleObj = adStyle.getAsJsonObject();
                JsonObject lastOverlayAdObj = JsonUtils.getJsonObject(adStyleObj, "last_overlay_ad");
                if (lastOverlayAdObj == null) {
                    return null;
                }
                return JsonUtils.getString(lastOverlayAdObj, "position", null);
            }

            // for overlay ad
            public boolean isPlayAreaClickable(String adWid) {
                // Falls back to true at each missing level, so a widget with no overlay settings
                // keeps its play area clickable; an explicit value is read from
                // play_area_clickable with true as its default.
                if (styles == null) {
                    return true;
                }
                JsonElement adStyle = styles.get(adWid);
                if (adStyle == null || !adStyle.isJsonObject()) {
                    return true;
                }
                JsonObject adStyleObj = adStyle.getAsJsonObject();
                JsonObject lastOverlayAdObj = JsonUtils.getJsonObject(adStyleObj, "last_overlay_ad");
                if (lastOverlayAdObj == null) {
                    return true;
                }
                return JsonUtils.getBoolean(lastOverlayAdObj, "play_area_clickable", true);
            }

        }

        /**
         * skip_ad_interval stays 0 when absent.
         */
        public static class SplashConfig {
            @SerializedName("skip_ad_interval")
            private int skipAdInterval;

            public int getSkipAdInterval() {
                return skipAdInterval;
            }
        }

        @SerializedName("splash_ad")
        private SplashConfig splashAd;

        /**
         * interstitial and reward_video share AdTypeConfig, so both use the same per-widget style
         * lookups.
         */
        @SerializedName("interstitial")
        private AdTypeConfig interstitial;

        @SerializedName("reward_video")
        private AdTypeConfig rewardVideo;

        public AdTypeConfig getInterstitial() {
            return interstitial;
        }

        public AdTypeConfig getRewardVideo() {
            return rewardVideo;
        }

        public SplashConfig getSplashAd() {
            return splashAd;
        }
    }

    @SerializedName("apiHost")
    private String apiHost;

    @SerializedName("styleWids")
    private StyleWids styleWids;

    @SerializedName("easyLogInfo")
    private EasyLogInfo easyLogInfo;

    @SerializedName("feature_config")
    private FeatureConfig featureConfig;

    /**
     * 0 when the JSON omits it.
     */
    @SerializedName("interstitial_skip_time")
    private int interstitialSkipTime;

    @SerializedName("uid")
    private String uid;

    /**
     * Kept as a raw JsonElement so that any JSON shape parses; callers must check its type before
     * reading it.
     */
    @SerializedName("publisher_flag")
    private JsonElement publisherFlag;

    @SerializedName("publisherName")
    private String publisherName;

    public String getApiHost() {
        return apiHost;
    }

    public EasyLogInfo getEasyLogInfo() {
        return easyLogInfo;
    }

    public FeatureConfig getFeatureConfig() {
        return featureConfig;
    }

    public int getInterstitialSkipTime() {
        return interstitialSkipTime;
    }

    public JsonElement getPublisherFlag() {
        return publisherFlag;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public StyleWids getStyleWids() {
        return styleWids;
    }

    public String getUid() {
        return uid;
    }
}
