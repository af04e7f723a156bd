/*
 * Main-thread results of HttpRequester.requestJson: a parsed body, an error code, or a network
 * failure.
 */
package com.melvotra.fqpassengergd.net;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(JSONObject json);
    void onError(int code);
    void onComplete();
}
