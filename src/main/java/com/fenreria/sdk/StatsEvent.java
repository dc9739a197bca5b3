/*
 * A stats event serialized by Gson from the subclass's fields, with "module" and "event"
 * properties added from getCategory and getEventName.
 */
package com.fenreria.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 统计事件：事件字段加上所属模块(module)和事件名(event)
 */
public abstract class StatsEvent {
    private static final Gson gson = new Gson();

    public abstract String getEventName();

    public abstract String getCategory();

    public JsonObject toJson() {
        JsonObject jsonObject = gson.toJsonTree(this).getAsJsonObject();
        // A serialized field named module or event is replaced by these addProperty calls.
        jsonObject.addProperty("module", getCategory());
        jsonObject.addProperty("event", getEventName());
        return jsonObject;
    }
}
