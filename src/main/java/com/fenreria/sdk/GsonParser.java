/*
 * Turns a JSON element into an object of a given class. It first walks down an optional chain of
 * object keys, then parses with one shared Gson that maps camelCase fields to snake_case keys and
 * uses AdJsonAdapter for AdvertData.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

public class GsonParser<T> implements Parser<T> {
    private final Class<T> type;
    private final String[] path;

    public static Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(AdvertData.class, new AdJsonAdapter())
            .create();

    public GsonParser(Class<T> type) {
        this(type, new String[]{});
    }

    public GsonParser(Class<T> type, String... path) {
        this.type=type;
        this.path=path;
    }

    @Override
    public T parse(JsonElement json) {
        JsonElement data = json;
        if (path != null && path.length > 0) {
            for (String key : path) {
                // Each key descends one level; for example, path {"data"} on {"data":{...}} parses
                // the inner object. A missing key yields null, and any further key then fails
                // outside the try.
                data = data.getAsJsonObject().get(key);
            }
        }

        try {
            T result = gson.fromJson(data, type);
            // A null result becomes an error. The catch below rewraps it, and any other parse
            // failure, as a JsonParseException that carries only the message.
            if (result == null) {
                throw new JsonParseException("json parse error: \n" +
                        new GsonBuilder().setPrettyPrinting().create().toJson(json));
            }

            return result;
        } catch (Exception e) {
            throw new JsonParseException(e.getMessage());
        }
    }
}
