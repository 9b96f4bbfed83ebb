/*
 * A Coordinate that also carries accuracy. Accuracy takes part in equality and hashing, so the
 * same point with a different accuracy is a different fix.
 */
package com.calravik.retail.android.internal.model;

import java.util.Locale;

/** A location fix: a coordinate with its accuracy in meters. */
public final class GeoLocation extends Coordinate {
    public final float accuracy;

    public GeoLocation(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    @Override
    public boolean equals(Object o) {
        // The cast cannot fail, because Coordinate.equals already required o to be of exactly this
        // class.
        return super.equals(o) && Float.compare(accuracy, ((GeoLocation) o).accuracy) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Float.floatToIntBits(accuracy);
    }

    @Override
    public String toString() {
        // A fix at 1.0, 2.0 with accuracy 12.34 prints "1.000000,2.000000 (12.3m)".
        return super.toString() + String.format(Locale.US, " (%.1fm)", accuracy);
    }
}
