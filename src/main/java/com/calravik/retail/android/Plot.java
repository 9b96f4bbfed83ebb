/*
 * Static entry point that stores the application context, registers an ActivityTracker once per
 * application, and turns a PlotConfiguration into broadcasts. loadConfiguration must run first. It
 * stores the base URL before ServiceRegistry is built, builds the registry, then sends the
 * settings bundle and, optionally, a start intent, both addressed to PlotBroadcastHandler.
 * sendAttributionEvent depends on the context that a load stored and does nothing before one.
 */
package com.calravik.retail.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.Logger;

import java.util.Collections;

/** Where an app starts the SDK: call loadConfiguration when the application is created. */
public final class Plot {
    /** The SDK's version, as the build names it; reported with the phone state. */
    public static final String VERSION = "1.0-SNAPSHOT";
    private static final String TAG = "Plot";

    /** The application of the last load. */
    static Context context;
    /**
     * Compared by identity, so a repeated load with the same application does not register a
     * second set of lifecycle callbacks.
     */
    private static Application trackedApplication;

    private Plot() {
    }

    /**
     * Hands the configuration to the settings service, which stores it; then, when asked, enables
     * and starts the SDK. forceUpdate runs a data update and match at once while the SDK is enabled.
     */
    public static void loadConfiguration(Context context, PlotConfiguration configuration, boolean forceUpdate, boolean startPlot) {
        final Context app = context.getApplicationContext();
        // The lock makes the check and the registration of trackedApplication atomic when loads
        // run at the same time.
        synchronized (Plot.class) {
            Plot.context = app;
            // A context that is not an Application is still stored, but no callbacks are
            // registered for it.
            if (app instanceof Application && trackedApplication != app) {
                trackedApplication = (Application) app;
                trackedApplication.registerActivityLifecycleCallbacks(new ActivityTracker());
            }
        }
        // Stored before the registry is built: its EventSender reads it.
        if (configuration.getBaseUrl() != null) {
            new SharedPreferencesSettings(app).setBaseUrl(configuration.getBaseUrl());
        }
        // The registry sets the log sinks that the broadcasts below log to.
        ServiceRegistry.get(app);
        // Set after the registry exists, because a newly built registry sets debugEnabled from the
        // stored debug mode. Setting it here lets the configuration's flag win.
        Logger.debugEnabled = configuration.isDebug();

        final Bundle keys = new Bundle();
        // Optional values enter the bundle only when set, which is how a null keeps the stored
        // value. debugEnabled, emulatorTesting and force_update are always sent.
        if (configuration.getPublicToken() != null) keys.putString("public_token", configuration.getPublicToken());
        keys.putBoolean("plot.debugEnabled", configuration.isDebug());
        keys.putBoolean("plot.emulatorTesting", configuration.isEmulatorTesting());
        if (configuration.getEnableBackgroundLocation() != null) keys.putBoolean("plot.enableBackgroundLocation", configuration.getEnableBackgroundLocation());
        if (configuration.getSmallIcon() != null) keys.putInt("small_icon", configuration.getSmallIcon());
        if (configuration.getAccentColor() != null) keys.putInt("accent_color", configuration.getAccentColor());
        if (configuration.getMaxGeofencesMonitored() != null) keys.putInt("max_geofences_monitored", configuration.getMaxGeofencesMonitored());
        if (configuration.getNotificationChannelName() != null) keys.putString("notification_channel_name", configuration.getNotificationChannelName());
        if (configuration.getAddMainActivityToBackStack() != null) keys.putBoolean("add_main_activity_to_back_stack", configuration.getAddMainActivityToBackStack());
        keys.putBoolean("force_update", forceUpdate);
        send(app, new Intent("com.calravik.settings").putExtra("keys", keys));
        if (startPlot) {
            send(app, new Intent("com.calravik.internal.start_service"));
        }
    }

    private static void send(Context context, Intent intent) {
        // setClass makes the intent explicit, so only the SDK's own receiver gets it.
        BroadcastSender.send(TAG, context, intent.setClass(context, PlotBroadcastHandler.class));
    }

    /** Logs an attribution event, such as the app coming to the foreground, with its activity. */
    public static void sendAttributionEvent(final String event, final String activity) {
        final Context app = Plot.context;
        // Before any loadConfiguration there is no context, and the event is dropped without
        // notice.
        if (app == null) {
            return;
        }
        final ServiceRegistry registry = ServiceRegistry.get(app);
        // The event is logged inside the DeviceState callback, so the clock is read when the
        // callback runs, not when this method is called.
        registry.deviceState.execute(new Callback() {
            @Override
            public void onComplete() {
                registry.eventLogger.logEvent(event, registry.clock.now(), Collections.singletonMap("activity", activity));
            }
        });
    }
}
