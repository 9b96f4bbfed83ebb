/*
 * Records notifications and geotriggers when sent, and the time each was later opened or handled,
 * in one sent table where the geotrigger flag tells the two kinds apart. insert writes both kinds
 * with opened reset to NULL, and recordViewed and recordHandled fill opened only for rows of their
 * own kind. Reads go through query, which returns rows with the latest sent time first, so the
 * Option lookups return the most recent match.
 */
package com.calravik.retail.android.internal.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;

/** SentNotificationStore in the sent table; a geotrigger's handled time is kept as its opened time. */
public final class SqliteSentNotificationStore implements SentNotificationStore {
    /**
     * COLUMNS ends with WHERE, so every query must pass a condition; the column order matches the
     * indexes that query reads.
     */
    private static final String COLUMNS = "SELECT id, match_id, geofence_id, message, data, trigger, region_type,"
            + " sent, opened FROM sent WHERE ";
    private final SQLiteDatabase db;

    public SqliteSentNotificationStore(SQLiteDatabase db) {
        this.db = db;
    }

    private void insert(boolean geotrigger, String id, String matchId, String geofenceId, String message,
                        String data, String trigger, String regionType, long sentTime) {
        // opened is always written as NULL, so recording a send again for an existing row clears
        // any opened time it had.
        db.execSQL("INSERT OR REPLACE INTO sent (match_id, geotrigger, id, geofence_id, message, data, trigger,"
                        + " region_type, sent, opened) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)",
                new Object[]{matchId, geotrigger ? 1 : 0, id, geofenceId, message, data, trigger, regionType, sentTime});
    }

    @Override
    public void recordSent(FilterableNotification n, long sentTime) {
        insert(false, n.getId(), n.getMatchId(), n.getGeofenceId(), n.getMessage(), n.getData(), n.getTrigger(),
                n.getRegionType(), sentTime);
    }

    @Override
    public void recordSent(Geotrigger g, long sentTime) {
        // A geotrigger's name is stored in the message column.
        insert(true, g.getId(), g.getMatchId(), g.getGeofenceId(), g.getName(), g.getData(), g.getTrigger(),
                g.getRegionType(), sentTime);
    }

    @Override
    public void recordViewed(String matchId, long time) {
        // The geotrigger = 0 guard means a matchId shared with a geotrigger row updates only the
        // notification; a matchId with no row changes nothing.
        db.execSQL("UPDATE sent SET opened = ? WHERE match_id = ? AND geotrigger = 0", new Object[]{time, matchId});
    }

    @Override
    public void recordHandled(String matchId, long time) {
        db.execSQL("UPDATE sent SET opened = ? WHERE match_id = ? AND geotrigger = 1", new Object[]{time, matchId});
    }

    private ArrayList<SentNotification> query(String where, String... args) {
        ArrayList<SentNotification> sent = new ArrayList<>();
        try (Cursor c = db.rawQuery(COLUMNS + where + " ORDER BY sent DESC", args)) {
            while (c.moveToNext()) {
                sent.add(new SentNotification(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getLong(7),
                        c.isNull(8) ? null : c.getLong(8)));
            }
        }
        return sent;
    }

    private static Option<SentNotification> first(ArrayList<SentNotification> sent) {
        return sent.isEmpty() ? NoneOption.<SentNotification>getInstance() : new Present<>(sent.get(0));
    }

    @Override
    public Option<SentNotification> getSent(String matchId) {
        // When several rows share the matchId, the one sent latest is returned.
        return first(query("match_id = ?", matchId));
    }

    @Override
    public Option<SentNotification> find(String geofenceId, String notificationId) {
        return first(query("geofence_id = ? AND id = ?", geofenceId, notificationId));
    }

    @Override
    public ArrayList<SentNotification> getSentNotifications() {
        // Only notifications are returned, newest first; getSentGeotriggers is the geotrigger
        // counterpart.
        return query("geotrigger = 0");
    }

    @Override
    public ArrayList<SentNotification> getSentGeotriggers() {
        return query("geotrigger = 1");
    }

    @Override
    public void clearSentNotifications() {
        // Geotrigger rows are kept; clearSentGeotriggers removes those separately.
        db.execSQL("DELETE FROM sent WHERE geotrigger = 0");
    }

    @Override
    public void clearSentGeotriggers() {
        db.execSQL("DELETE FROM sent WHERE geotrigger = 1");
    }
}
