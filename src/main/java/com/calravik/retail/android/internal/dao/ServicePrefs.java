/*
 * Persists two service settings, an enabled flag and a location-services request timestamp, in a
 * named SharedPreferences file. Each getter returns an Option, so "never set" stays distinct from
 * false or 0.
 */
package com.calravik.retail.android.internal.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.services.PrefsStore;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

public final class ServicePrefs implements PrefsStore {
    private final Context context;
    private final String prefsName;

    public ServicePrefs(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    private SharedPreferences getPreferences() {
        // The file is reopened on every call with MODE_MULTI_PROCESS, so values written by another
        // process can be seen on the next read.
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    @Override
    public Option<Boolean> getServiceEnabled() {
        SharedPreferences prefs = this.getPreferences();
        // The contains check keeps a missing key from reading as false. The default passed to
        // getBoolean is never used.
        if (!prefs.contains("PLOT_SERVICE_ENABLED")) {
            return NoneOption.getInstance();
        } else {
            return new Present<>(prefs.getBoolean("PLOT_SERVICE_ENABLED", false));
        }
    }

    @Override
    public void setServiceEnabled(boolean isEnabled) {
        SharedPreferences.Editor preferences = this.getPreferences().edit();
        preferences.putBoolean("PLOT_SERVICE_ENABLED", isEnabled);
        // apply writes to disk asynchronously, and the in-memory value is updated at once for
        // later getters.
        preferences.apply();
    }

    @Override
    public Option<Long> getLocationServicesRequestDate() {
        SharedPreferences prefs = this.getPreferences();
        // As above, a date that was never stored returns none instead of 0.
        if (!prefs.contains("PLOT_DATE_LOCATION_SERVICES_REQUESTED")) {
            return NoneOption.getInstance();
        } else {
            return new Present<>(prefs.getLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", 0L));
        }
    }

    @Override
    public void setLocationServicesRequestDate(long date) {
        SharedPreferences.Editor preferences = this.getPreferences().edit();
        preferences.putLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", date);
        preferences.apply();
    }
}
