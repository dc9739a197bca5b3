/*
 * Read-only ad data with several icon urls; getIconUrls returns the field's own array, not a copy.
 */
package com.fenreria.sdk.interactive.bean;

public class RandomInteractiveAdBean {
    private int widgetId;
    private String[] iconUrls;
    private String clickUrl;

    public int getWidgetId() {
        return widgetId;
    }

    public String[] getIconUrls() {
        return iconUrls;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
