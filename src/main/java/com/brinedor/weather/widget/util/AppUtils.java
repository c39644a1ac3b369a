/*
 * Answers two questions for the widget: whether the companion app is installed and whether a
 * network is available for a refresh. Both query the system on each call and keep no state.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtils {
    public static boolean isMainAppInstalled(Context context) {
        try {
            // Flags 0 asks only for basic info; the lookup throws NameNotFoundException when no
            // package has this name.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A refresh needs an active, connected network.
     */
    public static boolean isRefreshAllowed(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // allowed.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
