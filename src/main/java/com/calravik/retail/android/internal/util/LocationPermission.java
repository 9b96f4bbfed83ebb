/*
 * Contract for checking location permission and requesting it through an activity.
 */
package com.calravik.retail.android.internal.util;

import android.app.Activity;

public interface LocationPermission {
    public boolean hasLocationPermission();

    public void requestLocationPermission(Activity activity);
}
