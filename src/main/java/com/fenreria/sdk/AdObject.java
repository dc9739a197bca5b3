/*
 * Base type for native ads whose fields come from an assets array. fromJson parses the text with
 * Gson's JsonParser and hands the tree and style id to AdJsonAdapter. toJson writes an object back
 * through the same Gson instance.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

/**
 * 原生广告对象的基类，字段由assets按AdAssetId填充
 */
public class AdObject {
    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    @SerializedName("assets")
    private AdAsset[] assets;

    public AdAsset[] getAssets() {
        return assets;
    }

    public boolean isValid() {
        // A null or empty assets array makes the ad invalid.
        return assets != null && assets.length > 0;
    }

    public static AdObject fromJson(String json, String styleId) {
        return AdJsonAdapter.deserializeAssets(gson, JsonParser.parseString(json), styleId);
    }

    public static String toJson(AdObject adObject) {
        return gson.toJson(adObject);
    }
}
