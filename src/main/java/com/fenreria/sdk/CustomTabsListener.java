/*
 * Callbacks driven by CustomTabsConnection: setClient on connect, unbind on disconnect.
 */
package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsClient;

interface CustomTabsListener {
    void setClient(CustomTabsClient client);

    void unbind();
}
