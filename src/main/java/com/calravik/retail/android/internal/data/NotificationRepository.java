/*
 * Declares the store of server-loaded geofences, grouped by geohash cell. store replaces a cell's
 * regions and numbers them with internal ids. findNearestIn, findNearest and findByIds read them
 * back. setLocked flags regions by internal id, so the nearest-region lookups skip them unless
 * findNearest is asked to include locked ones.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.Callbacks;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The geofences loaded from the server, kept by data update cell. Regions handed to the app's
 * filter or geotrigger handler are locked and left out of matching until unlocked.
 */
public interface NotificationRepository {
    /** Replaces the regions of the cell; the store numbers them (internalId). */
    void store(GeohashCell cell, Collection<Geofence> regions);

    /** The cells held, with the hash of the contents held for each. */
    List<GeohashCell> getCells();

    /** Unlocked geofences in range of the location, and those with the given ids; nearest first. */
    List<Geofence> findNearestIn(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback);

    /** The max nearest geofences and those with the given ids; locked ones only when asked. */
    List<Geofence> findNearest(GeoLocation location, int max, boolean includeLocked, Collection<String> ids,
                                Callbacks.LocationsCallback callback);

    /**
     * Looks regions up by the internal ids that store assigned.
     */
    List<Geofence> findByIds(Collection<Integer> internalIds);

    /**
     * One call both locks and unlocks: true hides the regions from matching lookups, and false
     * brings them back.
     */
    void setLocked(Set<Integer> internalIds, boolean locked);
}
