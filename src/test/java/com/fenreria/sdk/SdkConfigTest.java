/*
 * Parses one lenient JSON document into SdkConfig through GsonParser and checks its lookups: style
 * widget id lists, per-widget interstitial settings and nested feature settings. Widget w1 has
 * well-formed values, w2 has wrongly typed ones, w3 is empty, w4 is a number rather than an
 * object, and "none" is absent. The second test shows that every malformed or missing case, and
 * every widget under the empty reward_video section, gets the same defaults.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
    /**
     * Unquoted keys and single-quoted strings parse because JsonParser.parseString reads
     * leniently. reward_video is an empty object, so it has no styles for any widget.
     */
    private static SdkConfig config() {
        return new GsonParser<>(SdkConfig.class).parse(JsonParser.parseString("{apiHost:'https://api.x',"
                + "styleWids:{bannerWids:['b1','b2'],rewardedVideoWids:['r1']},feature_config:{"
                + "splash_ad:{skip_ad_interval:3},reward_video:{},interstitial:{"
                + "general:{neg_feedback:{close_times_threshold:2,total_show_times:10}},styles:{"
                + "w1:{click_areas:['cta','title'],close_icon_show_time:5,"
                + "last_overlay_ad:{position:'bottom',play_area_clickable:false}},"
                + "w2:{close_icon_show_time:'x',last_overlay_ad:{position:{},play_area_clickable:'no'}},"
                + "w3:{},w4:7}}}}"));
    }

    @Test
    public void lookupsAnswerFromTheConfig() {
        SdkConfig c = config();
        assertTrue(c.getStyleWids().isBannerWid("b2"));
        assertTrue(c.getStyleWids().isRewardedVideoWid("r1"));
        assertFalse(c.getStyleWids().isBannerWid("r1"));
        SdkConfig.FeatureConfig f = c.getFeatureConfig();
        SdkConfig.FeatureConfig.AdTypeConfig i = f.getInterstitial();
        assertArrayEquals(new String[]{"cta", "title"}, i.getClickAreas("w1"));
        assertEquals(5, i.getCloseIconShowTime("w1"));
        assertEquals("bottom", i.getLastOverlayPosition("w1"));
        assertFalse(i.isPlayAreaClickable("w1"));
        assertEquals(3, f.getSplashAd().getSkipAdInterval());
        assertEquals(2, i.getGeneral().getNegFeedback().getCloseTimesThreshold());
        assertEquals(10, i.getGeneral().getNegFeedback().getTotalShowTimes());
    }

    @Test
    public void lookupsFallBackToDefaults() {
        SdkConfig c = config();
        // The config has no splash widget list, so no id counts as a splash widget.
        assertFalse(c.getStyleWids().isSplashWid("b1"));
        SdkConfig.FeatureConfig.AdTypeConfig i = c.getFeatureConfig().getInterstitial();
        SdkConfig.FeatureConfig.AdTypeConfig r = c.getFeatureConfig().getRewardVideo();
        for (SdkConfig.FeatureConfig.AdTypeConfig t : new SdkConfig.FeatureConfig.AdTypeConfig[]{i, r}) {
            for (String wid : new String[]{"w2", "w3", "w4", "none"}) {
                // The message names the widget and whether the reward-video config is being
                // checked, so a failure shows which case broke.
                String m = wid + " " + (t == r);
                assertNull(m, t.getClickAreas(wid));
                // A close-icon time of -1 means none is configured. The play area defaults to
                // clickable, and click areas and overlay position default to null.
                assertEquals(m, -1, t.getCloseIconShowTime(wid));
                assertTrue(m, t.isPlayAreaClickable(wid));
                assertNull(m, t.getLastOverlayPosition(wid));
            }
        }
    }
}
