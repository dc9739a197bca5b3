/*
 * Maps native ad style ids to the AdObject subclass for each style, filled once in the static
 * block; a null or unknown id yields null.
 */
package com.fenreria.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生广告样式id到广告对象类的映射
 */
public class ClassRegistry {
    private static final Map<String, Class<? extends AdObject>> adClasses = new HashMap<>();

    static {
        adClasses.put("1001", ImageAdObject.class);
        adClasses.put("1002", FlowImageAdObject.class);
        adClasses.put("1003", FlowVideoAdObject.class);
    }

    public static Class<? extends AdObject> getAdClass(String styleId) {
        return styleId == null ? null : adClasses.get(styleId);
    }
}
