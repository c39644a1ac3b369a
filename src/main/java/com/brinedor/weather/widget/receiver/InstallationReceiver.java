/*
 * Watches package install and removal broadcasts for one fixed package and passes them on to the
 * widget. When that package is added, it broadcasts INSTALLED_MAINAPP so WidgetProvider rebinds
 * its settings button and body click, then opens the package's launcher activity and starts the
 * periodic refresh. When it is removed, it broadcasts REMOVE_MAINAPP so WidgetProvider puts the
 * logo back. Broadcasts about any other package are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.EventLogger;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            // For package broadcasts the data URI has the form package:<name>, so the
            // scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();



            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    // Installing
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        EventLogger.log("激活天气主app");
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.freshair.INSTALLED_MAINAPP");
                        // Checked again after the broadcast, so the launch and the refresh
                        // schedule happen only when AppUtils reports the app present.
                        if (AppUtils.isMainAppInstalled(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            // Any failure while launching, such as the package having no launcher
                            // activity, is swallowed so the refresh below still gets scheduled.
                            try {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {

                            }
                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }

                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        EventLogger.log("移除主天气app");
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.freshair.REMOVE_MAINAPP");
                    }
                    break;
            }
        }
    }
}
