package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.util.Prefs;

/**
 * The widget's application; gives the receivers its context and the user's weather settings.
 */
public class App extends Application {
    private static App instance;

    public static App getInstance() {
        // Null until Application.onCreate has run; BitmapUtils.load depends on it.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The temperature unit is the int preference KEY_TEMPERATURE_UNIT: 0 Celsius (when unset),
     * 1 Fahrenheit.
     */
    public WeatherConfig getWeatherConfig() {
        // Read on every call, so a changed setting applies to the next call.
        return new WeatherConfig(Prefs.getInt(this, "KEY_TEMPERATURE_UNIT", 0));
    }
}
