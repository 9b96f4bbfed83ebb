package com.calravik.retail.android.internal.repository;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.Callbacks;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Set;

/** Lookups of stored beacon regions and geofences for beacon matching, listing and scheduling. */
public interface BeaconRepository {
    /** Unlocked beacon regions in range of the location, and those with the given ids; nearest first. */
    List<Geofence> findNearest(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback);

    /** The beacon lookup of findNearest, for listing. */
    List<Geofence> findDwelling(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback);

    /** The max nearest geofences and those with the given ids; locked ones only when asked. */
    List<Geofence> findNearby(GeoLocation location, int max, boolean includeLocked, Set<String> ids,
                               Callbacks.LocationsCallback callback);

    /** Unlocked geofences in range of the location, and those with the given ids. */
    List<Geofence> getMatchingGeofences(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback);

    /** The center of the nearest geofence. */
    Option<Coordinate> getNearest(GeoLocation location);
}
