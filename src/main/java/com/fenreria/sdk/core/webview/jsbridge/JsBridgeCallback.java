/*
 * Host handler for a bridge call; JsBridgeMessageHandler sends the returned string to the page's
 * callback.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import com.google.gson.JsonObject;

/**
 * 宿主处理网页的调用，返回值作为回答交给网页
 */
public interface JsBridgeCallback {
    String onCall(JsBridgeContext context, String method, JsonObject params);
}
