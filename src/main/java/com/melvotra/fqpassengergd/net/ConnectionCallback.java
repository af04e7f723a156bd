/*
 * Receives an opened, configured connection from HttpRequester.sendRequest on its background
 * thread.
 */
package com.melvotra.fqpassengergd.net;

import java.net.HttpURLConnection;

public interface ConnectionCallback {
    void onConnected(HttpURLConnection connection);
}
