/*
 * Declares the server calls for events. storeEvents uploads a set of events with optional user,
 * app-enabled and algorithm values and custom attributes, and reports through a StoreCallback.
 * storeEventsAndLoadNotifications sends the same kind of upload together with the device's
 * location, sync options, push token and geohash cells, and reports through a
 * NotificationCallback.
 */
package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.http.NotificationCallback;
import com.calravik.retail.android.internal.http.StoreCallback;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.MatchTrigger;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The server's side of events: uploading them, and uploading them while loading the notifications
 * near a location.
 */
public interface EventStore {
    /**
     * userId, appEnabled and algorithmId may be absent; customAttributes are sent as a plain
     * string map.
     */
    public void storeEvents(Set<Event> events, Option<String> userId, Option<Boolean> appEnabled,
                            Map<String, String> customAttributes, StoreCallback callback, Option<String> algorithmId);

    /**
     * The location is a coordinate with an accuracy, plus an optional timestamp and speed;
     * listingLimit, quickSync and the wifi and location flags are passed through as given.
     */
    public void storeEventsAndLoadNotifications(Set<Event> events, Coordinate coordinate, float accuracy,
                                                Option<Long> locationTimestamp, Option<String> speed, Option<Boolean> appEnabled,
                                                Map<String, String> customAttributes, NotificationCallback callback,
                                                Option<String> algorithmId, boolean wifiBeaconsEnabled, MatchTrigger trigger,
                                                int listingLimit, boolean quickSync, String pushToken,
                                                boolean isIgnoreWifiBeacons, boolean locationUpdatesEnabled, Collection<GeohashCell> geohashes);
}
