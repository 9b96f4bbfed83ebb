/*
 * Checks that beacon matching picks regions by the beacon's major, and by its minor only where a
 * region names one. Each single beacon event goes through BeaconMatcher, and the check reads back
 * the ids of the notifications the sent store has recorded. All of this runs over the shared
 * stores of a fresh Sdk.
 */
package com.calravik.retail.android.internal.matching;

import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.triggers.BeaconEventHandler;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconMatcherTest {
    private final Sdk sdk = new Sdk();
    /**
     * The matcher shares the Sdk's region, dwell and matching objects, so whatever it sends lands
     * in the same sent store that found reads back.
     */
    private final BeaconMatcher matcher = new BeaconMatcher(sdk.regions, sdk.dwell, sdk.matching, sdk.context,
            new BeaconEventHandler(sdk.matching, sdk.locks), new GeofenceMetrics(false), sdk.status);

    @After
    public void close() {
        sdk.close();
    }

    /**
     * This lets a region name a beacon major or minor, as Sdk.region expects; NoneOption stands
     * for "any".
     */
    private static Option<Integer> some(int value) {
        return new Present<>(value);
    }

    private List<String> found(int major, int minor) {
        // The lock is taken before the match and released only after it, so all work done under
        // the lock happens inside this call.
        CompletionHandler lock = sdk.locks.createLock("test");
        // The fix at the regions' centre with 10 m accuracy goes with the one beacon event; the
        // second list of events is left empty.
        matcher.onMatched(Collections.singletonList(new BeaconEvent(Sdk.BEACON, major, minor)),
                Collections.<BeaconEvent>emptyList(), lock, Sdk.north(0, 10));
        lock.release();
        // The clock moves on one second after each match, so each later call runs at a later time
        // than the sends before it.
        sdk.clock.now += 1000;
        List<String> ids = new ArrayList<>();
        // The list holds every notification sent since the Sdk was built, not only those from this
        // call.
        for (SentNotification sent : sdk.sent.getSentNotifications()) {
            ids.add(sent.getId());
        }
        return ids;
    }

    @Test
    public void majorMatchesAnyMinorUnlessTheRegionNamesOne() {
        // All three regions have a 10 m radius and an enter trigger. "any" wants major 5 with any
        // minor, "two" wants major 5 and minor 2, and "other" wants major 6.
        sdk.store(Sdk.region("any", 10, "enter", false, 0, some(5), NoneOption.<Integer>getInstance(), false),
                Sdk.region("two", 10, "enter", false, 0, some(5), some(2), false),
                Sdk.region("other", 10, "enter", false, 0, some(6), NoneOption.<Integer>getInstance(), false));
        // Event 5/9 matches only "any": "two" needs minor 2 and "other" needs major 6. Because
        // found returns every send so far, the next check's [two, any] means that 5/2 added only
        // "two".
        assertEquals("[any]", found(5, 9).toString());
        // Entered regions are not offered again.
        assertEquals("[two, any]", found(5, 2).toString());
        // Major 7 matches no region, so the count stays at the two earlier sends.
        assertEquals(2, found(7, 2).size());
    }
}
