/*
 * Keeps the latest location fix in preferences and derives a speed from each pair of consecutive
 * fixes. storeLocation reads the previous fix and time before overwriting them, so the speed
 * always describes the step into the newest fix. isDisabled stays true until the first fix is
 * stored, and isSpeedBased stays false until a later fix arrives.
 */
package com.calravik.retail.android.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.GeoDistance;

/** LocationStore in preferences: the last fix, its time and the speed from the fix before it. */
public final class PrefsLocationStore implements LocationStore {
    private final SharedPreferences prefs;
    private final Clock clock;

    public PrefsLocationStore(Context context, Clock clock) {
        this.prefs = context.getSharedPreferences("plot_location", Context.MODE_PRIVATE);
        this.clock = clock;
    }

    @Override
    public void storeLocation(GeoLocation location) {
        long now = clock.now().getTime();
        SharedPreferences.Editor editor = prefs.edit();
        if (!isDisabled()) {
            // Counts whole seconds since the previous fix; fixes under one second apart leave the
            // old speed in place. For example, 1000 m in 200 s stores 5 m/s.
            long seconds = (now - prefs.getLong("time", now)) / 1000;
            if (seconds > 0) {
                double meters = GeoDistance.haversineDistance(Double.longBitsToDouble(prefs.getLong("latitude", 0)),
                        Double.longBitsToDouble(prefs.getLong("longitude", 0)), location.getLatitude(), location.getLongitude());
                editor.putFloat("speed", (float) (meters / seconds));
            }
        }
        // Coordinates are kept as raw long bits because preferences have no double type, so no
        // precision is lost.
        editor.putLong("latitude", Double.doubleToLongBits(location.getLatitude()))
                .putLong("longitude", Double.doubleToLongBits(location.getLongitude()))
                .putLong("time", now)
                .apply();
    }

    @Override
    public boolean isDisabled() {
        return !prefs.contains("time");
    }

    @Override
    public boolean isSpeedBased() {
        return prefs.contains("speed");
    }

    @Override
    public double getSpeed() {
        return prefs.getFloat("speed", 0);
    }
}
