/*
 * Each getter looks up one key in a Gson JsonObject and returns a fallback instead of throwing
 * when the key is missing or holds the wrong kind of value. The fallback is null for the array and
 * object getters and the caller's default for the others.
 */
package com.fenreria.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 从JsonObject中安全读取字段，类型不符时返回默认值
 */
public class JsonUtils {

    public static String[] getStringArray(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        String[] result = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JsonElement item = array.get(i);
            // Non-primitive items, including JSON null, become null so indexes still line up;
            // ["a", {}, 3] gives "a", null, "3".
            result[i] = item.isJsonPrimitive() ? item.getAsString() : null;
        }
        return result;
    }

    public static int getInt(JsonObject object, String key, int defaultValue) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return defaultValue;
        }
        // Any number passes the check, so 2.7 is truncated to 2 rather than falling back to the
        // default.
        return element.getAsInt();
    }

    public static JsonObject getJsonObject(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    public static String getString(JsonObject object, String key, String defaultValue) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        // Any primitive passes, so the number 5 comes back as "5" and true as "true"; JSON null is
        // not primitive and gives the default.
        return element.getAsString();
    }

    public static boolean getBoolean(JsonObject object, String key, boolean defaultValue) {
        JsonElement element = object.get(key);
        // Only real booleans count; the string "true" gives the default.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            return defaultValue;
        }
        return element.getAsBoolean();
    }
}
