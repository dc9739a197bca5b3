/*
 * Marks an ad field with a numeric asset id; runtime retention lets code read it by reflection.
 */
package com.fenreria.sdk.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 广告对象字段对应的asset id
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdAssetId {
    int id();
}
