/*
 * Reports a phone string on success, a plain failure, or an error status.
 */
package com.melvotra.fqpassengergd.callback;

public interface ResultCallback {
    public void onSuccess(String phone);

    public void onFailure();

    public void onError(int status);
}
