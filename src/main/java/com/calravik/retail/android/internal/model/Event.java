/*
 * A value type for an event awaiting upload. All four fields take part in equality and hashing, so
 * two events differ if any extra differs. A set of events therefore drops only exact duplicates.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** An event waiting to be uploaded: its type, optional value, time and extra fields. */
public final class Event {
    public final String type;
    public final Option<String> value;
    public final Date timestamp;
    public final Map<String, String> extras;

    public Event(String type, Option<String> value, Date timestamp, Map<String, String> extras) {
        this.type = type;
        this.value = value;
        this.timestamp = timestamp;
        // Copied before wrapping, so later changes to the caller's map do not reach the event; a
        // null map throws NullPointerException.
        this.extras = Collections.unmodifiableMap(new HashMap<>(extras));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Event)) return false;
        Event other = (Event) o;
        return type.equals(other.type) && value.equals(other.value) && timestamp.equals(other.timestamp)
                && extras.equals(other.extras);
    }

    @Override
    public int hashCode() {
        return ((type.hashCode() * 31 + value.hashCode()) * 31 + timestamp.hashCode()) * 31 + extras.hashCode();
    }

    @Override
    public String toString() {
        // An event of type "visit" at 1000 ms with one extra k=v prints as "visit@1000{k=v}".
        return type + "@" + timestamp.getTime() + extras;
    }
}
