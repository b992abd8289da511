/*
 * Writes or removes single values in the "config" preferences, the same file that holds the
 * traveler list. putValue picks the typed setter from the value's runtime type, and both methods
 * save with apply.
 */
package com.dalnevio.chinaflights.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    public static void putValue(Context context, String field, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            editor.putString(field, ((String) value));
        } else if (value instanceof Integer) {
            // The casts unbox the wrapper already matched by instanceof.
            editor.putInt(field, ((int) value));
        } else if (value instanceof Boolean) {
            editor.putBoolean(field, ((boolean) value));
        } else if (value instanceof Float) {
            editor.putFloat(field, ((float) value));
        } else if (value instanceof Long) {
            editor.putLong(field, ((long) value));
        } else {
            // Other types, such as a Double, are stored as their toString text, e.g. 1.5 becomes
            // "1.5"; a null value reaches toString and throws NullPointerException.
            editor.putString(field, value.toString());
        }
        // apply saves asynchronously and reports no success or failure.
        editor.apply();
    }

    public static void removeValue(Context context, String field) {
        SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        editor.remove(field);
        editor.apply();
    }

}
