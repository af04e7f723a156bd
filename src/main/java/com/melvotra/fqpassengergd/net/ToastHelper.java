/*
 * Shows one short toast at a time: each call cancels the previous toast, held in a static field,
 * before showing the new text.
 */
package com.melvotra.fqpassengergd.net;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private static Toast toast;

    public static void show(Context context, String text) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

}
