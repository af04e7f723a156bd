/*
 * Reads an EditText's content with leading and trailing whitespace removed.
 */
package com.melvotra.fqpassengergd.util;

import android.widget.EditText;

public class TextFieldUtil {
    public TextFieldUtil() {
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }
}
