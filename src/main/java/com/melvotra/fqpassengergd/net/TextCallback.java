/*
 * Main-thread results of HttpRequester.request: a raw body, a non-200 status, or a network
 * failure.
 */
package com.melvotra.fqpassengergd.net;

public interface TextCallback {
    void onResult(String result);
    void onError(int code);
    void onComplete();
}
