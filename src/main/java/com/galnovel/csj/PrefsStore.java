/*
 * Reads and writes one private preferences file named galnovel through AppLauncher's application
 * context. The typed getter or putter is chosen from the runtime class of the default or value.
 */
package com.galnovel.csj;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's SharedPreferences, read and written by the type of the default or the value. */
public class PrefsStore {
    private static SharedPreferences prefs() {
        return AppLauncher.getContext().getSharedPreferences("galnovel", Context.MODE_PRIVATE);
    }

    public static Object get(String key, Object defaultValue) {
        SharedPreferences prefs = prefs();
        if (defaultValue instanceof Boolean)
            return prefs.getBoolean(key, (Boolean) defaultValue);
        if (defaultValue instanceof Integer)
            return prefs.getInt(key, (Integer) defaultValue);
        // Anything that is neither Boolean nor Integer is handled as a String; a null default also
        // ends here, because instanceof is false for null.
        return prefs.getString(key, (String) defaultValue);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else
            editor.putString(key, (String) value);
        editor.apply();
    }
}
