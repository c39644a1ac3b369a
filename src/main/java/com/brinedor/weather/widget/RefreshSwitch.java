package com.brinedor.weather.widget;

/**
 * The widget's refresh switch: periodic and scheduled refreshes run while it is on.
 */
public class RefreshSwitch {
    public static boolean isOn() {
        // Always returns true, so refreshes are never switched off here.
        return true;
    }
}
