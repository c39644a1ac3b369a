package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.util.Prefs;

/**
 * Keeps the weather server's last answer, so the widget can be drawn before the next one arrives.
 */
public class WeatherDataStore {
    /**
     * The stored text is not checked on save; getWeatherSet parses it on every read.
     */
    private static final String KEY_WEATHER_SET = "KEY_WEATHER_SET";

    private final Context context;

    private WeatherDataStore(Context context) {
        this.context = context;
    }

    public static WeatherDataStore getInstance(Context context) {
        // Each call makes a new store. All its state lives in Prefs, so every instance sees the
        // same set.
        return new WeatherDataStore(context);
    }

    /**
     * The stored set, or null when none is stored.
     */
    public WeatherSetModel getWeatherSet() {
        String json = Prefs.getString(context, KEY_WEATHER_SET, null);
        // Text that is not a weather answer throws IllegalArgumentException here, not null.
        return json == null ? null : new WeatherSetModel(json);
    }

    public void saveWeatherSet(String json) {
        Prefs.putString(context, KEY_WEATHER_SET, json);
    }
}
