/*
 * Pins LocationFilter's rules using a TestClock at NOW and a max age of 15. findBestLocation with
 * a maximum accuracy picks the most accurate fresh fix within that limit. The overload that takes
 * a last known location uses that location both as the accuracy bar and as the fallback.
 */
package com.calravik.retail.android.internal.location;

import static org.junit.Assert.*;

import android.location.Location;

import com.calravik.retail.android.internal.data.TestClock;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Test;

import java.util.Arrays;

public class LocationFilterTest {
    private static final long NOW = 1_700_000_000_000L;
    /**
     * A max age of 15 is, as the boundary test shows, 15000 ms on either side of NOW.
     */
    private final LocationFilter filter = new LocationFilter(new TestClock(NOW), 15);

    private static Location fix(double lat, float accuracy, long ageMs) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setAccuracy(accuracy);
        // A negative age places the fix in the future.
        l.setTime(NOW - ageMs);
        return l;
    }

    private Option<GeoLocation> best(float maxAccuracy, Location... fixes) {
        return filter.findBestLocation(Arrays.asList(fixes), maxAccuracy);
    }

    @Test
    public void dropsFixesOlderOrFurtherAheadThanMaxAgeKeepsTheBoundary() {
        // Fixes 15001 ms old and 15001 ms ahead are both dropped, while one exactly 15000 ms old
        // is kept, even at 50 m accuracy.
        assertEquals(new GeoLocation(3, 0, 50), best(100, fix(1, 1, 15001), fix(2, 1, -15001), fix(3, 50, 15000)).get());
    }

    @Test
    public void picksMostAccurateWithinMaxAccuracyFirstOnTies() {
        assertEquals(new GeoLocation(2, 0, 50), best(50, fix(1, 60, 0), fix(2, 50, 0)).get());
        // Null entries are skipped, and of the two 20 m fixes the first in the list wins.
        assertEquals(new GeoLocation(2, 0, 20), best(50, fix(1, 50, 0), null, fix(2, 20, 0), fix(3, 20, 0)).get());
        // A fix worse than the limit, or no fixes at all, gives none.
        assertTrue(best(10, fix(1, 20, 0)).isAbsent());
        assertTrue(best(10).isAbsent());
    }

    @Test
    public void lastKnownLocationBoundsAccuracyAndIsTheFallback() {
        Option<GeoLocation> none = NoneOption.getInstance();
        // With no last location there is no accuracy bar, so a 5000 m fix is accepted.
        assertEquals(5000f, filter.findBestLocation(Arrays.asList(fix(1, 5000, 0)), none).get().accuracy, 0);
        Option<GeoLocation> last = new Present<>(new GeoLocation(9, 9, 80));
        // The last location's 80 m is the bar: the 120 m fix is rejected and the 60 m one chosen.
        assertEquals(60f, filter.findBestLocation(Arrays.asList(fix(1, 120, 0), fix(2, 60, 0)), last).get().accuracy, 0);
        // When no fix beats it, the same last location object is returned.
        assertSame(last.get(), filter.findBestLocation(Arrays.asList(fix(1, 120, 0)), last).get());
    }
}
