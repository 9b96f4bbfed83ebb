/*
 * Groups the app id, the events, an optional user id and an optional enabled flag into one upload
 * body; absent options mark values that were not given.
 */
package com.calravik.retail.android.internal.payload;

import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Map;

/**
 * Body of /storeEvents.
 */
public final class EventRequest {
    public final String appId;
    public final List<EventPayload> events;
    public final Option<String> userId;
    public final Option<Boolean> appEnabled;
    /**
     * Stored as passed, so this map and the events list stay shared with the caller.
     */
    public final Map<String, String> customAttributes;

    public EventRequest(String appId, List<EventPayload> events, Option<String> userId, Option<Boolean> appEnabled,
                        Map<String, String> customAttributes) {
        this.appId = appId;
        this.events = events;
        this.userId = userId;
        this.appEnabled = appEnabled;
        this.customAttributes = customAttributes;
    }
}
