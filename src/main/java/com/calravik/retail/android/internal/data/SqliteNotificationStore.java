/*
 * Holds the console's notification entries in the console table. add replaces any earlier row for
 * the same geofence and notification id, addEvent and updateDistance each change one column, and
 * getEntries and loadEntries read the rows back ordered by distance. The region_type value
 * 'beacon' splits the rows into two groups: clear, flush, markStarted and markStopped each act on
 * only one of them.
 */
package com.calravik.retail.android.internal.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.List;

/** NotificationStore in the console table. */
public final class SqliteNotificationStore implements NotificationStore {
    private final SQLiteDatabase db;
    private final Clock clock;

    public SqliteNotificationStore(SQLiteDatabase db, Clock clock) {
        this.db = db;
        this.clock = clock;
    }

    @Override
    public void add(NotificationData d) {
        // IS rather than = lets a null notificationId still match an earlier row whose id is also
        // null, so add does not pile up duplicates for such entries.
        db.execSQL("DELETE FROM console WHERE geofence_id = ? AND notification_id IS ?",
                new Object[]{d.geofenceId, d.notificationId});
        db.execSQL("INSERT INTO console (geofence_id, notification_id, name, latitude, longitude, distance, radius,"
                        + " region_type, trigger_type, message, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{d.geofenceId, d.notificationId, d.name, d.latitude, d.longitude, d.distance, d.radius,
                        d.regionType, d.triggerType, d.notificationMessage, d.notificationStatus});
    }

    @Override
    public void addEvent(String geofenceId, String reason) {
        // Every row of the geofence gets the status, whatever its notification id; an unknown
        // geofenceId changes nothing.
        db.execSQL("UPDATE console SET status = ? WHERE geofence_id = ?", new Object[]{reason, geofenceId});
    }

    @Override
    public void updateDistance(long id, int distance) {
        // id is the row id that getEntries returns as its first column.
        db.execSQL("UPDATE console SET distance = ? WHERE id = ?", new Object[]{distance, id});
    }

    @Override
    public List<NotificationData> getEntries() {
        List<NotificationData> entries = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id, geofence_id, notification_id, name, latitude, longitude, distance,"
                + " radius, region_type, trigger_type, message, status FROM console ORDER BY distance", null)) {
            while (c.moveToNext()) {
                // Column 6 (distance) is read as a double, and the last constructor argument is
                // always an empty string here.
                entries.add(new NotificationData(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getDouble(4), c.getDouble(5), c.getDouble(6), c.getInt(7), c.getString(8), c.getString(9),
                        c.getString(10), c.getString(11), ""));
            }
        }
        return entries;
    }

    @Override
    public Option<List<NotificationData>> loadEntries() {
        List<NotificationData> entries = getEntries();
        // An empty table gives NoneOption rather than an empty list, so callers see no entries as
        // absent.
        return entries.isEmpty() ? NoneOption.<List<NotificationData>>getInstance() : new Present<>(entries);
    }

    @Override
    public void clear() {
        // clear keeps the beacon rows, while flush removes only those.
        db.execSQL("DELETE FROM console WHERE region_type <> 'beacon'");
    }

    @Override
    public void flush() {
        db.execSQL("DELETE FROM console WHERE region_type = 'beacon'");
    }

    @Override
    public void markStarted() {
        // received gets the current clock time in epoch milliseconds on every non-beacon row;
        // markStopped does the same for beacon rows.
        db.execSQL("UPDATE console SET received = ? WHERE region_type <> 'beacon'", new Object[]{clock.now().getTime()});
    }

    @Override
    public void markStopped() {
        db.execSQL("UPDATE console SET received = ? WHERE region_type = 'beacon'", new Object[]{clock.now().getTime()});
    }
}
