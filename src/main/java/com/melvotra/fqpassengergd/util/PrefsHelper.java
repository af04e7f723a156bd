/*
 * Lazily opens one private SharedPreferences file named by the project_name string, and hands out
 * that file, an editor for it, or the stored user id.
 */
package com.melvotra.fqpassengergd.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvotra.fqpassengergd.R;

public class PrefsHelper {
    private static SharedPreferences prefs;
    public static SharedPreferences getPrefs(Context context){
        // The file is opened from the first context passed in and then reused for the life of the
        // process.
        if(prefs == null){
            prefs = context.getSharedPreferences(context.getResources().getString(R.string.project_name), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static String getUid(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // An empty string means no uid has been saved.
        return prefs.getString("uid", "");
    }
}
