/*
 * Declares the queue of events awaiting upload: logEvent adds an event with a type, a time and
 * fields, getPendingEvents reads what is queued, and removeEvents drops events once they are
 * uploaded. Every default method routes to the three-argument logEvent, so an implementation only
 * needs to write that one.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.Event;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/** The log of events waiting to be uploaded with storeEvents. Callers use several names for logging one. */
public interface EventLogger {
    void logEvent(String type, Date time, Map<String, String> fields);

    default void logEvent(String type, Date time) {
        // Passes an empty map rather than null, so implementations always receive a map.
        logEvent(type, time, Collections.<String, String>emptyMap());
    }

    default void track(String type, Date time, Map<String, String> fields) {
        logEvent(type, time, fields);
    }

    default void log(String type, Date time, Map<String, String> fields) {
        logEvent(type, time, fields);
    }

    /** The events logged and not yet removed. */
    Set<Event> getPendingEvents();

    /** Removes events once they are uploaded. */
    void removeEvents(Collection<Event> events);
}
