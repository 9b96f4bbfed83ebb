// Stand-in for Google Play services' GeofencingEvent: reads a geofence transition (or error) back from the
// Intent GeofenceRegistry sends through the registered PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Play services' GeofencingEvent, this stub has no getTriggeringLocation; an event holds
 * only the error code, the transition and the geofences.
 */
public final class GeofencingEvent {
    private static final String EXTRA_ERROR = "gms_error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCES = "com.google.android.location.intent.extra.geofence_list";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        intent.setExtrasClassLoader(Geofence.class.getClassLoader());
        final ArrayList<Geofence> geofences = intent.getParcelableArrayListExtra(EXTRA_GEOFENCES);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences == null ? Collections.<Geofence>emptyList() : geofences);
    }

    static void write(Intent intent, int transition, ArrayList<Geofence> geofences) {
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putParcelableArrayListExtra(EXTRA_GEOFENCES, geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
