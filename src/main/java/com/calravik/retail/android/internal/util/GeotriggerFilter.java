package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Geofence3;

/**
 * Geotrigger counterpart of NotificationFilter: create from a geofence, then test.
 */
public interface GeotriggerFilter {
    Geotrigger createGeotrigger(Geofence3 geofence, String capture);

    boolean matchesGeotrigger(Geotrigger geotrigger);
}
