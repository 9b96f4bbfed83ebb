package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A collection of functions that operate on regions */
public final class RegionUtils {
    /** Figure out which collection to add the region too. */
    public static void partitionRegion(
        Geofence geofence,
        Set<Geofence> plainRegions,
        Set<Geofence> delayedRegions,
        Set<Geofence> delayOnEnterRegions
    ) {
        Set<Geofence> collection;

        // delayed takes precedence: a delayed geofence with an enter delay goes to delayedRegions
        // only.
        if (geofence.delayed) {
            collection = delayedRegions;
        } else if (geofence.enterDelay > 0) {
            collection = delayOnEnterRegions;
        } else {
            collection = plainRegions;
        }

        // A geofence equal to one already in the set is not added again.
        collection.add(geofence);
    }

    /**
     * Normal-priority regions come first and high-priority ones last. Within each group the order
     * follows the set's iteration order.
     */
    public static List<Geofence> sortRegions(Set<Geofence> plainRegions) {
        List<Geofence> regions = new ArrayList<Geofence>();

        // Collect the "normal" regions that need to be tracked
        for (Geofence region : plainRegions) {
            if (!region.highPriority) {
                regions.add(region);
            }
        }

        // Collect the "high-priority" Geofences.
        for (Geofence region : plainRegions) {
            if (region.highPriority) {
                regions.add(region);
            }
        }

        return regions;
    }

    public static double distanceToRegion(Geofence geofence, GeoLocation location) {
        // Distance from the geofence center, in meters.
        return GeoDistance.distanceBetween(geofence.coordinate, location);
    }
}
