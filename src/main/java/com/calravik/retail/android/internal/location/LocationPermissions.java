/*
 * A single check that location code can make before relying on device locations.
 */
package com.calravik.retail.android.internal.location;

/**
 * Answers whether the device can currently deliver locations to the SDK.
 */
public interface LocationPermissions {
    boolean isLocationEnabled();
}
