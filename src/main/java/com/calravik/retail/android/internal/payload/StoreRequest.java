/*
 * Combines an event upload with the location and notification query of a data update into one
 * immutable body. The geohashes collection tells the server which cells, and which content hashes,
 * the device already holds. NotificationRequest carries the update's flags, and DEFAULT_TYPES
 * offers a ready-made triggerTypes list. Collections are kept as passed in, not copied.
 */
package com.calravik.retail.android.internal.payload;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Body of /storeEventsAndLoadNotifications: the events, the device's location, the region types
 * to load and the geohash cells the device already holds.
 */
public final class StoreRequest {
    /**
     * singletonList is unmodifiable, so code sharing this default can't change it for others;
     * asking for more types needs a new list.
     */
    public static final List<String> DEFAULT_TYPES = Collections.singletonList("geofence");

    public final String appId;
    public final List<EventPayload> events;
    public final Coordinate coordinate;
    public final float accuracy;
    public final Option<Long> locationTimestamp;
    public final Option<String> speed;
    public final Option<Boolean> appEnabled;
    public final Map<String, String> customAttributes;
    public final List<String> triggerTypes;
    public final NotificationRequest notifications;
    /**
     * Typed as Collection so a Set can be passed; GeohashCell's equals and hashCode then keep
     * duplicate cells out of such a set.
     */
    public final Collection<GeohashCell> geohashes;

    public StoreRequest(String appId, List<EventPayload> events, Coordinate coordinate, float accuracy,
                        Option<Long> locationTimestamp, Option<String> speed, Option<Boolean> appEnabled,
                        Map<String, String> customAttributes, List<String> triggerTypes,
                        NotificationRequest notifications, Collection<GeohashCell> geohashes) {
        this.appId = appId;
        this.events = events;
        this.coordinate = coordinate;
        this.accuracy = accuracy;
        this.locationTimestamp = locationTimestamp;
        this.speed = speed;
        this.appEnabled = appEnabled;
        this.customAttributes = customAttributes;
        this.triggerTypes = triggerTypes;
        this.notifications = notifications;
        this.geohashes = geohashes;
    }
}
