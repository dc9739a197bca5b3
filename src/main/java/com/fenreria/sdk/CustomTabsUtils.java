/*
 * Keeps the latest Custom Tabs session in a static field; each register call replaces the previous
 * one.
 */
package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsSession;

class CustomTabsUtils {
    // 当前的Custom Tabs会话
    private static CustomTabsSession session;

    static void register(CustomTabsSession session) {
        CustomTabsUtils.session = session;
    }
}
