/*
 * Parses a JSON message from the page, fills the shared JsBridgeContext, asks the JsBridgeCallback
 * for an answer and, if the message names a callback, sends the answer back through
 * AdWebView.callJs. Messages that are not a JSON object or lack "method" are logged and dropped
 * without calling the host.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;
import android.util.Log;

import com.fenreria.sdk.AdWebView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 处理网页发来的消息，如 {"method":"...","params":{...},"callback":"jsFunctionName"}
 */
public class JsBridgeMessageHandler {
    private static final String TAG = "j3";

    private final JsBridgeCallback callback;
    private final JsBridgeContext context;

    public JsBridgeMessageHandler(JsBridgeCallback callback, JsBridgeContext context) {
        this.callback = callback;
        this.context = context;
    }

    public void handleMessage(Activity activity, AdWebView adWebView, String url, String message) {
        String method;
        JsonObject params;
        String callbackName;
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            // A missing "method" makes json.get return null, and the resulting
            // NullPointerException is a RuntimeException caught below.
            method = json.get("method").getAsString();
            JsonElement paramsElement = json.get("params");
            // A params value that is missing or not an object becomes an empty object, so the
            // callback never receives null.
            params = paramsElement != null && paramsElement.isJsonObject() ? paramsElement.getAsJsonObject() : new JsonObject();
            JsonElement callbackElement = json.get("callback");
            // A JSON null callback counts as none; a number such as 5 becomes the name "5" through
            // getAsString.
            callbackName = callbackElement != null && !callbackElement.isJsonNull() ? callbackElement.getAsString() : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "bad message: " + message, e);
            return;
        }

        // The context is set before onCall so the callback can read this call's activity, view and
        // url; exceptions thrown by onCall are not caught here.
        context.set(activity, adWebView, url);
        String answer = callback.onCall(context, method, params);

        // Without a callback name the host is still called, but its answer is discarded.
        if (callbackName != null && !callbackName.isEmpty()) {
            adWebView.callJs(callbackName, answer);
        }
    }
}
