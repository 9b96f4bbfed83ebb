/*
 * Declares the debug console's region table, holding geofence entries and beacon entries side by
 * side. Each kind has its own reset (clear for geofences, flush for beacons) and its own stamp for
 * the update that produced it (markStarted, markStopped). Entries are added per region, then
 * updated by status through addEvent and by distance through updateDistance.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

/**
 * The debug console's region table: one entry per region checked in the last geofence match and
 * in the last beacon match, each with the status last recorded for it.
 */
public interface NotificationStore {
    /** Adds the entry, replacing the region's previous one. */
    void add(NotificationData data);

    /** Records a later status of the region's entry. */
    void addEvent(String geofenceId, String reason);

    /**
     * Takes the entry's numeric id, whereas addEvent takes the geofence id string.
     */
    void updateDistance(long id, int distance);

    List<NotificationData> getEntries();

    /** The entries, or absent while there are none. */
    Option<List<NotificationData>> loadEntries();

    /** Drops the geofence entries, as a geofence match starts. */
    void clear();

    /** Drops the beacon entries, as a beacon match starts. */
    void flush();

    /** Stamps the geofence entries as received by a location update. */
    void markStarted();

    /** Stamps the beacon entries as received by a beacon update. */
    void markStopped();
}
