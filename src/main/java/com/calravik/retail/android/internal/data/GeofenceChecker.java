/*
 * Declares one check: whether the device is inside a geofence area.
 */
package com.calravik.retail.android.internal.data;

/** Tells whether the device is inside a geofence area. */
public interface GeofenceChecker {
    boolean isActive();
}
