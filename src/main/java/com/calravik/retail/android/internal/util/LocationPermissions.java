/*
 * Checks and requests location permission through the platform APIs. hasLocationPermission looks
 * only at fine location, while requestLocationPermission asks for both fine and coarse location.
 * Below API 23 (M), requestLocationPermission does nothing.
 */
package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class LocationPermissions implements LocationPermission {
    private final Context context;

    public LocationPermissions(Context context) {
        this.context = context;
    }

    @Override
    public final boolean hasLocationPermission() {
        // checkCallingOrSelfPermission also counts a permission held by the process calling in
        // through IPC, not only by this app.
        int permissionState = this.context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
        );

        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void requestLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // requestPermissions exists only from API 23, which is why it is reached only after
            // the version check.
            PermissionRequest permissionRequester = new PermissionRequester();
            permissionRequester.requestPermission(activity);
        }
    }

    private interface PermissionRequest {
        public void requestPermission(Activity activity);
    }

    private static final class PermissionRequester implements PermissionRequest {
        @Override
        public final void requestPermission(Activity activity) {
            // Request code 10 comes back in the activity's onRequestPermissionsResult; nothing
            // here handles the answer.
            activity.requestPermissions(
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                },
                10
            );
        }
    }
}
