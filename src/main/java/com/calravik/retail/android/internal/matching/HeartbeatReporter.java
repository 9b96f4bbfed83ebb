/*
 * Logs at most one heartbeat event per calendar day, checked whenever a job refresh or data update
 * fires. The event records whether notifications and location are enabled. sendHeartbeatIfNeeded
 * compares the stored last heartbeat with the clock's current calendar by year and day of year,
 * logs the event, and stores the new time.
 */
package com.calravik.retail.android.internal.matching;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.EventLogger;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.location.JobListener;
import com.calravik.retail.android.internal.location.LocationPermissions;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class HeartbeatReporter implements JobListener {
    private final EventLogger eventTracker;
    private final Clock clock;
    private final NotificationManagerCompat notificationManager;
    private final Settings settings;
    private final LocationPermissions locationChecker;

    public HeartbeatReporter(final EventLogger eventTracker,
                             final Clock clock,
                             final NotificationManagerCompat notificationManager,
                             final Settings settings,
                             final LocationPermissions locationChecker) {
        this.eventTracker = eventTracker;
        this.clock = clock;
        this.notificationManager = notificationManager;
        this.settings = settings;
        this.locationChecker = locationChecker;
    }

    @Override
    public void onRefresh(final CompletionHandler callback) {
        // Both job callbacks run the same check and never acquire the callback.
        sendHeartbeatIfNeeded();
    }

    @Override
    public void onDataUpdate(final CompletionHandler callback) {
        sendHeartbeatIfNeeded();
    }


    private void sendHeartbeatIfNeeded() {
        final Option<Date> heartbeat = settings.getLastHeartbeat();
        final boolean isFirstHeartbeat = heartbeat.isAbsent();
        // A heartbeat is sent when none is stored or the stored day differs; for example, day 200
        // stored and day 201 now sends one, and so does the same day number in another year.
        final boolean differentDayHeartbeat = !isFirstHeartbeat
                && !areSameDay(heartbeat.get(), clock.currentCalendar());
        final boolean sendHeartbeat = isFirstHeartbeat || differentDayHeartbeat;

        // we want 1 heart beat per day
        if (sendHeartbeat) {
            final Date now = clock.now();
            final Map<String, String> fields = new HashMap<String, String>();
            final Option<Boolean> notificationsEnabled = getNotificationsEnabled();
            // The value is undefined when the notification lookup throws, yes or no otherwise.
            final String notificationsEnabledString = notificationsEnabled.isAbsent()
                    ? "undefined"
                    : notificationsEnabled.get() ? "yes" : "no";
            fields.put("notification_optin", notificationsEnabledString);
            final String locationEnabledString = !locationChecker.isLocationEnabled() ? "no" : "yes";
            fields.put("location_optin", locationEnabledString);
            // clock.now() is read again for the stored time, so it can be slightly later than the
            // time on the logged event.
            eventTracker.logEvent("heartbeat", now, fields);

            // Store last heartbeat time
            settings.setLastHeartbeat(clock.now());
        }
    }

    /**
     * The stored date is read through Calendar.getInstance, which uses the default time zone,
     * while the other side comes from the clock's calendar as given.
     */
    private boolean areSameDay(final Date date1, final Calendar calendar2) {
        final Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns absent when NotificationManagerCompat#areNotificationsEnabled throws.
     */
    private Option<Boolean> getNotificationsEnabled() {
        try {
            return new Present<Boolean>(notificationManager.areNotificationsEnabled());
        } catch (final Exception ex) {
            return NoneOption.getInstance();
        }
    }
}
