/*
 * Declares per-region match state. Every query and update takes a beacon flag that selects the
 * geofence sets or the beacon sets. recordNotification marks a region as entered, and
 * findSuppressed compares the current regions with the entered ones, moving regions that have been
 * left to exited. addEntered, getActiveIds, getExpiredIds and removeActiveIds track the enter
 * delays. Dwelling and pending ids are read with their getters and written as whole sets through
 * updateDwelling and updatePending.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.DwellSchedule;
import com.calravik.retail.android.internal.model.Geofence;

import java.util.Set;

/**
 * Per-region match state, kept apart for geofences and beacon regions (the beacon flag). Entered:
 * notified on entry and not yet left. Exited: left after being entered. Dwelling and pending:
 * exit-triggered regions currently inside (beacons and geofences). Active: regions whose enter
 * delay is running; expired once it has run out.
 */
public interface DwellStore {
    Set<String> getEnteredIds(boolean beacon);

    Set<String> getExitedIds(boolean beacon);

    /** Entered and exited ids: the regions a lookup keeps whatever their distance. */
    Set<String> getIds(boolean beacon);

    Set<String> getDwellingIds(boolean beacon);

    void updateDwelling(Set<String> ids, boolean beacon);

    Set<String> getPendingIds(boolean beacon);

    void updatePending(Set<String> ids, boolean beacon);

    /** Marks the region as notified on entry. */
    void recordNotification(String id, boolean beacon);

    /**
     * The given regions that were already notified on entry. Entered ids of this kind that are not
     * among the given regions have been left and move to exited.
     */
    Set<Geofence> findSuppressed(Set<Geofence> regions, boolean beacon);

    Set<Geofence> filterRecent(Set<Geofence> regions, boolean beacon);

    Set<String> getActiveIds(boolean beacon);

    /** Starts the enter delay of each region. */
    void addEntered(Set<Geofence> regions);

    /** Ends the enter delay of the given ids: regions left before or after it ran out. */
    void removeActiveIds(Set<String> leftIds);

    Set<String> getExpiredIds(boolean beacon);

    Set<DwellSchedule> getScheduled(boolean beacon);
}
