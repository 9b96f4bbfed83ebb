/*
 * Reads and writes tracking flags in a private SharedPreferences file. One instance per
 * application context shares that file. Both getters return false while a flag is unset, and only
 * the enabled flag has a setter. toJson snapshots both flags.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

// The tracking configuration, kept in SharedPreferences.
public class TSConfig {
    public static final String PREFS = "TSConfig";
    public static final String ENABLED = "enabled";
    public static final String SCHEDULER_ENABLED = "schedulerEnabled";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // One per application.
    public static synchronized TSConfig getInstance(Context context) {
        // Going through the application context means any Activity or Service context yields the
        // same instance, and no short-lived context is held.
        Context app = context.getApplicationContext();
        // A different application context replaces the instance.
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    public boolean getSchedulerEnabled() {
        return prefs.getBoolean(SCHEDULER_ENABLED, false);
    }

    public boolean getEnabled() {
        return prefs.getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        // apply writes to disk asynchronously, but a getter called right after already sees the
        // new value.
        prefs.edit().putBoolean(ENABLED, enabled).apply();
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put(ENABLED, getEnabled()).put(SCHEDULER_ENABLED, getSchedulerEnabled());
        } catch (JSONException e) {
            // Wraps the checked exception that put declares, though these constant keys and
            // boolean values give it no cause.
            throw new IllegalStateException(e);
        }
    }
}
