package com.calravik.retail.android.internal.model;

/** A geofence with the reason it is reported to the debug console. */
public final class GeofenceUpdate {
    public final Geofence3 geofence;
    public final NotificationReason reason;

    public GeofenceUpdate(Geofence3 geofence, NotificationReason reason) {
        this.geofence = geofence;
        this.reason = reason;
    }
}
