/*
 * Checks the seconds until the next location check. Away from regions the value is the travel time
 * to the nearest geofence at the speed taken from two stored fixes, clamped to 30..600. Inside a
 * region with a running cooldown it is the time that cooldown has left. The calculator reads fixes
 * from its own PrefsLocationStore and reads regions, dwell state and cooldowns from the Sdk, all
 * on the Sdk's clock.
 */
package com.calravik.retail.android.internal.matching;

import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.internal.data.PrefsLocationStore;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Present;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationIntervalCalculatorTest {
    private final Sdk sdk = new Sdk();
    /**
     * The stored fixes carry the clock's time, and speed is derived from that time, so the order
     * of storing and clock moves below matters.
     */
    private final PrefsLocationStore fixes = new PrefsLocationStore(sdk.context, sdk.clock);
    /**
     * sdk.dwell fills two of the constructor's parameters.
     */
    private final LocationIntervalCalculator calculator = new LocationIntervalCalculator(fixes, sdk.regions, sdk.dwell,
            sdk.cooldowns, sdk.clock, sdk.dwell);

    @After
    public void close() {
        sdk.close();
    }

    /**
     * The fix lies the given meters north of the regions' centre with 20 m accuracy.
     */
    private double at(double metersNorth) {
        return calculator.getInterval(new Present<GeoLocation>(Sdk.north(metersNorth, 20)));
    }

    @Test
    public void travelTimeToTheNearestGeofenceIsClampedTo30To600Seconds() {
        sdk.store(Sdk.geofence("g", 100));
        // With no fix at all, the result is the 600 s maximum.
        assertEquals(600, calculator.getInterval(NoneOption.<GeoLocation>getInstance()), 0);
        // 10 m/s between two fixes 100 s apart.
        fixes.storeLocation(Sdk.north(20_000, 20));
        // The two fixes are 1000 m and 100 s apart, which gives 10 m/s.
        sdk.clock.now += 100_000;
        fixes.storeLocation(Sdk.north(19_000, 20));
        assertEquals(300, at(4_500), 1);
        // At 18 km and 10 m/s, the travel time is about 1800 s, well above the cap, so it is
        // clamped to 600.
        assertEquals(600, at(18_000), 0);
        // At 300 m, about 200 m is left to the 100 m edge, which takes 20 s at 10 m/s, so the
        // floor of 30 applies.
        assertEquals(30, at(300), 0);
    }

    @Test
    public void insideAGeofenceARunningCooldownSetsTheNextCheck() {
        // Region c has a 300 s cooldown, kept under the id "cd-c" by Sdk.region.
        sdk.store(Sdk.region("c", 100, "enter", false, 300, NoneOption.<Integer>getInstance(),
                NoneOption.<Integer>getInstance(), false));
        // The dwell store is told that c was notified, so the fix at the centre counts as inside
        // it.
        sdk.dwell.recordNotification("c", false);
        // The cooldown started 100 s ago.
        sdk.cooldowns.recordCooldown("cd-c", sdk.clock.now - 100_000);
        // The interval is 300 s minus the 100 s already passed, which is 200.
        assertEquals(200, at(0), 0.01);
        sdk.clock.now += 250_000;
        // After 250 s more, 350 s have passed and the 300 s cooldown is over. The value falls to
        // the 30 s floor.
        assertEquals(30, at(0), 0);
    }
}
