/*
 * An immutable latitude and longitude pair. Equality is by exact value, and each instance compares
 * only with objects of its own class.
 */
package com.calravik.retail.android.internal.model;

import java.util.Locale;

/** A point on the earth, in degrees. */
public class Coordinate {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a Coordinate never equals a GeoLocation at the
        // same point.
        if (o == null || getClass() != o.getClass()) return false;
        Coordinate other = (Coordinate) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the Double hash codes used below.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator on any device: 52.5200066,13.404954
        // prints "52.520007,13.404954".
        return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
    }
}
