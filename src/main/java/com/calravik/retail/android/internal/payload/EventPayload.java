/*
 * Immutable record of one event for upload. The value may be absent, and the extras map is kept as
 * passed in, not copied, so later changes the caller makes to it show through.
 */
package com.calravik.retail.android.internal.payload;

import com.calravik.retail.android.internal.util.Option;

import java.util.Map;

/**
 * An event as uploaded: its type, value, age in seconds and extra fields.
 */
public final class EventPayload {
    public final String type;
    public final Option<String> value;
    public final int offsetSecs;
    public final Map<String, String> extras;

    public EventPayload(String type, Option<String> value, int offsetSecs, Map<String, String> extras) {
        this.type = type;
        this.value = value;
        this.offsetSecs = offsetSecs;
        this.extras = extras;
    }
}
