/*
 * Read-only popup banner ad data: a widget id, an image url and a click url; there are no setters.
 */
package com.fenreria.sdk.interactive.bean;

public class PopupBannerAd {
    private int widgetId;
    private String imageUrl;
    private String clickUrl;

    public int getWidgetId() {
        return widgetId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
