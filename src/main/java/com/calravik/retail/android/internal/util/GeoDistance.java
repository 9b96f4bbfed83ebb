/*
 * Computes great-circle distance in meters between two points using the haversine formula, on a
 * sphere with the WGS-84 equatorial radius. distanceBetween unpacks two Coordinates and delegates
 * to haversineDistance, which takes degrees.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.Coordinate;

public final class GeoDistance {
    public static double distanceBetween(Coordinate a, Coordinate b) {
        return haversineDistance(
            a.getLatitude(), a.getLongitude(),
            b.getLatitude(), b.getLongitude()
        );
    }

    public static double haversineDistance(
        double lat1,
        double lon1,
        double lat2,
        double lon2
    ) {
        final double earthRadius = 6378137; // Earth radius, in meters (WGS-84)

        // Differences are taken in degrees and then converted, and the latitudes are converted
        // separately for the cosine terms.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double sinHalfDLatSquared = Math.sin(dLat / 2) * Math.sin(dLat / 2);
        double cosLatProduct = Math.cos(lat1) * Math.cos(lat2);
        double sinHalfDLon = Math.sin(dLon / 2);

        // Example: two points on the equator one degree of longitude apart give 2 * 6378137 *
        // asin(sin(0.5°)), about 111319 m.
        return 2 * earthRadius * Math.asin(Math.sqrt(sinHalfDLatSquared + cosLatProduct * sinHalfDLon * sinHalfDLon));
    }
}
