/*
 * Reads and writes string and boolean settings in one private preferences file. Every call reopens
 * the file by name, so all callers share one store.
 */
package com.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in the "JPHD" shared preferences that SettingsActivity's fragment writes too.
 */
public class SettingUtil {
    private static final String NAME = "JPHD";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getConfig(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static boolean getConfig(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setConfig(Context context, String key, String value) {
        // apply() writes to disk in the background, but the next read in this process already sees
        // the new value.
        preferences(context).edit().putString(key, value).apply();
    }
}
