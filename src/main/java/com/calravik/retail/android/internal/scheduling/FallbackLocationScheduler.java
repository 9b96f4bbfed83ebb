/*
 * Provides an hourly fallback location trigger. startMonitoring sets a repeating alarm whose
 * broadcast reaches handleIntent. handleIntent asks locationService for one location and passes it
 * to the inherited handleLocationUpdate. stopMonitoring cancels the alarm by rebuilding the same
 * PendingIntent.
 */
package com.calravik.retail.android.internal.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.location.LocationCollector;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Requests a location through an hourly alarm and processes the result.
 */
final class FallbackLocationScheduler extends SignificantLocationTrigger {
    private Context context;
    private PendingIntentFactory pendingIntents;
    private AlarmScheduler alarms;
    private final UpdateListener listener;
    private final LocationService locationService;

    public FallbackLocationScheduler(
            Context context,
            PendingIntentFactory pendingIntents,
            Settings settings,
            AlarmScheduler alarms,
            UpdateListener listener,
            LocationService locationService) {

        super(context, settings);
        this.context = context;
        this.pendingIntents = pendingIntents;
        this.alarms = alarms;
        this.listener = listener;
        this.locationService = locationService;
    }

    private PendingIntent getFallbackIntent() {
        // Rebuilt on each call. The same action and request code let stopMonitoring cancel the
        // alarm that startMonitoring set.
        Intent intent = new Intent("com.calravik.fallback-slc", null, context, PlotBroadcastHandler.class);
        return pendingIntents.create(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void startMonitoring(int count, CompletionHandler handler) {
        // count and handler are ignored. The repeat interval is one hour in seconds: 3,600.
        alarms.scheduleRepeating(TimeUnit.HOURS.toSeconds(1), getFallbackIntent());
    }

    @Override
    public void stopMonitoring(CompletionHandler handler) {
        alarms.cancel(getFallbackIntent());
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.fallback-slc");
    }

    @Override
    public void handleIntent(Intent intent, CompletionHandler handler) {
        if (!"com.calravik.fallback-slc".equals(intent.getAction())) {
            return;
        }

        final SQLiteDatabase database = listener.getDatabase();

        // Held across the asynchronous location request. The finally block releases it once the
        // collector reports, whether the location is absent, present or handleLocationUpdate
        // throws.
        handler.acquire();

        locationService.register(new LocationCollector() {
            @Override
            public void onLocationResult(Option<GeoLocation> location) {
                try {
                    if (location.isAbsent()) {
                        return;
                    }

                    // A present location goes to the handling inherited from
                    // SignificantLocationTrigger, together with the same handler.
                    handleLocationUpdate(location, handler);
                } finally {
                    handler.release();
                }
            }
        });
    }
}
