/*
 * Started with an action string, it carries out each request inside the widget's process: network
 * fetches run on a fresh thread, button and alarm actions are forwarded to WidgetProvider as
 * broadcasts, and taps open the main app. A fetched answer must parse as a WeatherSetModel before
 * it is stored through WeatherDataStore and broadcast with the set attached. For as long as the
 * service exists, a screen on/off receiver is registered, tied to onCreate and onDestroy. Skin
 * changes write the next asset path to the shared preferences before the widget is told to redraw.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Fetches the weather and carries out the widget's button and alarm actions. While it runs, it
 * listens for the screen turning on.
 */
public class WeatherClientService extends Service {
    /**
     * One receiver instance lives with the service, so the same object is registered and
     * unregistered.
     */
    private final ScreenListenerReceiver screenListener = new ScreenListenerReceiver();

    /**
     * Each call reaches onStartCommand with this action, creating the service first if it is not
     * running.
     */
    public static void sendAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered at runtime because screen on/off broadcasts reach only receivers registered
        // in code, not ones declared in the manifest.
        registerReceiver(screenListener, filter);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate; without it the receiver would leak after the
        // service is destroyed.
        unregisterReceiver(screenListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so no binder is given out.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system may deliver a null intent; that case and intents with
        // no action do nothing.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.weather.widget.freshairservice.REQUEST_WEATHER_DAT":
                    // The HTTP read blocks, and onStartCommand runs on the main thread, so the
                    // fetch gets its own thread.
                    new Thread(this::requestWeather).start();
                    break;
                case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                case "com.weather.widget.freshair.CLICK_REFRESH":
                    WidgetProvider.sendBroadcastAction(this, action);
                    break;
                case "com.weather.widget.freshair.CLICK_SKIN":
                    // The next skin is saved before the broadcast, so a receiver that reads the
                    // skin preference sees the new one.
                    saveNextSkin();
                    WidgetProvider.sendBroadcastAction(this, action);
                    break;
                case "com.weather.widget.freshair.CLICK_WIDGET":
                case "com.weather.widget.freshair.CLICK_SETTING":
                    new WidgetProvider().launchMainApp(this);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    /**
     * Reads the weather server, stores its answer and hands the set to the widget. A failed read
     * changes nothing.
     */
    private void requestWeather() {
        try {
            // The address comes from a string resource.
            HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.weather_url)).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes the whole stream a single token; an empty body makes
                // next() throw, which the outer catch logs.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // Parsing comes before saving, so text that is not a weather answer is never
                // stored and the cached set stays as it was.
                WeatherSetModel weatherSet = new WeatherSetModel(json);
                WeatherDataStore.getInstance(this).saveWeatherSet(json);
                sendBroadcast(new Intent("com.weather.widget.freshair.ACTION_UPDATE_WEATHER")
                        .putExtra("INTENT_KEY_DATA", weatherSet));
            } finally {
                // Runs after the stream is closed, whether or not reading or parsing failed.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a refused connection or an HTTP error status, which makes
            // getInputStream throw, ends here with this log prefix.
            EventLogger.log("weather request failed: " + e);
        }
    }

    /**
     * Saves the skin after the current one, in name order and wrapping round; the first one when
     * none is saved.
     */
    private void saveNextSkin() {
        try {
            String[] skins = getAssets().list("skins");
            // Sorting fixes the order by name; for example blue.png, green.png, purple.png.
            Arrays.sort(skins);
            String current = Prefs.getString(this, "KEY_LASTEST_WIDGET_BACKGROUND", null);
            int next = 0;
            for (int i = 0; i < skins.length; i++) {
                // Stored values carry the skins/ prefix, so names are compared with it added; with
                // the current skin at index 2 of 3, next is (2 + 1) % 3 = 0.
                if (("skins/" + skins[i]).equals(current)) {
                    next = (i + 1) % skins.length;
                }
            }
            // With no saved skin, or one no longer in the folder, next stays 0 and the first skin
            // by name is saved.
            Prefs.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", "skins/" + skins[next]);
        } catch (IOException e) {
            EventLogger.log("no skins: " + e);
        }
    }
}
