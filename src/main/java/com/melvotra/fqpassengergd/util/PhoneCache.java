/*
 * Supplies a phone number from the server and memoises it in a static field, so later calls answer
 * at once from the cache. Results go to the caller's ResultCallback: onSuccess with the number, or
 * onError with the request's error code, or Integer.MIN_VALUE when data.phone is missing or
 * unreadable. onFailure is called whenever the request reports completion.
 */
package com.melvotra.fqpassengergd.util;

import android.content.Context;

import com.melvotra.fqpassengergd.callback.ResultCallback;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCache {
    private static String cachedPhone;
    public PhoneCache() {
    }
    // Fetches the phone number once and serves the cached value afterwards
    public static void getPhone(final Context context, final ResultCallback callback) {
        // The field stays null until a lookup succeeds, so failed or overlapping calls each start
        // their own request.
        if (cachedPhone == null) {
            new HttpRequester().requestJson(context, ApiUrls.getPhoneUrl(), "GET", null, new JsonCallback() {
                @Override
                public void onError(int errorCode) {
                    callback.onError(errorCode);
                }

                @Override
                public void onComplete() {
                    callback.onFailure();
                }

                @Override
                public void onJson(JSONObject result) {
                    try {
                        JSONObject data = result.getJSONObject("data");
                        // The value is cached before notifying, so a call made from inside
                        // onSuccess already gets the cached value.
                        cachedPhone = data.getString("phone");
                        callback.onSuccess(cachedPhone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(Integer.MIN_VALUE);
                    }
                }
            });
        }
        else
            callback.onSuccess(cachedPhone);
    }
}
