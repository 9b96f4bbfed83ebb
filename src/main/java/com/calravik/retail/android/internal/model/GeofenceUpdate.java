/*
 * Pairs a geofence with the status reason it is reported under; both fields are final and set once
 * in the constructor.
 */
package com.calravik.retail.android.internal.model;

/** A geofence with the reason it is reported to the debug console. */
public final class GeofenceUpdate {
    public final Geofence geofence;
    public final NotificationReason reason;

    public GeofenceUpdate(Geofence geofence, NotificationReason reason) {
        this.geofence = geofence;
        this.reason = reason;
    }
}
