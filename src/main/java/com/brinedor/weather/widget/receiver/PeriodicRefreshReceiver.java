/*
 * Keeps a repeating, inexact 30-minute alarm that asks WeatherClientService for fresh weather, and
 * holds time constants that other receivers reuse. schedulePeriodicRefresh requests data at once
 * and then replaces any existing alarm with a new one, while cancelPeriodicRefresh removes it.
 * onReceive turns PERIODIC_ALARM_ACTION into the same data request, but only while RefreshSwitch
 * is on and AppUtils allows refreshing. The schedule and cancel paths build the same component and
 * action, so they refer to the same alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.RefreshSwitch;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppUtils;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long NANOS_PER_MILLI   = 1000000L;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    /**
     * 60 × 60,000 = 3,600,000 ms; MILLIS_PER_MINUTE is 60 × 1,000 = 60,000.
     */
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.freshair.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(RefreshSwitch.isOn() && AppUtils.isRefreshAllowed(context) && intent != null) {
            String action = intent.getAction();
            if(action != null) {
                switch (action) {
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.sendAction(context, "com.weather.widget.freshairservice.REQUEST_WEATHER_DAT");
                        break;
                }
            }
        }
    }

    public static void schedulePeriodicRefresh(Context context) {

        if(RefreshSwitch.isOn()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Because of this immediate request, each reschedule from onUpdate, showRefreshing,
            // screen-on or install also fetches data right away.
            WeatherClientService.sendAction(context, "com.weather.widget.freshairservice.REQUEST_WEATHER_DAT");

        /* Schedule a weather refresh every 30 minutes */
            Intent refreshIntent = new Intent(context, WeatherClientService.class);
            refreshIntent.setAction(PERIODIC_ALARM_ACTION);
            PendingIntent refreshPendingIntent =
                    PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling first means repeated calls leave a single alarm instead of stacking one
            // per call.
            alarmManager.cancel(refreshPendingIntent);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, so wall-clock
            // changes don't shift it, and it wakes the device. The first run comes 30 × 60,000 =
            // 1,800,000 ms from now because the request above already covers the present.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30 * MILLIS_PER_MINUTE,
                    30 * MILLIS_PER_MINUTE,
                    refreshPendingIntent);
        }
    }

    /**
     * Runs whether or not RefreshSwitch is on; it matches the scheduled alarm through the same
     * service component and action.
     */
    public static void cancelPeriodicRefresh(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction(PERIODIC_ALARM_ACTION);
        PendingIntent refreshPendingIntent =
                PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(refreshPendingIntent);
    }

}
