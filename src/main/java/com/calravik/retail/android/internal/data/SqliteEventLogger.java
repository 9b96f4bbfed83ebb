/*
 * Keeps analytics events in the events table until an upload succeeds: logEvent appends a row,
 * getPendingEvents reads every row back as Event objects, and removeEvents deletes the rows that
 * match events the server accepted. Rows are matched on every column rather than an id, so extras
 * go through the same sorted-key JSON on insert and on delete, which makes equal maps produce
 * equal text.
 */
package com.calravik.retail.android.internal.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.util.Options;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** EventLogger in the events table; extras are kept as JSON with sorted keys so equal events match. */
public final class SqliteEventLogger implements EventLogger {
    private final SQLiteDatabase db;

    public SqliteEventLogger(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The TreeMap orders the keys, so {b=1, a=2} and {a=2, b=1} both become {"a":"2","b":"1"},
     * which lets removeEvents compare extras as plain text.
     */
    private static String json(Map<String, String> extras) {
        return new JSONObject(new TreeMap<>(extras)).toString();
    }

    @Override
    public void logEvent(String type, Date time, Map<String, String> fields) {
        // The value column is always written as NULL here, and the time is stored as epoch
        // milliseconds.
        db.execSQL("INSERT INTO events (type, value, time, extras) VALUES (?, NULL, ?, ?)",
                new Object[]{type, time.getTime(), json(fields)});
    }

    @Override
    public Set<Event> getPendingEvents() {
        Set<Event> events = new HashSet<>();
        // Rows are read in row order, but the returned HashSet does not keep that order.
        try (Cursor c = db.rawQuery("SELECT type, value, time, extras FROM events ORDER BY row", null)) {
            while (c.moveToNext()) {
                // Extras that are not valid JSON raise JSONException, which ends the whole read as
                // IllegalStateException, so no partial set is returned.
                JSONObject json = new JSONObject(c.getString(3));
                Map<String, String> extras = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.put(key, json.getString(key));
                }
                events.add(new Event(c.getString(0), Options.of(c.getString(1)), new Date(c.getLong(2)), extras));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return events;
    }

    @Override
    public void removeEvents(Collection<Event> events) {
        for (Event event : events) {
            // The comparison uses IS rather than = so that an absent value, bound as null, matches
            // a NULL column, since NULL = NULL is never true in SQL. An event with no matching row
            // deletes nothing, and identical rows are all deleted together.
            db.execSQL("DELETE FROM events WHERE type = ? AND value IS ? AND time = ? AND extras = ?",
                    new Object[]{event.type, event.value.isAbsent() ? null : event.value.get(),
                            event.timestamp.getTime(), json(event.extras)});
        }
    }
}
