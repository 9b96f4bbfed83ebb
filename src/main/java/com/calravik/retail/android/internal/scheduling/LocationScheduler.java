/*
 * Drives location requests with a single one-shot alarm. Each handleLocations call records the
 * update time and sets the next alarm from locationProvider's interval, and setCallback sets it
 * from the maximum interval instead. When the alarm's broadcast arrives, handleIntent hands
 * control to the trigger listener. The geofence arguments and completion handlers play no part in
 * scheduling. setTriggerListener must be called before the first alarm fires, because handleIntent
 * calls the listener without a null check.
 */
package com.calravik.retail.android.internal.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.location.ResultCallback;
import com.calravik.retail.android.internal.location.TriggerManager;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.LocationProvider;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Schedules the next location request with an alarm.
 */
public final class LocationScheduler implements TriggerManager {
    private final UpdateListener listener;
    private final Clock clock;
    private final Settings settings;
    private final AlarmScheduler alarms;
    private final PendingIntentFactory pendingIntents;
    private final LocationProvider locationProvider;
    private final Context context;
    private ResultCallback triggerListener;

    public LocationScheduler(
            Clock clock,
            Settings settings,
            AlarmScheduler alarms,
            PendingIntentFactory pendingIntents,
            LocationProvider locationProvider,
            Context context,
            UpdateListener listener) {

        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(alarms);
        Preconditions.checkNotNull(pendingIntents);
        Preconditions.checkNotNull(locationProvider);
        Preconditions.checkNotNull(context);

        this.listener = listener;
        this.clock = clock;
        this.settings = settings;
        this.alarms = alarms;
        this.pendingIntents = pendingIntents;
        this.locationProvider = locationProvider;
        this.context = context;
    }

    @Override
    public void handleLocations(
            Option<GeoLocation> anchorLocation,
            Option<List<Geofence>> geofences,
            Option<List<Geofence>> geofencesForTriggeringOnly,
            CompletionHandler completionHandler) {

        // Record update time.
        Calendar now = clock.currentCalendar();
        // Stored as epoch milliseconds taken from the clock's calendar, before the next alarm is
        // set.
        settings.setLastLocationUpdate(now.getTimeInMillis());

        // Schedule the next location request.
        double interval = locationProvider.getInterval(anchorLocation);
        // The value returned by getInterval is used directly as the delay in seconds. For example,
        // 123.6 becomes 124 seconds.
        scheduleNextLocationUpdate(interval);
    }

    @Override
    public void setTriggerListener(ResultCallback listener) {
        this.triggerListener = listener;
    }

    @Override
    public void setCallback(CompletionHandler handler) {
        // Reschedules with the value from getMaxInterval as the delay. The handler is not used.
        scheduleNextLocationUpdate(locationProvider.getMaxInterval());
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singleton("com.calravik.scheduled-location-update");
    }

    @Override
    public void handleIntent(Intent intent, CompletionHandler handler) {
        if ("com.calravik.scheduled-location-update".equals(intent.getAction())) {
            listener.getDatabase();
            // This class schedules again only when handleLocations or setCallback is called; the
            // listener call itself sets no alarm.
            triggerListener.onResult(handler);
        }
    }

    private void scheduleNextLocationUpdate(double distance) {
        // Both callers pass a delay in seconds, which Math.round rounds half up to a whole number:
        // 59.5 becomes 60 and 59.4 becomes 59.
        long nextUpdateInSeconds = Math.round(distance);
        Logger.logDebug(context, "LocationSchedulerService", "Next location will be requested in %d seconds.",
                nextUpdateInSeconds);

        Intent intent = new Intent("com.calravik.scheduled-location-update", null, context, PlotBroadcastHandler.class);

        PendingIntent pendingIntent = pendingIntents.create(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the PendingIntent for this action first means a new call replaces the earlier
        // alarm instead of adding a second one.
        alarms.cancel(pendingIntent);
        alarms.schedule(nextUpdateInSeconds, pendingIntent);
    }
}
