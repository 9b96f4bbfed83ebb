/*
 * Reports whether location can be used right now. It requires, in order, granted permission, a
 * connected Play services client from the shared provider, and a fused-provider availability
 * report that says location is available. A missing step, or any exception while checking, yields
 * false, so callers get false rather than an exception.
 */
package com.calravik.retail.android.internal.geofencing;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.internal.location.LocationPermissions;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;

public final class DeviceLocationAvailabilityClient implements LocationPermissions {
    private static final String TAG = "DeviceLocationAvailabilityClient";

    private final Context context;
    private final BasicGoogleApiClient clientProvider;
    private final LocationPermission locationPermission;

    public DeviceLocationAvailabilityClient(Context context, BasicGoogleApiClient clientProvider, LocationPermission locationPermission) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(clientProvider);
        Preconditions.checkNotNull(locationPermission);
        this.context = context;
        this.clientProvider = clientProvider;
        this.locationPermission = locationPermission;
    }

    @Override
    public boolean isLocationEnabled() {
        try {
            // Checked first so that no client connection is attempted without permission.
            if (!this.locationPermission.hasLocationPermission()) {
                return false;
            }

            // Can block while the shared client makes its blocking connect.
            Option<GoogleApiClient> clientOption = this.clientProvider.getConnectedClient();

            if (clientOption.isAbsent()) {
                return false;
            }

            LocationAvailability availability = LocationServices.FusedLocationApi.getLocationAvailability(clientOption.get());

            // A null availability report is treated as unavailable.
            if (availability == null) {
                return false;
            }

            return availability.isLocationAvailable();
        } catch (Exception e) {
            // The failure is logged and location is reported as unavailable.
            Logger.logError(this.context, TAG, "Failed to determine whether state is enabled", e);
            return false;
        }
    }
}
