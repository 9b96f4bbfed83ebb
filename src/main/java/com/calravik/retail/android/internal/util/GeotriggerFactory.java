/*
 * Turns a Geofence into the public Geotrigger, filling its data through NotificationFactory.fill.
 * A geotrigger counts as listed when its match id is null.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Geofence;

/** Builds the public geotrigger of a matched geofence; its data has the placeholders filled. */
public final class GeotriggerFactory implements GeotriggerFilter {
    /** capture is the match id, null for a geotrigger only listed; the id is the region's. */
    @Override
    public Geotrigger createGeotrigger(Geofence geofence, String capture) {
        // geofence.id fills both the first and the fourth arguments; fill returns null for null
        // data.
        return new Geotrigger(geofence.id, capture, geofence.internalId, geofence.id, geofence.name,
                NotificationFactory.fill(geofence.data, geofence), geofence.trigger, geofence.getRegionType());
    }

    /** True for a geotrigger that was only listed, never matched. */
    @Override
    public boolean matchesGeotrigger(Geotrigger geotrigger) {
        // Example: a geotrigger created with capture null gives true.
        return geotrigger.getMatchId() == null;
    }
}
