/*
 * Maps string keys to millisecond times in one preferences file and serves three roles with the
 * same logic: cooldown lookups, session views and last-seen tag times. The factory methods give
 * each role its own file, so a cooldown key and a notification id never collide, and clear wipes
 * only one role. Views are written through recordCooldown and read through getLastSent.
 */
package com.calravik.retail.android.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.geo.LastSeenTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;
import java.util.List;

/**
 * Times by key in one preferences file: cooldown keys, viewed notification ids or tags, each kind
 * in its own file (see the factory methods).
 */
public final class PrefsTimeStore implements CooldownStore, SessionStore, LastSeenTracker {
    /** A view counts as recent for this long; a later click records a new view. */
    public static final long SESSION_MILLIS = 30 * 60 * 1000L;

    private final SharedPreferences prefs;

    public PrefsTimeStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PrefsTimeStore cooldowns(Context context) {
        return new PrefsTimeStore(context.getSharedPreferences("plot_cooldowns", Context.MODE_PRIVATE));
    }

    public static PrefsTimeStore session(Context context) {
        return new PrefsTimeStore(context.getSharedPreferences("plot_session", Context.MODE_PRIVATE));
    }

    public static PrefsTimeStore lastSeen(Context context) {
        return new PrefsTimeStore(context.getSharedPreferences("plot_last_seen", Context.MODE_PRIVATE));
    }

    @Override
    public Option<Long> getLastSent(String key) {
        // contains is checked first because getLong's default of 0 cannot tell an unset key from
        // one stored as 0.
        return prefs.contains(key) ? new Present<>(prefs.getLong(key, 0)) : NoneOption.<Long>getInstance();
    }

    @Override
    public void recordCooldown(String key, long sentTime) {
        prefs.edit().putLong(key, sentTime).apply();
    }

    @Override
    public boolean isRecentlyViewed(String notificationId, Date now) {
        Option<Long> viewed = getLastSent(notificationId);
        // Recent means strictly under 30 minutes: for a view at 10:00, now 10:29 is recent and now
        // 10:30 is not.
        return !viewed.isAbsent() && now.getTime() - viewed.get() < SESSION_MILLIS;
    }

    @Override
    public void markViewed(String notificationId, Date now) {
        recordCooldown(notificationId, now.getTime());
    }

    @Override
    public void record(List<String> tags, long time) {
        // All tags go through one editor and one apply; a repeated tag just gets the same time,
        // and an empty list changes nothing.
        SharedPreferences.Editor editor = prefs.edit();
        for (String tag : tags) {
            editor.putLong(tag, time);
        }
        editor.apply();
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }
}
