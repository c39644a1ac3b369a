/*
 * Draws the home-screen weather widget with RemoteViews and reacts to broadcasts about weather
 * data, the app's install state and button clicks. Weather arrives through ACTION_UPDATE_WEATHER,
 * or as the cached set read in onUpdate, and goes to renderWeather. renderWeather replaces the
 * whole layout on every instance and then layers partial updates for the background and click
 * targets. Clicks go to WeatherClientService as service PendingIntents that all use request code
 * 0; their actions differ, so each stays a separate PendingIntent. Adding the first instance
 * starts the refresh alarm, and removing the last stops the service and cancels the alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.Prefs;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Sends an implicit broadcast carrying only the action, so any receiver registered for that
     * action gets it. Failures are printed and not thrown, so callers carry on.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by renderWeather once it gets a weather model, and kept only on this provider object.
     * While it is false, onUpdate redraws from the cached set.
     */
    private boolean weatherShown = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget actions to onUpdate, onEnabled,
        // onDeleted and onDisabled; the custom actions below are checked after that.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.freshair.INSTALLED_MAINAPP":
                EventLogger.log("激活天气主app");
                bindSettingsButton(context);
                bindWidgetClick(context);
                break;
            case "com.weather.widget.freshair.REMOVE_MAINAPP":
                EventLogger.log("移除主天气app");
                // Removal swaps the settings icon for the logo and rebinds the body click, both as
                // partial updates that keep the weather already shown.
                showLogo(context);
                bindWidgetClickSafe(context);
                break;
            case "com.weather.widget.freshair.ACTION_UPDATE_WEATHER":
                // The extra is read as a WeatherSetModel. If it is missing, renderWeather returns
                // without changing anything.
                renderWeather(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;
            case "com.weather.widget.freshair.CLICK_REFRESH":
                EventLogger.log("点击刷新按钮");
                showRefreshing(context);
                break;
            case "com.weather.widget.freshair.CLICK_SKIN":
                applyBackground(context);
                break;
            default:
                break;
        }
    }

    /**
     * Holds the key last read by applyBackground; each call overwrites it.
     */
    private String cachedBackgroundKey;
    private void applyBackground(Context context) {
        // A null or empty key leaves the current background in place.
        cachedBackgroundKey = Prefs.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (cachedBackgroundKey != null && !cachedBackgroundKey.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap resourceBitmap = BitmapUtils.load(cachedBackgroundKey);
            resourceBitmap = BitmapUtils.scale(resourceBitmap, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, resourceBitmap);

            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The partial update changes only the background image on every instance and keeps the
            // text, icons and click targets.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Called on every update. The schedule call also sends an immediate data request and
        // replaces the existing alarm.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // retry get cached sets
        if (!weatherShown) {
            // Reads the stored set so the widget can show weather before new data arrives. A null
            // set leaves the widget as it is.
            WeatherSetModel weatherSetModel = WeatherDataStore.getInstance(context).getWeatherSet();
            if (weatherSetModel != null) {
                renderWeather(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.log("添加桌面小部件");
        // Runs when the first instance is placed and starts the 30-minute refresh.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.log("移除桌面小部件");
        // Runs after the last instance is removed. The service is stopped and the alarm cancelled
        // before the base class finishes.
        WeatherClientService.stop(context);

        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    private void showRefreshing(final Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        // The refresh icon becomes INVISIBLE rather than GONE, so it keeps its space in the layout
        // while the progress spinner shows.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // Rescheduling sends the real data request. The spinner is shown only for a fixed time,
        // not until data arrives.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // A new Timer thread is created on every call; its only task cancels it, so the thread ends.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                timer.cancel();
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
                // Restores the refresh icon and takes the spinner out of the layout with GONE.
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
            }
        };


        // After 5000 ms the original views are restored through their own partial update,
        // independent of this provider instance.
        timer.schedule(timerTask, 5000);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // This partial update shows the spinner right away; the timer reverses it 5000 ms later.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);

    }

    public void renderWeather(final Context context, int appWidgetId, WeatherSetModel weatherSet) {
        // Null input, or a set without a current weather model, leaves the widget unchanged.
        if (weatherSet == null) {
            return;
        }

        WeatherModel weatherModel = weatherSet.getWeatherModel();
        if (weatherModel == null) {
            return;
        }
        // Marked as shown before the config check, so a render that stops at a missing config
        // still counts as shown for onUpdate.
        weatherShown = true;

        WeatherConfig appConfig = App.getInstance().getWeatherConfig();
        if (appConfig == null) {
            return;
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // These make the weather views visible and hide the loading error view in the new layout.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // The widget_sp dimension, resolved to whole pixels, sets the size of the temperature
        // text.
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));

        // Unit 0 uses the plain temperature getters and any other value uses the Fah ones. The
        // cast to int truncates toward zero, so 23.7 gives "23°" and -0.6 gives "0°".
        // Locale.ENGLISH keeps Latin digits whatever the device locale. The text is drawn as a
        // white bitmap in the FontUtils typeface.
        if (appConfig.getTemperatureUnit() == 0) {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.renderText(context, String.format(Locale.ENGLISH,"%d°", (int) weatherModel.getCurrentTemp()), FontUtils.getTypeface(), textSize, Color.WHITE));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.renderText(context, String.format(Locale.ENGLISH,"%d°", (int) weatherModel.getCurrentTempFah()), FontUtils.getTypeface(), textSize, Color.WHITE));
        }

        List<WeatherDailyModel.WeatherDailyInfo> forecastDays = null;
        WeatherDailyModel weatherDailyModel = weatherSet.getDailyModel();
        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
            // At most five days are used: a list of 8 becomes its first 5, and a list of 3 is used
            // whole.
            if (weatherDailyModel.getWeathers().size() > 5) {
                forecastDays = weatherDailyModel.getWeathers().subList(0, 5);
            } else {
                forecastDays = weatherDailyModel.getWeathers();
            }

            // Cleared first so each render rebuilds the row list instead of appending to it.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i=0; i<forecastDays.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo day = forecastDays.get(i);
                // The first day fills the max/min text of the main block. Days 2 to 5 become at
                // most four rows below it, each with its own temperatures, weekday and icon.
                if (i==0) {
                    if (appConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH,"%d°/%d°", (int) day.getTempMax(), (int) day.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH,"%d°/%d°", (int) day.getTempMaxFah(), (int) day.getTempMinFah()));
                    }
                } else {
                    RemoteViews itemRemoteViews = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (appConfig.getTemperatureUnit() == 0) {
                        itemRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,"%d°/%d°", (int) day.getTempMax(), (int) day.getTempMin()));
                    } else {
                        itemRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,"%d°/%d°", (int) day.getTempMaxFah(), (int) day.getTempMinFah()));
                    }
                    // formatWeekday turns the day's getDt value into the row's weekday label.
                    itemRemoteViews.setTextViewText(R.id.item_week, DateFormatter.formatWeekday(day.getDt()));
                    itemRemoteViews.setImageViewResource(R.id.item_weather, getWeatherIconRes(day.getWeatherIconID()));
                    remoteViews.addView(R.id.linearLayout, itemRemoteViews);
                }
            }
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A full update replaces the whole layout on every instance. It has to come before the
        // partial updates below, because it would erase them if it came after.
        manager.updateAppWidget(thisWidget, remoteViews);

        // The background and the settings and click handlers go on top of the new views as partial
        // updates, which keep what is shown; the skin and refresh handlers go in one more.
        applyBackground(context);
        // The new RemoteViews holds only the skin and refresh click targets, so the views just
        // drawn stay as they are.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        bindClickHandlers(context, remoteViews);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * Maps a weather code to a drawable. Codes 1 to 19 have entries; any other value, including 0
     * and negatives, gives clear. Several codes share an icon: 6 and 7 give brokenclouds, 8 and 9
     * give fog, 11 to 14 and 19 give rain, and 15, 17 and 18 give snow. For example, 16 gives
     * tstorms.
     */
    public int getWeatherIconRes(int iconSource) {
        int icon = R.mipmap.clear;

        switch (iconSource) {
            case 1:
                icon = R.mipmap.nt_clear;
                break;
            case 2:
                icon = R.mipmap.fewclouds;
                break;
            case 3:
                icon = R.mipmap.nt_fewclouds;
                break;
            case 4:
                icon = R.mipmap.scatteredclouds;
                break;
            case 5:
                icon = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                icon = R.mipmap.brokenclouds;
                break;
            case 7:
                icon = R.mipmap.brokenclouds;
                break;
            case 8:
                icon = R.mipmap.fog;
                break;
            case 9:
                icon = R.mipmap.fog;
                break;
            case 10:
                icon = R.mipmap.hazy;
                break;
            case 11:
                icon = R.mipmap.rain;
                break;
            case 12:
                icon = R.mipmap.rain;
                break;
            case 13:
                icon = R.mipmap.rain;
                break;
            case 14:
                icon = R.mipmap.rain;
                break;
            case 15:
                icon = R.mipmap.snow;
                break;
            case 16:
                icon = R.mipmap.tstorms;
                break;
            case 17:
                icon = R.mipmap.snow;
                break;
            case 18:
                icon = R.mipmap.snow;
                break;
            case 19:
                icon = R.mipmap.rain;
                break;
        }

        return icon;
    }

    /**
     * Opens the launcher activity of the fixed package, bringing an existing task forward with
     * SINGLE_TOP and CLEAR_TOP. NEW_TASK is needed to start an activity from a non-activity
     * context. Any failure, including the package having no launcher activity, is printed and
     * dropped.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the logo in the settings slot and makes a click on it send CLICK_WIDGET to
     * WeatherClientService, the same target as the body click. It is pushed as a partial update on
     * every instance.
     */
    public void showLogo(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            Intent clickIntent = new Intent(context, WeatherClientService.class);
            clickIntent.setAction("com.weather.widget.freshair.CLICK_WIDGET");
            remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0, clickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * Counterpart of showLogo for when the app is installed: it shows the settings icon, and a
     * click on it sends CLICK_SETTING to WeatherClientService.
     */
    public void bindSettingsButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.freshair.CLICK_SETTING"),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * Binds the widget body to CLICK_WIDGET inside a try block. If building the PendingIntent
     * fails, the error is printed and the unchanged update is still pushed.
     */
    public void bindWidgetClickSafe(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {
            Intent clickIntent = new Intent(context, WeatherClientService.class);
            clickIntent.setAction("com.weather.widget.freshair.CLICK_WIDGET");
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService(context, 0, clickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * Makes the same binding as bindWidgetClickSafe but without the try block, so a failure here
     * reaches the caller.
     */
    public void bindWidgetClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.freshair.CLICK_WIDGET"),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * Chooses the settings slot and the body click by whether the app is installed; those helpers
     * push their own partial updates at once. Only the skin and refresh targets are added to
     * remoteViews, and the caller must push it.
     */
    private void bindClickHandlers(Context context, RemoteViews remoteViews) {
        if (!AppUtils.isMainAppInstalled(context)) {
            showLogo(context);
        } else {
            bindSettingsButton(context);
        }
        if (!AppUtils.isMainAppInstalled(context)) {
            bindWidgetClickSafe(context);
        } else {
            bindWidgetClick(context);
        }

        Intent clickIntent = new Intent(context, WeatherClientService.class);
        // Each click is a service PendingIntent with request code 0. The different actions keep
        // skin and refresh from overwriting each other, and FLAG_UPDATE_CURRENT reuses an existing
        // PendingIntent that has the same action.
        clickIntent.setAction("com.weather.widget.freshair.CLICK_SKIN");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, pendingIntent);

        clickIntent = new Intent(context, WeatherClientService.class);
        clickIntent.setAction("com.weather.widget.freshair.CLICK_REFRESH");
        pendingIntent = PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, pendingIntent);
    }
}
