/*
 * Asks GoogleApiAvailability about Play services; only ConnectionResult.SUCCESS counts, so
 * services that are missing, disabled or need an update all give false.
 */
package com.calravik.retail.android.internal.geofencing;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** Tells whether Google Play services, and so its geofencing, can be used on this device. */
public final class GeofenceSupport {
    private final Context context;

    public GeofenceSupport(Context context) {
        this.context = context;
    }

    public boolean isAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
