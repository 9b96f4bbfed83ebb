/*
 * Declares storage of location fixes: storeLocation feeds it, and the other methods report whether
 * any fix exists and the speed derived from the last two.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.GeoLocation;

/** The last location fixes and the speed between them. */
public interface LocationStore {
    void storeLocation(GeoLocation location);

    /** True while no fix is stored. */
    boolean isDisabled();

    /** True once two fixes at different times give a speed. */
    boolean isSpeedBased();

    /** Meters per second between the last two fixes. */
    double getSpeed();
}
