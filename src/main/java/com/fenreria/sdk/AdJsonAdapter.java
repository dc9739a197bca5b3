/*
 * Converts ad records between JSON and AdvertData objects for Gson, choosing the concrete class
 * from the record's "type" value through a registry filled by registerType; the constructor
 * registers "ssp". Both directions build their own Gson that maps camelCase fields to
 * lower_case_with_underscores names. On reading, the nested "admnative" object is turned into an
 * AdObject by deserializeAssets, which picks the class by style id and then fills annotated fields
 * from the matching asset entries. On writing, the ad object is added back under "admnative".
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.annotation.AdAssetId;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AdJsonAdapter implements JsonSerializer<AdvertData>, JsonDeserializer<AdvertData> {
    /**
     * Maps a "type" string to the class Gson builds. A second registerType with the same key
     * replaces the first, and a type with no entry makes deserialize return null.
     */
    private Map<String, Class<? extends AdvertData>> typeMap = new HashMap<>();

    public AdJsonAdapter() {
        registerType("ssp", ParcelableAdObject.class);
    }

    @Override
    public AdvertData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String defaultAdStyleId = null;
        if (json == null) {
            return null;
        }
        JsonObject jsonObject = json.getAsJsonObject();
        String type = jsonObject.get("type").getAsString();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        Class<? extends AdvertData> dataClass = typeMap.get(type);
        if (dataClass != null) {
            AdvertData data = gson.fromJson(jsonObject, dataClass);

            //从jsonObject中解析附带的广告，判断是否是默认广告
            if ("sdk".equals(type)) {
                // For "sdk" records the ad content is parsed only when "default_ad" is true, and a
                // missing "default_ad" counts as false. "default_ad_styleid", when present,
                // replaces the record's own style id for choosing the asset class.
                boolean defaultAd = false;
                JsonElement defaultAdElement = jsonObject.get("default_ad");
                JsonElement defaultAdStyleIdElement = jsonObject.get("default_ad_styleid");
                if (defaultAdElement != null) {
                    defaultAd = defaultAdElement.getAsBoolean();
                }
                if (defaultAdStyleIdElement != null) {
                    defaultAdStyleId = defaultAdStyleIdElement.getAsString();
                }
                if (!defaultAd) { //非默认广告，不需要解析广告内容
                    return data;
                }
            }
            // Example: an "ssp" record never sets defaultAdStyleId, so data.getStyleId() picks the
            // class.
            String styleId = defaultAdStyleId == null ? data.getStyleId() : defaultAdStyleId;
            data.setAdObject(deserializeAssets(gson, jsonObject.get("admnative"), styleId));

            return data;
        }

        return null;
    }

    public static AdObject deserializeAssets(Gson gson, JsonElement json, String adStyleId) {
        if (json == null) {
            return null;
        }

        // ClassRegistry decides the concrete AdObject subclass; a style id it does not know yields
        // null and no ad object.
        Class<?> cls = ClassRegistry.getAdClass(adStyleId);
        if (cls == null) {
            return null;
        }

        AdObject adObject = (AdObject) gson.fromJson(json, cls);

        // Indexes each asset's JSON by its numeric id; with duplicate ids the later asset wins.
        Map<Integer, JsonObject> jsonObjectMap = new HashMap<>();
        if (adObject.getAssets() != null) {
            for (AdAsset asset : adObject.getAssets()) {
                jsonObjectMap.put(asset.getId(), asset.getData());
            }
        }

        // Only fields declared on cls itself are scanned, not inherited ones. Each field tagged
        // @AdAssetId gets the asset with that id parsed into the field's type. An asset id with no
        // entry hands Gson null, so that field is set to null.
        for (Field field : cls.getDeclaredFields()) {
            AdAssetId adAssetId = field.getAnnotation(AdAssetId.class);
            if (adAssetId == null) {
                continue;
            }

            Object object = gson.fromJson(jsonObjectMap.get(adAssetId.id()), field.getType());

            try {
                field.setAccessible(true);
                field.set(adObject, object);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return adObject;
    }

    @Override
    public JsonElement serialize(AdvertData advertData, Type type, JsonSerializationContext jsonSerializationContext) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        JsonObject jsonObject = gson.toJsonTree(advertData).getAsJsonObject();
        // The ad object is written under "admnative", the same key deserialize reads it back from.
        jsonObject.add("admnative", gson.toJsonTree(advertData.getAdObject()));

        return jsonObject;
    }

    public void registerType(String type, Class<? extends AdvertData> cls) {
        typeMap.put(type, cls);
    }
}
