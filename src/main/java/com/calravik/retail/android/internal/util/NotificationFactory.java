/*
 * Turns a Geofence into the public FilterableNotification and decides whether it may be shown. The
 * decision rests only on the match id, so every notification built with a null capture is filtered
 * out by filter. The package-level fill is shared with GeotriggerFactory.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Geofence;

import java.util.Collections;

/**
 * Builds the public notification of a matched geofence, with the geofence's id and name filled into
 * the {placeholders} of its message and data.
 */
public final class NotificationFactory implements NotificationFilter {
    /**
     * capture is the match id, null for a notification only listed. The id is the region's, the
     * key of its dwell state (MatchingHandler records it as notified). Icon and colour are read
     * from the settings again when the notification is shown, so they are not carried here.
     */
    @Override
    public FilterableNotification createNotification(Geofence geofence, String capture, int smallIcon, int accentColor) {
        // geofence.id fills both id arguments; message and data go through fill separately, so
        // either may stay null.
        return new FilterableNotification(geofence.id, capture, geofence.internalId, geofence.id,
                fill(geofence.message, geofence), fill(geofence.data, geofence), geofence.trigger,
                geofence.getRegionType());
    }

    /** True for a notification that was only listed, never matched: it has no match id to show. */
    @Override
    public boolean isFiltered(FilterableNotification notification) {
        return notification.getMatchId() == null;
    }

    /** The notification when it may be shown, otherwise null. */
    @Override
    public FilterableNotification filter(FilterableNotification notification) {
        // Example: a notification created with capture null comes back as null; one with a match
        // id comes back as the same object.
        return isFiltered(notification) ? null : notification;
    }

    /**
     * Null text gives null without calling the filler.
     */
    static String fill(String text, Geofence geofence) {
        // Only the geofence's id and name are supplied, with an empty map for any further values.
        return text == null ? null
                : PlaceholderFiller.fillPlaceholders(text, geofence.id, geofence.name, Collections.<String, String>emptyMap());
    }
}
