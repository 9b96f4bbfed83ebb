/*
 * Creates and versions one SQLite file through SQLiteOpenHelper. Each TABLES entry is a table name
 * followed by its column list. onCreate turns each entry into a CREATE TABLE statement, and
 * onUpgrade takes the text before the first space as the table name to drop. Any version change
 * therefore wipes and recreates every table. The package-level helpers strings and flag serve the
 * stores that query this database with string-bound arguments.
 */
package com.calravik.retail.android.internal.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the SDK's SQLite database (the one UpdateListener.getDatabase() hands out) and the schema of
 * the stores kept in it.
 */
public final class PlotDatabase extends SQLiteOpenHelper {
    public static final String NAME = "plot.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an existing file is opened,
     * which drops all stored rows.
     */
    private static final int VERSION = 1;
    /**
     * Each entry must start with the bare table name and a single space, because onUpgrade splits
     * on it; for example "cells (geohash ..." yields cells.
     */
    private static final String[] TABLES = {
            // Data update cells (geohash and the hash of the contents held for it) and their regions.
            "cells (geohash TEXT PRIMARY KEY, hash TEXT NOT NULL)",
            "regions (internal_id INTEGER PRIMARY KEY AUTOINCREMENT, geohash TEXT, id TEXT NOT NULL,"
                    + " notification_id TEXT, name TEXT, latitude REAL, longitude REAL, radius INTEGER,"
                    + " uuid TEXT, major INTEGER, minor INTEGER, message TEXT, data TEXT, trigger TEXT,"
                    + " geotrigger INTEGER, enter_delay INTEGER, cooldowns TEXT, tags TEXT, sound INTEGER,"
                    + " vibrate INTEGER, high_priority INTEGER, enabled INTEGER, instant INTEGER,"
                    + " expandable INTEGER, suppressed INTEGER, hidden INTEGER, locked INTEGER DEFAULT 0)",
            // Dwell state: kind is entered, exited, dwelling, pending or active.
            "dwell (kind TEXT, beacon INTEGER, id TEXT, time INTEGER, until INTEGER,"
                    + " PRIMARY KEY (kind, beacon, id))",
            "sent (match_id TEXT PRIMARY KEY, geotrigger INTEGER, id TEXT, geofence_id TEXT, message TEXT,"
                    + " data TEXT, trigger TEXT, region_type TEXT, sent INTEGER, opened INTEGER)",
            "events (row INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, value TEXT, time INTEGER, extras TEXT)",
            "console (id INTEGER PRIMARY KEY AUTOINCREMENT, geofence_id TEXT, notification_id TEXT, name TEXT,"
                    + " latitude REAL, longitude REAL, distance REAL, radius INTEGER, region_type TEXT,"
                    + " trigger_type TEXT, message TEXT, status TEXT, received INTEGER)"
    };

    public PlotDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The stores hold data that the server and the next matches rebuild, so a new schema starts empty.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        onCreate(db);
    }

    /** The first column of every row the query returns, as strings. */
    static List<String> strings(SQLiteDatabase db, String sql, String... args) {
        List<String> values = new ArrayList<>();
        // The cursor is closed even if reading throws, and a query with no rows returns an empty
        // list.
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * rawQuery binds only strings, so booleans are passed as "1" or "0" to match the INTEGER
     * columns the stores write as 1 or 0.
     */
    static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
