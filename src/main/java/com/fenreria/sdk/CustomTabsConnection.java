/*
 * Bridges the Custom Tabs service binding to a CustomTabsListener. A connected client goes to
 * setClient, and a disconnect calls unbind so the listener can release the binding.
 */
package com.fenreria.sdk;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * 把连上的Custom Tabs服务交给listener，断开时让它解绑
 */
class CustomTabsConnection extends CustomTabsServiceConnection {
    private final CustomTabsListener listener;

    CustomTabsConnection(CustomTabsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        listener.setClient(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        listener.unbind();
    }
}
