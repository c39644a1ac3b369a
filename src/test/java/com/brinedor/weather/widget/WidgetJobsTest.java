/*
 * Drives the widget's receivers and WeatherClientService under Robolectric, then checks views,
 * alarms, started services and stored state. Broadcasts are delivered by idling the main looper.
 * Service starts queue up in the shadow application, and the test either drains them with
 * startedActions, to look at them without running them, or runs them with runServices on one
 * service created on first use. A custom AppWidgetManager shadow applies updates the way a
 * launcher would, so view lookups read what the widget shows. Fetch tests start a local
 * WeatherServer on port 18080 and poll with waitFor, because the request runs on a background
 * thread.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.Prefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import weatherserver.WeatherServer;

/** Each job of the widget, run from its start with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobsTest.ShadowWidgetManager.class)
public class WidgetJobsTest {
    /** Shows updates sent for the provider's ComponentName on the widgets, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        /**
         * Provider-wide updates are routed to the id-based overload for each widget id of that
         * provider, so they reach the widgets the test reads.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** A partial update changes the widget's views; a full one replaces them with new ones. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int appWidgetId : appWidgetIds) {
                // reapply runs the update's actions on the existing view tree instead of inflating
                // a new one, so earlier state such as a shown bitmap survives.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }

    /**
     * The same package name that AppUtils.isMainAppInstalled looks up.
     */
    private static final String MAIN_APP = "com.brinedor.temperature.weather";
    private static final String REQUEST = "com.weather.widget.freshairservice.REQUEST_WEATHER_DAT";
    /**
     * Resolved against the working directory of the test run.
     */
    private static final Path WEATHER = Paths.get("stubs/weatherserver/weather.json");

    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Held across runServices calls so one instance handles every start, as a running service
     * would.
     */
    private WeatherClientService service;
    private HttpServer server;
    /**
     * Set by addWidget; tests that never add a widget send an empty-looking id of 0.
     */
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A launcher that rebuilds the widget shows only the last full update and partial ones since.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A zero delay frees port 18080 at once for the next test.
            server.stop(0);
        }
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling runs the receivers and any work they post
        // before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent toProvider(String action) {
        // The explicit component plus the ids extra make the intent look like the host's call to
        // this provider for the current widget.
        return new Intent(action).setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
    }

    private void addWidget() {
        // Inflates the widget's layout and registers it with the shadow, returning the id later
        // lookups use.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    /** Adds a widget that shows the weather set cached from the stand-in's example file. */
    private void addWidgetWithCachedWeather() throws Exception {
        cacheExampleWeather();
        addWidget();
    }

    private void cacheExampleWeather() throws Exception {
        // The example answer goes into the cache through the same store the app uses, read as
        // UTF-8.
        WeatherDataStore.getInstance(app).saveWeatherSet(new String(Files.readAllBytes(WEATHER), "UTF-8"));
    }

    private <T extends View> T view(int id) {
        // Reads from the view tree the shadow currently shows for the widget.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int bitmapWidth(int id) {
        // Bitmap-backed views expose their bitmap through a BitmapDrawable, whose width the tests
        // compare.
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap().getWidth();
    }

    private int imageRes(View image) {
        // The shadow records which resource id a drawable was loaded from, so icons are compared
        // by resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The actions of the services started since the last call, taken without running them. */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Each call removes the intent from the queue, so a later call sees only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Runs each service start as the host would, until none is left; returns their actions. */
    private List<String> runServices() {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            if (service == null) {
                // create() runs onCreate, which registers the screen listener, just as the first
                // real start would.
                service = Robolectric.buildService(WeatherClientService.class).create().get();
            }
            service.onStartCommand(intent, 0, 1);
            // Idling delivers broadcasts the service sent; any service starts those trigger join
            // the queue and run in the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private List<String> click(int id) {
        view(id).performClick();
        return runServices();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, idling the main looper each round so broadcasts sent
        // from the fetch thread are delivered; the assertion fails the test on timeout.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long failedRequests() {
        // Counts entries logged by EventLogger under its tag whose text starts with the prefix
        // WeatherClientService logs on a failed fetch.
        return ShadowLog.getLogsForTag("WeatherWidget").stream()
                .filter(item -> item.msg.startsWith("weather request failed")).count();
    }

    private void installMainApp() {
        // Registering the package makes getPackageInfo succeed for it.
        shadowOf(app.getPackageManager()).addPackage(MAIN_APP);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = MAIN_APP;
        launcher.activityInfo.name = MAIN_APP + ".MainActivity";
        // A launcher entry lets a launch intent for the package resolve to an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MAIN_APP), launcher);
    }

    /** Robolectric's manifest receivers take no data filters, so the package event names its receiver. */
    private void packageEvent(String action, String packageName) {
        // The package name travels in a package: data URI, as in a real install or removal
        // broadcast.
        broadcast(new Intent(action, Uri.parse("package:" + packageName))
                .setComponent(new ComponentName(app, InstallationReceiver.class)));
    }

    private void assertMainAppOpened() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MAIN_APP, started.getComponent().getPackageName());
    }

    @Test
    public void addingWidgetRequestsWeatherAndSetsHalfHourAlarm() {
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

        // Enabling the provider leads to exactly one started service, the weather request.
        assertEquals(Arrays.asList(REQUEST), startedActions());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The repeating alarm wakes the device on elapsed time every 30 * 60 * 1000 = 1,800,000
        // ms.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, fired.getAction());
        // The alarm's PendingIntent starts WeatherClientService with the periodic action.
        assertEquals(WeatherClientService.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void updateDrawsCachedWeather() throws Exception {
        addWidget();
        // With nothing cached, the new widget shows the error view.
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
        // Cached only after adding, so the update broadcast below is what draws it.
        cacheExampleWeather();

        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

        assertEquals("Hangzhou", text(R.id.city));
        assertEquals(View.VISIBLE, view(R.id.relativeLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        // Drawing from cache leaves one alarm scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void removingLastWidgetStopsServiceAndCancelsAlarm() {
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        // Disabling the last widget stops the service and leaves no alarm.
        assertEquals(WeatherClientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void weatherRequestShowsServerAnswerWithAtMostFourForecastRows() throws Exception {
        Locale.setDefault(Locale.US);
        // A fixed locale and time zone make the weekday names from dt stable, such as "Sat".
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = WeatherServer.start(18080, WEATHER);
        addWidget();

        // The first queued start is the request from adding the widget; running it performs a real
        // HTTP fetch.
        assertEquals(REQUEST, runServices().get(0));
        // The city appears only after the fetch thread's broadcast is delivered, so the test waits
        // for it.
        waitFor(() -> view(R.id.city) != null && text(R.id.city).equals("Hangzhou"));

        assertEquals("light rain", text(R.id.weather_des));
        assertEquals(R.mipmap.rain, imageRes(view(R.id.icon_weather)));
        // Robolectric draws no text: the bitmap is as wide as the text ("8°") has characters.
        assertEquals(2, bitmapWidth(R.id.temp));
        assertEquals("12°/6°", text(R.id.max_min));
        LinearLayout rows = view(R.id.linearLayout);
        // The forecast area shows four rows for this answer.
        assertEquals(4, rows.getChildCount());
        assertEquals("Sat", text(rows.getChildAt(0), R.id.item_week));
        assertEquals("23°/14°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals(R.mipmap.tstorms, imageRes(rows.getChildAt(1).findViewById(R.id.item_weather)));
        // Icon id 0 is outside 1 to 19 and falls back to clear.
        assertEquals(R.mipmap.clear, imageRes(rows.getChildAt(3).findViewById(R.id.item_weather)));
        // The answer is also stored, so a later read of the cache gives the same city.
        assertEquals("Hangzhou", WeatherDataStore.getInstance(app).getWeatherSet().getWeatherModel().getCity());
    }

    @Test
    public void fahrenheitConfigShowsFahrenheit() throws Exception {
        // Writes straight into the file and key that Prefs and App read; 1 selects Fahrenheit.
        app.getSharedPreferences("weather_widget", Context.MODE_PRIVATE).edit().putInt("KEY_TEMPERATURE_UNIT", 1).apply();
        addWidgetWithCachedWeather();

        // "47°"
        assertEquals(3, bitmapWidth(R.id.temp));
        // The same answer whose Celsius row reads "12°/6°" is shown converted.
        assertEquals("53°/42°", text(R.id.max_min));
        LinearLayout rows = view(R.id.linearLayout);
        assertEquals("74°/57°", text(rows.getChildAt(0), R.id.item_temp));
    }

    @Test
    public void failedWeatherRequestChangesNothing() throws Exception {
        addWidget();
        // Drops the request queued by adding the widget, so only the sends below run.
        startedActions();

        // The server is unreachable, then answers 404.
        for (int attempt = 1; attempt <= 2; attempt++) {
            if (attempt == 2) {
                // The second attempt reaches a running server that has nothing at this path.
                server = WeatherServer.start(18080, Paths.get("stubs/weatherserver/missing.json"));
            }
            WeatherClientService.sendAction(app, REQUEST);
            runServices();
            // A final copy lets the lambda read this attempt's expected count.
            final long failures = attempt;
            // The failure is logged on the fetch thread, so the test waits for this attempt's log
            // entry.
            waitFor(() -> failedRequests() >= failures);
            assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
            // Neither failure stored anything, and the error view stays shown.
            assertNull(WeatherDataStore.getInstance(app).getWeatherSet());
        }
    }

    @Test
    public void refreshButtonShowsSpinnerAndRequestsWeather() throws Exception {
        addWidgetWithCachedWeather();
        startedActions();

        // The click sends CLICK_REFRESH, and forwarding it leads to a weather request as the next
        // start.
        assertEquals(Arrays.asList("com.weather.widget.freshair.CLICK_REFRESH", REQUEST), click(R.id.iv_refresh));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        // The spinner hides on its own; the test waits, as the request runs off the main thread.
        waitFor(() -> view(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        // The cached city is still shown after the refresh ends.
        assertEquals("Hangzhou", text(R.id.city));
    }

    @Test
    public void skinButtonDrawsNextSkinInTurn() throws Exception {
        addWidgetWithCachedWeather();
        startedActions();
        List<String> skins = new ArrayList<>();
        // Starting with no saved skin, four taps walk the sorted skins and wrap back to the first.
        for (int tap = 0; tap < 4; tap++) {
            click(R.id.iv_skin);
            skins.add(Prefs.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));
        }

        assertEquals(Arrays.asList("skins/blue.png", "skins/green.png", "skins/purple.png", "skins/blue.png"), skins);
        // The 64 x 40 skin is drawn at half its size.
        assertEquals(32, bitmapWidth(R.id.widget_background));
        assertEquals("Hangzhou", text(R.id.city));

        // Drawing the weather again keeps the skin.
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertEquals(32, bitmapWidth(R.id.widget_background));
    }

    @Test
    public void widgetTapOpensMainAppOnlyWhenInstalled() throws Exception {
        addWidgetWithCachedWeather();
        startedActions();

        assertEquals(Arrays.asList("com.weather.widget.freshair.CLICK_WIDGET"), click(R.id.relativeLayout));
        // Without the main app, the tap opens no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        installMainApp();
        click(R.id.relativeLayout);
        // Once the package and its launcher entry exist, the same tap opens it.
        assertMainAppOpened();
    }

    @Test
    public void installingMainAppBindsSettingsAndOpensIt() {
        addWidget();
        startedActions();
        installMainApp();

        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        // Installing some other package opens nothing and starts no service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(startedActions().isEmpty());

        packageEvent(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertMainAppOpened();
        // Installing the main app opens it and queues one weather request.
        assertEquals(Arrays.asList(REQUEST), startedActions());
        // The settings button switches to the settings icon and sends CLICK_SETTING, which opens
        // the app again.
        assertEquals(R.mipmap.icon_settings, imageRes(view(R.id.iv_setting)));
        assertEquals("com.weather.widget.freshair.CLICK_SETTING", click(R.id.iv_setting).get(0));
        assertMainAppOpened();
    }

    @Test
    public void removingMainAppShowsLogo() {
        addWidget();
        packageEvent(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        startedActions();

        packageEvent(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);

        // After removal the button shows the logo and taps act like a widget tap.
        assertEquals(R.mipmap.weather_logo, imageRes(view(R.id.iv_setting)));
        assertEquals(Arrays.asList("com.weather.widget.freshair.CLICK_WIDGET"), click(R.id.iv_setting));
    }

    @Test
    public void periodicAlarmRequestsWeatherOnlyWithNetwork() {
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        startedActions();

        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // The fired alarm reaches the service with the periodic action, which leads to one weather
        // request.
        assertEquals(Arrays.asList(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, REQUEST), runServices());

        // With no active network, the same alarm leads to no request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        assertEquals(Arrays.asList(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION), runServices());
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        addWidget();
        startedActions();
        // Creating the service registers its screen listener, so the screen broadcast below
        // reaches it.
        Robolectric.buildService(WeatherClientService.class).create();

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        // The first screen-on shows the spinner and queues one request.
        assertEquals(Arrays.asList(REQUEST), startedActions());

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A second screen-on right away, well inside ten minutes, queues nothing.
        assertTrue(startedActions().isEmpty());
    }

    @Test
    public void screenOnWithMainAppSchedulesRefresh() {
        installMainApp();
        Robolectric.buildService(WeatherClientService.class).create();

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));

        assertEquals(Arrays.asList(REQUEST), startedActions());
        // With the main app installed, screen-on queues a request and leaves one alarm scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
