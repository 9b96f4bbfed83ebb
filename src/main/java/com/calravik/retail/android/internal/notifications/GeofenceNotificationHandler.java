/*
 * Records geofence notifications and events into a NotificationStore. The enabled flag and a
 * per-geofence eligibility check (not suppressed, not hidden) gate every store and settings write.
 * Entry and exit callbacks turn the wasInside/isInside pair into a reason string and store it with
 * the distance from the location to the geofence region. When the system reports the app's
 * notifications as blocked, stored records get the no-permissions reason instead, and events are
 * dropped. Locations from onLocation build a history, and reset uses its head to recompute stored
 * distances before trimming its tail; reset and shutdown also stamp start and stop times and mark
 * the store.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.DwellStore;
import com.calravik.retail.android.internal.data.NotificationRepository;
import com.calravik.retail.android.internal.data.NotificationStore;
import com.calravik.retail.android.internal.data.SentNotificationStore;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.DwellSchedule;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.GeofenceUpdate;
import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.model.NotificationReason;
import com.calravik.retail.android.internal.result.NotificationResult;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.RegionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class GeofenceNotificationHandler implements ServiceActions {
    private final Context context;

    private final DwellStore dwellStore;
    /**
     * Set from the constructor's service argument. When false, clearAll, flush, reset, shutdown,
     * the settings setters and every path through isEligible write nothing. onLocation,
     * setLastUpdate and setLastSync still run.
     */
    public final boolean enabled;
    public final DeviceState deviceState;
    final NotificationStore notificationStore;
    private final NotificationRepository notificationRepository;
    final SentNotificationStore sentNotificationStore;
    final Settings settings;
    private final Clock clock;

    /**
     * push adds at the head, so the head holds the latest location and the tail the earliest
     * still kept. getLastLocation reads the head; reset drops the tail.
     */
    private LinkedList<GeoLocation> locationHistory;

    /**
     * All four start as None and are replaced with Present values: lastStartDate by reset,
     * lastStopDate by shutdown, cooldownDate by setLastUpdate and silenceDate by setLastSync.
     */
    Option<Date> lastStartDate = NoneOption.getInstance();
    Option<Date> lastStopDate = NoneOption.getInstance();
    Option<Date> cooldownDate = NoneOption.getInstance();
    Option<Date> silenceDate = NoneOption.getInstance();

    public GeofenceNotificationHandler(NotificationStore notificationStore,
                                       Settings settings,
                                       NotificationRepository notificationRepository,
                                       SentNotificationStore sentNotificationStore,
                                       Clock clock,
                                       DeviceState deviceState,
                                       Context context,
                                       DwellStore dwellStore,
                                       boolean service) {
        // context is the one argument not passed to checkNotNull here; it is first read when
        // areNotificationsEnabled builds a NotificationManagerCompat from it.
        Preconditions.checkNotNull(notificationStore);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(notificationRepository);
        Preconditions.checkNotNull(sentNotificationStore);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(deviceState);
        Preconditions.checkNotNull(dwellStore);

        this.enabled = service;

        this.notificationStore = notificationStore;
        this.settings = settings;
        this.notificationRepository = notificationRepository;
        this.sentNotificationStore = sentNotificationStore;
        this.clock = clock;
        this.deviceState = deviceState;

        this.dwellStore = dwellStore;

        this.context = context;

        // Starts empty, so getLastLocation returns None until the first onLocation call.
        locationHistory = new LinkedList<>();
    }

    @Override
    public void onLocation(GeoLocation location) {
        // Runs even when disabled. The history grows by one per call and shrinks only in reset, by
        // at most one entry per reset.
        locationHistory.push(location);
    }

    @Override
    public void setLastUpdate(Date date) {
        // A successful update date is kept as cooldownDate, while setLastSync keeps its date as
        // silenceDate.
        this.cooldownDate = new Present<>(date);
    }

    @Override
    public void setLastSync(Date date) {
        this.silenceDate = new Present<>(date);
    }

    @Override
    public void deliverFiltered(Collection<Geofence> geofences,
                                List<FilterableNotification> filtered) {
        if (enabled) {
            // Collects the internal ids of the filtered notifications so the repository can return
            // the geofences they belong to.
            Collection<Integer> filterableIds = new ArrayList<>();

            for (FilterableNotification notification : filtered) {
                filterableIds.add(notification.getInternalId());
            }

            List<Geofence> notifications = notificationRepository.findByIds(filterableIds);

            // Every looked-up geofence not contained in geofences is reported as rejected by the
            // notification filter. contains relies on Geofence equality.
            for (Geofence geofence : notifications) {
                if (!geofences.contains(geofence)) {
                    reportEvent(geofence.getId(), NotificationReason.REJECTED_NOTIFICATION_FILTER.message);
                }
            }
        }
    }

    @Override
    public void handleNotification(Geofence geofence, boolean wasInside, boolean isInside,
                                   GeoLocation location) {
        dispatchGeofence(geofence, wasInside, isInside, location, true);
    }

    /**
     * expected is passed into each reason through withExpected. handleNotification passes true,
     * and the accurate branch of handleNotificationDetailed passes false.
     */
    private void dispatchGeofence(Geofence geofence, boolean wasInside, boolean isInside,
                                  GeoLocation location, boolean expected) {
        if (isEligible(geofence)) {
            // The pair picks the reason: both true gives ENTER_STILL_IN_GEOFENCE, only wasInside
            // gives EXIT_STILL_IN_GEOFENCE, only isInside gives ENTER_NOT_IN_GEOFENCE, and both
            // false gives EXIT_NOT_IN_GEOFENCE. For example, wasInside=false and isInside=true
            // lands on the third branch.
            if (wasInside && isInside) {
                sendNotification(geofence, NotificationReason.ENTER_STILL_IN_GEOFENCE.withExpected(expected),
                        location);
            } else if (wasInside) {
                sendNotification(geofence, NotificationReason.EXIT_STILL_IN_GEOFENCE.withExpected(expected),
                        location);
            } else if (isInside) {
                sendNotification(geofence, NotificationReason.ENTER_NOT_IN_GEOFENCE.withExpected(expected),
                        location);
            } else {
                sendNotification(geofence, NotificationReason.EXIT_NOT_IN_GEOFENCE.withExpected(expected),
                        location);
            }
        }
    }

    @Override
    public void handleNotificationDetailed(Geofence geofence, boolean wasInside, boolean isInside,
                                           boolean accurate, GeoLocation location) {
        // An inaccurate fix skips the inside/outside mapping and stores the plain
        // INACCURATE_LOCATION message without an expected flag.
        if (!accurate) {
            if (isEligible(geofence)) {
                sendNotification(geofence, NotificationReason.INACCURATE_LOCATION.message, location);
            }
        } else {
            dispatchGeofence(geofence, wasInside, isInside, location, false);
        }
    }

    @Override
    public void updateSent(Set<Geofence> enteredGeofences, Set<String> geofences, boolean beacon) {
        if (enabled) {
            // The schedules for this beacon flag are fetched once and then matched against each
            // eligible entered geofence. A geofence whose id is in geofences is skipped. Two
            // schedules with the same geofence id report two events, each with its own scheduled
            // date.
            Set<DwellSchedule> scheduled = dwellStore.getScheduled(beacon);

            for (Geofence geofence : enteredGeofences) {
                if (isEligible(geofence)) {
                    for (DwellSchedule dwellSchedule : scheduled) {
                        if (geofence.getId().equals(dwellSchedule.geofenceId) && !geofences
                                .contains(geofence.getId())) {
                            reportEvent(geofence.getId(),
                                    NotificationReason.DWELL_SCHEDULLED.withDate(dwellSchedule.scheduledAt));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sendLocations(List<GeofenceUpdate> list, GeoLocation geoLocation) {
        // No separate enabled check is needed here, because isEligible includes it for each
        // update. The update's own reason message is stored as given.
        for (GeofenceUpdate update : list) {
            if (isEligible(update.geofence)) {
                sendNotification(update.geofence, update.reason.message, geoLocation);
            }
        }
    }

    @Override
    public void clearAll() {
        if (enabled) {
            notificationStore.clear();
        }
    }

    @Override
    public void flush() {
        if (enabled) {
            notificationStore.flush();
        }
    }

    @Override
    public void recordSent(Geofence geofence, Date date) {
        // Reports the geofence as in its cooldown period, stamped with the supplied date, provided
        // the geofence is eligible.
        if (isEligible(geofence)) {
            reportEvent(geofence.getId(), NotificationReason.IN_COOLDOWN_PERIOD.withDate(date));
        }
    }

    @Override
    public void reset() {
        if (enabled) {
            // Order of a reset: stamp the start time, mark the store started, refresh distances
            // against the newest location, then trim the oldest location.
            lastStartDate = new Present<>(clock.now());
            notificationStore.markStarted();

            Option<GeoLocation> lastLocation = getLastLocation();

            if (!lastLocation.isAbsent()) {
                for (NotificationData data : notificationStore.getEntries()) {
                    // Each stored entry's coordinate is measured against the newest location. The
                    // (int) cast below truncates the result, so 152.9 becomes 152.
                    Coordinate coordinate = new Coordinate(data.latitude, data.longitude);
                    double distance = GeoDistance.distanceBetween(coordinate, lastLocation.get());

                    notificationStore.updateDistance(data.id, (int) distance);
                }
            }

            // The tail is dropped only while more than one location is kept, so the newest
            // location always survives for the next reset. With three entries, one reset leaves
            // two.
            if (locationHistory.size() > 1) {
                locationHistory.removeLast();
            }
        }
    }

    @Override
    public void shutdown() {
        if (enabled) {
            // Stamps the stop time before marking the store stopped, the mirror of reset's first
            // two steps.
            lastStopDate = new Present<>(clock.now());
            notificationStore.markStopped();
        }
    }

    @Override
    public void setLocationUnknown(boolean locationUnknown) {
        // The argument is the location-unknown flag that the status result reads, written only
        // while this instance is enabled. The final enabled field keeps its value.
        if (this.enabled) settings.setLocationUnknown(locationUnknown);
    }

    @Override
    public void setLocationPermissionDenied(boolean permissionDenied) {
        // Like setLocationUnknown, this writes to settings only while enabled.
        if (enabled) settings.setLocationPermissionDenied(permissionDenied);
    }

    private boolean areNotificationsEnabled() {
        // Asks the system on every call, so a change the user makes to the app's notification
        // setting takes effect on the next record or event.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    private void sendNotification(Geofence geofence, String reason, GeoLocation location) {
        // The distance is computed before the permission check so that both branches store it.
        double distance = RegionUtils.distanceToRegion(geofence, location);
        if (areNotificationsEnabled()) {
            notificationStore.add((new NotificationData(geofence, distance, reason)));
        } else {
            // The record is still stored, but the caller's reason is replaced by the
            // no-permissions message.
            notificationStore.add(new NotificationData(geofence, distance,
                    NotificationReason.NO_NOTIFICATION_PERMISSIONS.message));
        }
    }

    private void reportEvent(String sha1, String reason) {
        // Unlike sendNotification, an event is not stored at all when notifications are blocked.
        if (areNotificationsEnabled()) {
            notificationStore.addEvent(sha1, reason);
        }
    }

    private boolean isEligible(Geofence geofence) {
        // enabled is tested first and short-circuits, so the geofence's fields are read only when
        // the handler is enabled.
        return this.enabled && !geofence.suppressed && !geofence.hidden;
    }

    public interface ResultCallback {
        void onResult(NotificationResult result);
    }

    /**
     * The head of the history, or None when no location has arrived yet.
     */
    final Option<GeoLocation> getLastLocation() {
        if (!locationHistory.isEmpty()) {
            return new Present<>(locationHistory.getFirst());
        }

        return NoneOption.getInstance();
    }
}
