/*
 * Read-only landing page ad data: a widget id, a title, an image url and a landing page url; there
 * are no setters.
 */
package com.fenreria.sdk.interactive.bean;

public class LandingPageAd {
    private int widgetId;
    private String title;
    private String imageUrl;
    private String landingPageUrl;

    public int getWidgetId() {
        return widgetId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }
}
