/*
 * Converts a parsed Gson JsonElement into a value of type T.
 */
package com.fenreria.sdk;

import com.google.gson.JsonElement;

public interface Parser<T> {
    T parse(JsonElement json);
}
