/*
 * Reads the server's common response envelope: a boolean 'result' flag, an 'ErrorInfo' message
 * shown as a toast when the flag is false, and a 'data' array on success.
 */
package com.melvotra.fqpassengergd.util;

import android.content.Context;

import com.melvotra.fqpassengergd.net.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResultParser {
    public JsonResultParser() {
    }

    public synchronized static boolean checkResult(Context context, JSONObject result) throws JSONException {
        boolean success = result.getBoolean("result");
        if (!success)
            ToastHelper.show(context, result.getString("ErrorInfo"));
        return success;
    }

    public synchronized static JSONArray getDataArray(Context context, JSONObject result) throws JSONException {
        JSONArray array = null;
        if (result.getBoolean("result")) {
            array = result.getJSONArray("data");
        }else
            ToastHelper.show(context, result.getString("ErrorInfo"));
        // Returns null when the flag is false, so callers must check before iterating.
        return array;
    }
}
