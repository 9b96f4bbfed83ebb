/*
 * Keeps per-geofence dwell state in the dwell table, one row per kind, beacon flag and id. Entered
 * and exited rows track notified geofences and swap as regions come and go, while dwelling and
 * pending sets are replaced wholesale. Active rows carry an until time marking when an entered
 * region's delay ends. Every write stamps the row with the clock's time, every read returns a
 * fresh mutable set, and isActive tells whether any non-beacon geofence is in play.
 */
package com.calravik.retail.android.internal.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.DwellSchedule;
import com.calravik.retail.android.internal.model.Geofence;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** DwellStore in the dwell table; inside a geofence area while a geofence is entered, pending or active. */
public final class SqliteDwellStore implements DwellStore, GeofenceChecker {
    private final SQLiteDatabase db;
    private final Clock clock;

    public SqliteDwellStore(SQLiteDatabase db, Clock clock) {
        this.db = db;
        this.clock = clock;
    }

    private Set<String> ids(String kind, boolean beacon) {
        // Returns a new HashSet on each call, so callers such as getIds and findSuppressed may
        // change it; the primary key keeps ids unique.
        return new HashSet<>(PlotDatabase.strings(db,
                "SELECT id FROM dwell WHERE kind = ? AND beacon = ?", kind, PlotDatabase.flag(beacon)));
    }

    private void put(String kind, boolean beacon, String id, long until) {
        // INSERT OR REPLACE on the (kind, beacon, id) key means writing an existing row overwrites
        // it and resets its time to now.
        db.execSQL("INSERT OR REPLACE INTO dwell (kind, beacon, id, time, until) VALUES (?, ?, ?, ?, ?)",
                new Object[]{kind, beacon ? 1 : 0, id, clock.now().getTime(), until});
    }

    private void replace(String kind, Set<String> ids, boolean beacon) {
        // The delete and the inserts commit together, so if any insert throws the old set stays;
        // an empty set clears the kind.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM dwell WHERE kind = ? AND beacon = ?", new Object[]{kind, beacon ? 1 : 0});
            for (String id : ids) {
                put(kind, beacon, id, 0);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Set<String> getEnteredIds(boolean beacon) {
        return ids("entered", beacon);
    }

    @Override
    public Set<String> getExitedIds(boolean beacon) {
        return ids("exited", beacon);
    }

    @Override
    public Set<String> getIds(boolean beacon) {
        Set<String> ids = getEnteredIds(beacon);
        ids.addAll(getExitedIds(beacon));
        return ids;
    }

    @Override
    public Set<String> getDwellingIds(boolean beacon) {
        return ids("dwelling", beacon);
    }

    @Override
    public void updateDwelling(Set<String> ids, boolean beacon) {
        replace("dwelling", ids, beacon);
    }

    @Override
    public Set<String> getPendingIds(boolean beacon) {
        return ids("pending", beacon);
    }

    @Override
    public void updatePending(Set<String> ids, boolean beacon) {
        replace("pending", ids, beacon);
    }

    @Override
    public void recordNotification(String id, boolean beacon) {
        // Moves the id from exited to entered for the same beacon flag.
        db.execSQL("DELETE FROM dwell WHERE kind = 'exited' AND beacon = ? AND id = ?", new Object[]{beacon ? 1 : 0, id});
        put("entered", beacon, id, 0);
    }

    @Override
    public Set<Geofence> findSuppressed(Set<Geofence> regions, boolean beacon) {
        // For example, entered {A, B} with regions {A, C} returns {A}; B becomes an exited row,
        // and C is ignored because it was never entered.
        Set<String> left = getEnteredIds(beacon);
        Set<Geofence> suppressed = new HashSet<>();
        for (Geofence region : regions) {
            if (left.remove(region.getId())) {
                suppressed.add(region);
            }
        }
        for (String id : left) {
            // Each move runs as its own statements, outside a transaction.
            db.execSQL("DELETE FROM dwell WHERE kind = 'entered' AND beacon = ? AND id = ?", new Object[]{beacon ? 1 : 0, id});
            put("exited", beacon, id, 0);
        }
        return suppressed;
    }

    @Override
    public Set<Geofence> filterRecent(Set<Geofence> regions, boolean beacon) {
        return findSuppressed(regions, beacon);
    }

    @Override
    public Set<String> getActiveIds(boolean beacon) {
        return ids("active", beacon);
    }

    @Override
    public void addEntered(Set<Geofence> regions) {
        long now = clock.now().getTime();
        for (Geofence region : regions) {
            // The presence of region.beacon selects the beacon flag, and until is the enter delay
            // in seconds after now; for example, 60 gives now plus 60,000 ms.
            put("active", !region.beacon.isAbsent(), region.getId(), now + region.enterDelay * 1000L);
        }
    }

    @Override
    public void removeActiveIds(Set<String> leftIds) {
        for (String id : leftIds) {
            // Matches the id under both beacon flags, since no beacon value is given.
            db.execSQL("DELETE FROM dwell WHERE kind = 'active' AND id = ?", new Object[]{id});
        }
    }

    @Override
    public Set<String> getExpiredIds(boolean beacon) {
        // An active row counts as expired once until is at or before now, so a zero enter delay
        // expires at once.
        return new HashSet<>(PlotDatabase.strings(db,
                "SELECT id FROM dwell WHERE kind = 'active' AND beacon = ? AND until <= ?",
                PlotDatabase.flag(beacon), Long.toString(clock.now().getTime())));
    }

    @Override
    public Set<DwellSchedule> getScheduled(boolean beacon) {
        Set<DwellSchedule> scheduled = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT id, until FROM dwell WHERE kind = 'active' AND beacon = ?",
                new String[]{PlotDatabase.flag(beacon)})) {
            while (c.moveToNext()) {
                scheduled.add(new DwellSchedule(c.getString(0), new Date(c.getLong(1))));
            }
        }
        return scheduled;
    }

    @Override
    public boolean isActive() {
        // Only non-beacon rows in entered, pending or active count, and LIMIT 1 is enough because
        // one row settles the answer.
        return !PlotDatabase.strings(db, "SELECT id FROM dwell WHERE beacon = 0"
                + " AND kind IN ('entered', 'pending', 'active') LIMIT 1").isEmpty();
    }
}
