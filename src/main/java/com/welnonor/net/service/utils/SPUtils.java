/*
 * Keeps the alarm cloud's string and int settings in one private SharedPreferences file, which
 * each helper reopens by name.
 */
package com.welnonor.net.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The alarm cloud's stored values (centre name, unread counts), in one preferences file.
 */
public class SPUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("welnonor_net", Context.MODE_PRIVATE);
    }

    public static void savePref(Context context, String key, String value) {
        // apply() changes the in-memory values at once and writes the file in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(Context context, String key) {
        // A key never saved reads as 0.
        return prefs(context).getInt(key, 0);
    }

    public static void saveIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
