/*
 * Tests RegionUtils on geofences built by region(). partitionRegion puts each geofence into one of
 * three sets by its trigger and enter delay. sortRegions puts normal geofences before
 * high-priority ones.
 */
package com.calravik.retail.android.internal.util;

import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Geofence;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RegionUtilsTest {
    /**
     * Only id, trigger, enter delay and the high-priority flag vary; every other constructor
     * argument is fixed.
     */
    private static Geofence region(String id, String trigger, int enterDelay, boolean highPriority) {
        return new Geofence(1, id, "n", "name", new Coordinate(0, 0), 100, NoneOption.getInstance(),
                NoneOption.getInstance(), NoneOption.getInstance(), "m", "d", trigger, false, enterDelay,
                Collections.emptyList(), Collections.emptyList(), true, true, highPriority, true, false, false, false, false);
    }

    @Test
    public void partitionsExitFirstThenEnterDelayThenPlain() {
        Set<Geofence> plain = new LinkedHashSet<>(), delayed = new LinkedHashSet<>(), onEnter = new LinkedHashSet<>();
        Geofence exit = region("exit", "exit", 30, false), wait = region("wait", "enter", 1, false),
                now = region("now", "enter", 0, false);
        for (Geofence g : Arrays.asList(exit, wait, now)) {
            // The sets are passed as (plain, delayed, onEnter). An exit trigger lands in the
            // second set regardless of its 30 s delay, an enter with delay 1 in the third, and an
            // enter with delay 0 in the first.
            RegionUtils.partitionRegion(g, plain, delayed, onEnter);
        }
        assertEquals(Collections.singleton(exit), delayed);
        assertEquals(Collections.singleton(wait), onEnter);
        assertEquals(Collections.singleton(now), plain);
    }

    @Test
    public void sortsNormalBeforeHighPriorityKeepingSetOrder() {
        Geofence h1 = region("h1", "enter", 0, true), n1 = region("n1", "enter", 0, false),
                h2 = region("h2", "enter", 0, true), n2 = region("n2", "enter", 0, false);
        // From h1, n1, h2, n2 the result is n1, n2, h1, h2, so order within each priority follows
        // the set's iteration order.
        assertEquals(Arrays.asList(n1, n2, h1, h2), RegionUtils.sortRegions(new LinkedHashSet<>(Arrays.asList(h1, n1, h2, n2))));
    }
}
