/*
 * Single accessor handing the SQLiteDatabase to code that writes it.
 */
package com.calravik.retail.android.internal.data;

import android.database.sqlite.SQLiteDatabase;

/** Gives the SDK's database to the parts that update it. */
public interface UpdateListener {
    SQLiteDatabase getDatabase();
}
