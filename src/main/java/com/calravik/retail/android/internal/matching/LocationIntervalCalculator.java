package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.data.CooldownStore;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.DwellStore;
import com.calravik.retail.android.internal.data.GeofenceChecker;
import com.calravik.retail.android.internal.data.LocationStore;
import com.calravik.retail.android.internal.repository.BeaconRepository;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.notifications.Callbacks;
import com.calravik.retail.android.internal.notifications.LocationProvider;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Computes the next location check interval in seconds, always clamped to 30..600. The interval
 * shrinks near geofences and when a cooldown is about to expire.
 */
public final class LocationIntervalCalculator implements LocationProvider {

    private final LocationStore config;
    private final BeaconRepository beaconRepository;
    private final GeofenceChecker geofenceChecker;
    private final CooldownStore cooldownStore;
    private final Clock clock;
    private final DwellStore suppressionStore;

    // Bounds of the returned interval
    private final int minInterval = 30;
    private final int maxInterval = 10 * 60;
    // Max location accuracy to use
    private final double maxAccuracy = 2000.0;
    // Factor applied to the speed when computing the interval from the distance
    private final double speedFactor = 1.5;
    // Speed up to which the distance is used to compute the interval
    private final double maxSpeed = 13.88888888888889;

    public LocationIntervalCalculator(LocationStore config, BeaconRepository beaconRepository,
                                      GeofenceChecker geofenceChecker, CooldownStore cooldownStore,
                                      Clock clock, DwellStore suppressionStore) {
        this.config = config;
        this.beaconRepository = beaconRepository;
        this.geofenceChecker = geofenceChecker;
        this.cooldownStore = cooldownStore;
        this.clock = clock;
        this.suppressionStore = suppressionStore;
    }

    @Override
    public double getMaxInterval() {
        return maxInterval;
    }

    @Override
    public double getInterval(Option<GeoLocation> currentLocation) {

        // Default is the longest interval. Being inside a geofence area drops it to the shortest
        // interval.
        double locationDelay = maxInterval;
        boolean inGeofenceArea = geofenceChecker.isActive();
        if (inGeofenceArea) {
            locationDelay = minInterval;
        }

        if (!currentLocation.isAbsent()) {
            final GeoLocation geoLocation = currentLocation.get();
            Option<Coordinate> coordinate = beaconRepository.getNearest(geoLocation);

            if (!coordinate.isAbsent()) {
                final double distance = GeoDistance.haversineDistance(
                        geoLocation.getLatitude(), geoLocation.getLongitude(),
                        coordinate.get().getLatitude(), coordinate.get().getLongitude());

                // When config is disabled, the 600 or 30 default above is kept.
                if (!config.isDisabled()) {
                    if (config.isSpeedBased()) {
                        // Apply a lower bound to the speed so scenarios with no speed still get an interval
                        double speed = Math.max(config.getSpeed(), 0.5);

                        // Example: 900 away at speed 10 gives 900 / 10 / 1.5 = 60 s. With speed 0
                        // the 0.5 floor gives 300 / 0.5 / 1.5 = 400 s for a distance of 300.
                        if (speed < maxSpeed && geoLocation.accuracy <= maxAccuracy && !inGeofenceArea){
                            locationDelay = distance / speed / speedFactor;
                        }
                    } else {
                        // Non-speed-based mode always checks at the shortest interval once a
                        // nearest coordinate exists.
                        locationDelay = minInterval;
                    }
                }
            }
        }

        // Now mix that with the next known condition
        double delayToCheck;
        if (!currentLocation.isAbsent()) {
            // The later of the cooldown delay and the distance-based delay is used, so a check is
            // not scheduled before either one can matter.
            delayToCheck = Math.max(getNearestEventDelay(currentLocation.get()), locationDelay);
        } else {
            delayToCheck = locationDelay;
        }

        // Example: a delay of 10 becomes 30 and a delay of 1000 becomes 600.
        double interval = Math.max(minInterval, delayToCheck);
        interval = Math.min(maxInterval, interval);

        return interval;
    }

    /**
     * Seconds until the soonest matching geofence could fire again. It returns 0 when nothing
     * matches, and also when any match has no recorded cooldown. The value may be negative once a
     * cooldown has run out; getInterval raises it to at least locationDelay.
     */
    private double getNearestEventDelay(GeoLocation location) {
        Set<String> notificationIds = suppressionStore.getEnteredIds(false);
        List<Geofence> matches = beaconRepository.getMatchingGeofences(location, notificationIds,
                Callbacks.getNoOpCallback());

        if (matches.isEmpty()) {
            return 0;
        }

        double nearestEventDelay = 1.5768E8; // Five years in seconds, more than any actual duration.

        for (Geofence geofence : matches) {
            double geofenceEventDelay = 0;
            if (geofence.cooldowns != null) {
                for (Cooldown cooldown : geofence.cooldowns) {
                    Option<Long> lastSent = cooldownStore.getLastSent(cooldown.key);
                    if (lastSent.isAbsent()) {
                        continue;
                    }

                    Calendar now = clock.currentCalendar();
                    // Negative milliseconds since last sent. Example: sent 100 s ago with a 300 s
                    // cooldown gives -100 + 300 = 200 s remaining.
                    double lastEvent =  (lastSent.get()) - now.getTimeInMillis();
                    // Among one geofence's cooldowns, the one ending last decides its delay.
                    geofenceEventDelay = Math.max(geofenceEventDelay, lastEvent / 1000.0 + cooldown.seconds);
                }
            }
            nearestEventDelay = Math.min(nearestEventDelay, geofenceEventDelay);
        }

        return nearestEventDelay;
    }
}
