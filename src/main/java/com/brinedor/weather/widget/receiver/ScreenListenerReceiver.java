/*
 * Refreshes the widget when the screen turns on, at most once per ten minutes. The last accepted
 * time is kept in Prefs under screen_on. With the app installed it reschedules the periodic
 * refresh, which also requests data at once. Otherwise it broadcasts CLICK_REFRESH so
 * WidgetProvider shows its refreshing state.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.Prefs;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String LOG_TAG                     = ScreenListenerReceiver.class.getSimpleName();
    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private static final long   SCREEN_ON_THROTTLE_MILLIS   = 10 * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {

                case Intent.ACTION_SCREEN_OFF:
                    break;
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
            }
        }
    }

    private void refreshOnScreenOn(Context context){
        // throttle refreshes triggered by the screen turning on
        long previous_call_millis = Prefs.getLong(context, "screen_on",0L);
        long current_time_millis = System.currentTimeMillis();
        // Example: if the last accepted time is 1,000,000 and now is 1,500,000, the difference of
        // 500,000 is below 600,000, so nothing happens.
        if(current_time_millis - previous_call_millis >= SCREEN_ON_THROTTLE_MILLIS ) {
            // Saved before branching, so both paths share the throttle. With no saved value the
            // default 0 lets the first call through.
            Prefs.putLong(context, "screen_on", current_time_millis);
            if(AppUtils.isMainAppInstalled(context)){
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            }
            else {
                WidgetProvider.sendBroadcastAction(context,"com.weather.widget.freshair.CLICK_REFRESH");
            }
        }
    }

}
