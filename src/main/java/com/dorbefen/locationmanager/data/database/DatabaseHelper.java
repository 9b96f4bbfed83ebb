/*
 * Opens an SQLite database through a single shared helper at schema version 4 and runs fixed SQL
 * statements when the database is created, upgraded or downgraded. All callers share one instance,
 * built lazily under a lock. An upgrade runs version-specific steps that fall through to a common
 * tail, and a downgrade runs its steps and then reruns creation.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for existing databases stored at a
     * lower version; lowering it calls onDowngrade.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String LOCATIONS_TABLE = StringDecryptor.destroy(StringEncoder.a(""));
    public static final String GEOFENCES_TABLE = StringDecryptor.destroy(StringEncoder.a(""));

    private static final String SQL_CREATE_TABLE = StringDecryptor.destroy(StringEncoder.a(""));
    private static final String SQL_CREATE_INDEX = StringDecryptor.destroy(StringEncoder.a(""));
    private static final String SQL_DROP_TABLE = StringDecryptor.destroy(StringEncoder.a(""));

    private static final String SQL_INSERT = StringDecryptor.destroy(StringEncoder.a(""));
    private static final String SQL_SELECT = StringDecryptor.destroy(StringEncoder.a(""));
    private static final String SQL_UPDATE = StringDecryptor.destroy(StringEncoder.a(""));
    private static final String SQL_DELETE = StringDecryptor.destroy(StringEncoder.a(""));

    private static final String SQL_ALTER_TABLE_A = StringDecryptor.destroy(StringEncoder.a(""));
    private static final String SQL_ALTER_TABLE_B = StringDecryptor.destroy(StringEncoder.a(""));

    /**
     * This is volatile because getInstance reads it without a lock, so a thread must see either
     * null or a fully constructed helper.
     */
    private static volatile DatabaseHelper instance = null;

    private DatabaseHelper(Context context) {
        super(context, StringDecryptor.destroy(StringEncoder.a("")), null, DATABASE_VERSION);
    }

    /**
     * The fast path takes no lock once the instance exists. The application context is passed on,
     * so the helper does not hold an activity.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The second null check stops two threads that both passed the check in getInstance from
     * building two helpers; the later thread finds instance already set.
     */
    private static synchronized DatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
        db.execSQL(StringDecryptor.destroy(StringEncoder.a("")));

        TSLog.logger.debug(StringDecryptor.destroy(StringEncoder.a("")));
        TSLog.logger.debug(StringDecryptor.destroy(StringEncoder.a("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only targets 1 and 2 run extra statements, and the break keeps case 1 from also running
        // case 2. Any other target, for example 5 to 4, goes straight to onCreate.
        switch (newVersion) {
            case 1:// downgrade to 1
                database.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
                database.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
                break;
            case 2:// downgrade to 2
                database.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
                break;
        }

        onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecryptor.destroy(StringEncoder.a("")), StringDecryptor.destroy(StringEncoder.a("")) + oldVersion + StringDecryptor.destroy(StringEncoder.a("")) + newVersion);
        // The cases fall through, so oldVersion 1 runs the statements at 79, 83, 94 and 96, while
        // oldVersion 3 runs only 94 and 96. An unknown version returns early and skips the common
        // tail.
        switch (oldVersion) {
            case 1:
                db.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
                // falls-through
            case 2:
                // A SQLiteException here is logged with its message instead of aborting, so the
                // later upgrade steps still run.
                try {
                    db.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecryptor.destroy(StringEncoder.a("")), StringDecryptor.destroy(StringEncoder.a("")) + e.getMessage());
                }
                // falls-through
            case 3:
                break;
            default:
                // unknown versions are left untouched
                return;
        }
        // This statement is not guarded, so an exception here ends the upgrade. A failure in the
        // next statement is only logged.
        db.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
        try {
            db.execSQL(StringDecryptor.destroy(StringEncoder.a("")));
        } catch (SQLiteException e) {
            Log.i(StringDecryptor.destroy(StringEncoder.a("")), StringDecryptor.destroy(StringEncoder.a("")) + e.getMessage());
        }
    }
}
