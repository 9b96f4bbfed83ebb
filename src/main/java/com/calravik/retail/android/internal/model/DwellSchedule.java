/*
 * Pairs a geofence id with the time its dwell check is due. Two schedules are equal only for the
 * same id and the same millisecond, since Date compares by its millisecond value.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;

/** A dwell check scheduled for a geofence at a given time. */
public final class DwellSchedule {
    public final String geofenceId;
    public final Date scheduledAt;

    public DwellSchedule(String geofenceId, Date scheduledAt) {
        this.geofenceId = geofenceId;
        this.scheduledAt = scheduledAt;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DwellSchedule)) return false;
        DwellSchedule other = (DwellSchedule) o;
        return geofenceId.equals(other.geofenceId) && scheduledAt.equals(other.scheduledAt);
    }

    @Override
    public int hashCode() {
        return 31 * geofenceId.hashCode() + scheduledAt.hashCode();
    }
}
