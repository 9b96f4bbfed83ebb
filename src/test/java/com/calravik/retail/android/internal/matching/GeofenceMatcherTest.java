/*
 * Checks when a location fix triggers a geofence. A region matches within its radius plus a
 * margin, a fix with poor accuracy matches only regions wide enough, and an exit region fires once
 * the fix is beyond its exit radius. Each fix goes through the Sdk's GeofenceMatcher under a lock.
 * The ids come back from the sent store, which keeps every send made by the same Sdk.
 */
package com.calravik.retail.android.internal.matching;

import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.NoneOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceMatcherTest {
    private final Sdk sdk = new Sdk();

    @After
    public void close() {
        sdk.close();
    }

    /**
     * The clock is not moved here, so the caller decides whether two fixes count as happening at
     * the same time.
     */
    private List<String> matchAt(GeoLocation location) {
        CompletionHandler lock = sdk.locks.createLock("test");
        sdk.matcher.handleMatch(location, lock);
        lock.release();
        List<String> ids = new ArrayList<>();
        for (SentNotification sent : sdk.sent.getSentNotifications()) {
            ids.add(sent.getId());
        }
        return ids;
    }

    @Test
    public void matchesWithinRadiusPlusMarginOfATenthClampedTo50To250() {
        // Both regions sit at 52,5. Their margins are a tenth of the radius clamped to 50..250:
        // small gets 50 (10 clamped up) and large gets 100.
        sdk.store(Sdk.geofence("small", 100), Sdk.geofence("large", 1000));
        // small: 100 + 50 = 150; large: 1000 + 100 = 1100.
        assertEquals(0, matchAt(Sdk.north(1110, 10)).size());
        // A fix 1090 m north is inside large's 1100 m but outside small's 150 m.
        assertEquals("[large]", matchAt(Sdk.north(1090, 10)).toString());
        // The same fix again adds no send, because large has already been entered.
        assertEquals(1, matchAt(Sdk.north(1090, 10)).size());
        // The clock moves on one second before the next fix.
        sdk.clock.now += 1000;
        // A fix at 145 m is inside small's 150 m, so small is added ahead of the earlier large.
        assertEquals("[small, large]", matchAt(Sdk.north(145, 10)).toString());
    }

    @Test
    public void inaccurateFixMatchesNoNewRegionUnlessBelowTwiceTheRadius() {
        // small has a 100 m radius and wide has 500 m, both centred at 52,5.
        sdk.store(Sdk.geofence("small", 100), Sdk.geofence("wide", 500));
        // Accuracy 250: above 200 and not below 2 * 100, but below 2 * 500.
        assertEquals("[wide]", matchAt(Sdk.north(0, 250)).toString());
        // Up to 200 any region counts as accurate.
        sdk.clock.now += 1000;
        // The fix is at the centre, so small now matches. wide was already sent, so the list gains
        // only small.
        assertEquals("[small, wide]", matchAt(Sdk.north(0, 200)).toString());
    }

    @Test
    public void exitRegionFiresOnceOutsideTheExitRadiusThatGrowsWithPoorAccuracy() {
        // A single exit-triggered region with a 100 m radius and no beacon fields.
        sdk.store(Sdk.region("exit", 100, "exit", false, 0, NoneOption.<Integer>getInstance(),
                NoneOption.<Integer>getInstance(), false));
        // A fix at the centre sends nothing; it only marks the exit region as entered and pending.
        assertEquals(0, matchAt(Sdk.north(0, 10)).size());
        // Entered and pending: 180 m out with accuracy 300 stays within 100 + 300.
        assertEquals(0, matchAt(Sdk.north(180, 300)).size());
        // An accurate fix 180 m out is beyond 100 + 50.
        assertEquals("[exit]", matchAt(Sdk.north(180, 10)).toString());
        // A second fix at the same place sends nothing more, so the exit fires once.
        assertEquals(1, matchAt(Sdk.north(180, 10)).size());
    }
}
