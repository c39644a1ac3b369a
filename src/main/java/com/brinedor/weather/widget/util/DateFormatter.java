package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    /**
     * The short weekday name, in the device's locale, of a time given in Unix seconds.
     */
    public static String formatWeekday(long dt) {
        // Seconds to milliseconds. A new formatter each call, since SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
