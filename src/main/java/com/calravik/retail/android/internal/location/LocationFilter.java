/*
 * Picks the most accurate recent fix from a batch of Android locations. A fix counts as recent
 * when its timestamp lies within maxAge of the clock in either direction. A fix is kept only if it
 * is no less accurate than a given bound, and LocationCollection reads accuracyThreshold to decide
 * when a fix is good enough to stop.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.Collection;

public final class LocationFilter {
    final int accuracyThreshold;
    private final Clock clock;
    private final int maxAgeMs;
    private final boolean skipTimeCheck;

    public LocationFilter(Clock clock, int maxAgeSeconds) {
        this.skipTimeCheck = false;
        this.accuracyThreshold = 100; // meters
        this.clock = clock;
        // For example, maxAgeSeconds 15 gives 15000 ms.
        this.maxAgeMs = maxAgeSeconds * 1000;
    }

    public final Option<GeoLocation> findBestLocation(Collection<Location> locations, Option<GeoLocation> lastKnownLocation) {
        // The accuracy of the last known fix becomes the upper bound, so a batch can only replace
        // it with a fix that is at least as accurate; otherwise the last known fix is returned.
        float lowest = lastKnownLocation.isAbsent() ? Float.MAX_VALUE : lastKnownLocation.get().accuracy;
        return findBestLocation(locations, lowest).or(lastKnownLocation);
    }

    public final Option<GeoLocation> findBestLocation(Collection<Location> locations, float maxAccuracy) {
        if (locations.isEmpty()) {
            return NoneOption.getInstance();
        } else {
            GeoLocation bestLocation = null;
            long currentTimeMs = clock.currentCalendar().getTimeInMillis();

            for (Location location : locations) {
                if (location == null) {
                    continue;
                }

                // Taking the absolute value also rejects fixes whose timestamps lie too far in the
                // future.
                long timeAgoMs = Math.abs(location.getTime() - currentTimeMs);
                boolean tooOld = !skipTimeCheck && timeAgoMs > maxAgeMs;

                if (tooOld) {
                    continue;
                }
                if (location.getAccuracy() > maxAccuracy) {
                    continue;
                }

                // A lower accuracy value means a smaller error radius. For example, candidates
                // with accuracy 80 and 30 under a bound of 50 keep only 30. On ties the earlier
                // fix stays.
                if (bestLocation == null || bestLocation.accuracy > location.getAccuracy()) {
                    bestLocation = new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                }
            }

            if (bestLocation == null) {
                return NoneOption.getInstance();
            } else {
                return new Present<>(bestLocation);
            }
        }
    }
}
