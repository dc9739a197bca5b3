/*
 * Read-only interactive ad data: a widget id, an icon url and a click url; there are no setters.
 */
package com.fenreria.sdk.interactive.bean;

public class InteractiveAd {
    private int widgetId;
    private String iconUrl;
    private String clickUrl;

    public int getWidgetId() {
        return widgetId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
