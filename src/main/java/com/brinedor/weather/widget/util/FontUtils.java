/*
 * Hands out one shared light sans-serif typeface, made on first use.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtils {
    /**
     * Null until the first getTypeface call, then kept for the process lifetime.
     */
    private static Typeface typeface;

    /**
     * The typeface of the temperature, made once.
     */
    public static synchronized Typeface getTypeface() {
        // The method is synchronized, so threads calling it at once for the first time get the
        // same instance.
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return typeface;
    }
}
