/*
 * Contract for building a Geotrigger from a geofence and a capture string, and for testing whether
 * a Geotrigger matches.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Geofence;

public interface GeotriggerFilter {
    Geotrigger createGeotrigger(Geofence geofence, String capture);

    boolean matchesGeotrigger(Geotrigger geotrigger);
}
