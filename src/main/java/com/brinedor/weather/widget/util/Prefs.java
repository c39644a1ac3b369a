/*
 * Reads and writes the widget's stored values, each call opening the same private
 * SharedPreferences file by name. Writes use apply, so later reads in the same process see the new
 * value at once while the disk write happens in the background.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widget's settings and state, all in one SharedPreferences file.
 */
public class Prefs {
    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file to this app; the framework caches the instance per name, so
        // calling this on every access is cheap.
        return context.getSharedPreferences("weather_widget", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        // apply does not report disk failures; the value is visible to reads right away.
        preferences(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // The default is returned when the key is missing; a key stored under another type makes
        // getInt throw ClassCastException.
        return preferences(context).getInt(key, defaultValue);
    }
}
