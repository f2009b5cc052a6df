/*
 * Static helpers for long toasts, trimmed EditText text, string resources by id and blank checks.
 */
package com.daldenix.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

public class CommonUtils {

    public static void createToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getString(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static String getStringFromId(Context context, int id) {
        return context.getString(id);
    }

    /**
     * Whitespace-only text counts as empty, so "  " gives true.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
