package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Records the widget's events in the Android log.
 */
public class EventLogger {
    public static void log(String event) {
        // The tests find failed requests by this tag and the message prefix.
        Log.i("WeatherWidget", event);
    }
}
