/*
 * Tests the SQLite and preference stores over a real PlotDatabase: persistence across a closed and
 * reopened helper, region lookups by distance, naming and locking, dwell timing against a
 * controllable clock, and the session window for viewed notifications. Each test opens a writable
 * database in open() and close() closes the helper. The TestClock starts at 1,000,000 ms and tests
 * move time by changing clock.now.
 */
package com.calravik.retail.android.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.notifications.Callbacks;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Present;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestClock clock = new TestClock(1_000_000L);
    private PlotDatabase helper;
    private SQLiteDatabase db;

    @Before
    public void open() {
        helper = new PlotDatabase(context);
        db = helper.getWritableDatabase();
    }

    @After
    public void close() {
        helper.close();
    }

    /**
     * Builds a geofence at the given latitude, all at longitude 5.0, with one cooldown of 60 under
     * "key-" + id and tags a and b; beacon regions also get a UUID and major 3, the others none.
     */
    private static Geofence region(String id, double latitude, int radius, boolean beacon, int enterDelay) {
        return new Geofence(0, id, "n-" + id, "name " + id, new Coordinate(latitude, 5.0), radius,
                beacon ? new Present<>(UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e")) : NoneOption.<UUID>getInstance(),
                beacon ? new Present<>(3) : NoneOption.<Integer>getInstance(), NoneOption.<Integer>getInstance(),
                "message " + id, "https://example.com/" + id, "enter", false, enterDelay,
                Collections.singletonList(new Cooldown("key-" + id, 60)), Arrays.asList("a", "b"),
                true, false, false, true, false, false, false, false);
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Keeps the order of the lookup, so assertions check nearest-first ordering.
     */
    private static List<String> ids(List<Geofence> regions) {
        List<String> ids = new ArrayList<>();
        for (Geofence region : regions) {
            ids.add(region.id);
        }
        return ids;
    }

    @Test
    public void storesBuiltAnewSeeWhatTheLastOnesWrote() {
        // Writes through every store with one set of instances; the helper is then closed, so the
        // reads below go through new instances on a reopened database.
        new SqliteRegionStore(db).store(new GeohashCell("u173", "h1"), Arrays.asList(region("g", 52.0, 100, false, 0),
                region("b", 52.0, 50, true, 0)));
        SqliteDwellStore dwell = new SqliteDwellStore(db, clock);
        // Recording a notification for g marks it entered, as getEnteredIds shows after the
        // reopen.
        dwell.recordNotification("g", false);
        dwell.updatePending(set("p"), false);
        dwell.updateDwelling(set("d"), true);
        new SqliteSentNotificationStore(db).recordSent(
                new FilterableNotification("n-g", "m1", 1, "g", "hello", "data", "enter", "geofence"), 500L);
        new SqliteSentNotificationStore(db).recordViewed("m1", 700L);
        new SqliteEventLogger(db).logEvent("heartbeat", new Date(900L), Collections.singletonMap("location_optin", "yes"));
        new SqliteNotificationStore(db, clock).add(new NotificationData(region("g", 52.0, 100, false, 0), 12.0, "status"));
        PrefsTimeStore.cooldowns(context).recordCooldown("key-g", 400L);
        PrefsTimeStore.session(context).markViewed("n-g", new Date(clock.now));
        PrefsTimeStore.lastSeen(context).record(Arrays.asList("t"), 300L);
        new PrefsLocationStore(context, clock).storeLocation(new GeoLocation(52.0, 5.0, 10));
        helper.close();

        db = (helper = new PlotDatabase(context)).getWritableDatabase();
        SqliteRegionStore regions = new SqliteRegionStore(db);
        assertEquals(Collections.singletonList(new GeohashCell("u173", "h1")), regions.getCells());
        // At g's own center findNearestIn yields g first, while the three-argument findNearest
        // yields the beacon b with its major 3.
        Geofence g = regions.findNearestIn(new GeoLocation(52.0, 5.0, 10), set(), Callbacks.getNoOpCallback()).get(0);
        assertEquals("g", g.id);
        assertEquals("https://example.com/g", g.data);
        assertEquals(Collections.singletonList(new Cooldown("key-g", 60)), g.cooldowns);
        assertEquals(Arrays.asList("a", "b"), g.tags);
        assertEquals(3, (int) regions.findNearest(new GeoLocation(52.0, 5.0, 10), set(), Callbacks.getNoOpCallback())
                .get(0).major.get());
        dwell = new SqliteDwellStore(db, clock);
        assertEquals(set("g"), dwell.getEnteredIds(false));
        assertEquals(set("p"), dwell.getPendingIds(false));
        assertEquals(set("d"), dwell.getDwellingIds(true));
        assertTrue(dwell.isActive());
        SqliteSentNotificationStore sent = new SqliteSentNotificationStore(db);
        assertEquals(700L, (long) sent.getSent("m1").get().getDateOpened());
        assertEquals(500L, sent.find("g", "n-g").get().getDateSent());
        assertEquals(1, sent.getSentNotifications().size());
        // The one sent entry came from a geofence, so the geotrigger list stays empty.
        assertTrue(sent.getSentGeotriggers().isEmpty());
        Set<Event> events = new SqliteEventLogger(db).getPendingEvents();
        assertEquals(Collections.singleton(new Event("heartbeat", NoneOption.<String>getInstance(), new Date(900L),
                Collections.singletonMap("location_optin", "yes"))), events);
        // Removing exactly the returned events leaves none pending.
        new SqliteEventLogger(db).removeEvents(events);
        assertTrue(new SqliteEventLogger(db).getPendingEvents().isEmpty());
        assertEquals("status", new SqliteNotificationStore(db, clock).loadEntries().get().get(0).notificationStatus);
        assertEquals(400L, (long) PrefsTimeStore.cooldowns(context).getLastSent("key-g").get());
        // Viewed at clock.now and asked 1000 ms later, well inside the session window.
        assertTrue(PrefsTimeStore.session(context).isRecentlyViewed("n-g", new Date(clock.now + 1000)));
        assertFalse(new PrefsLocationStore(context, clock).isDisabled());
    }

    @Test
    public void lookupsKeepRegionsInRangeOrNamedNearestFirstAndSkipLocked() {
        SqliteRegionStore regions = new SqliteRegionStore(db);
        // 0.001 degree of latitude is about 111 m.
        regions.store(new GeohashCell("u17", "h"), Arrays.asList(region("far", 52.01, 100, false, 0),
                region("near", 52.002, 100, false, 0), region("inside", 52.0, 100, false, 0),
                region("beacon", 52.0, 50, true, 0)));
        // Accuracy 20 for the range checks below.
        GeoLocation here = new GeoLocation(52.0, 5.0, 20);
        // far: ~1113 m to the center, 1013 m to the edge; near: ~122 m to the edge.
        assertEquals(Arrays.asList("inside", "near"), ids(regions.findNearestIn(here, set(), Callbacks.getNoOpCallback())));
        // Naming far brings it back although it is out of range, and it still comes last by
        // distance.
        assertEquals(Arrays.asList("inside", "near", "far"),
                ids(regions.findNearestIn(here, set("far"), Callbacks.getNoOpCallback())));
        // A poor fix widens the range to its accuracy.
        assertEquals(3, regions.findNearestIn(new GeoLocation(52.0, 5.0, 1500), set(), Callbacks.getNoOpCallback()).size());
        // Limit 1 keeps only inside; a named id is added beyond the limit.
        assertEquals(Arrays.asList("inside"), ids(regions.findNearest(here, 1, false, set(), Callbacks.getNoOpCallback())));
        assertEquals(Arrays.asList("inside", "far"), ids(regions.findNearest(here, 1, false, set("far"), Callbacks.getNoOpCallback())));
        // The three-argument findNearest returns only the beacon region.
        assertEquals(Arrays.asList("beacon"), ids(regions.findNearest(here, set(), Callbacks.getNoOpCallback())));
        // At 52.0, 5.0 the nearest center is the one inside and beacon share.
        assertEquals(new Coordinate(52.0, 5.0), regions.getNearest(new GeoLocation(52.0, 5.0, 1)).get());

        Geofence inside = regions.findNearestIn(here, set(), Callbacks.getNoOpCallback()).get(0);
        // Locking inside drops it from findNearestIn, while findNearby with true and findByIds
        // still return it.
        regions.setLocked(Collections.singleton(inside.internalId), true);
        assertEquals(Arrays.asList("near"), ids(regions.findNearestIn(here, set(), Callbacks.getNoOpCallback())));
        assertEquals(Arrays.asList("inside", "near"), ids(regions.findNearby(here, 2, true, set(), Callbacks.getNoOpCallback())));
        assertEquals(Arrays.asList("inside"), ids(regions.findByIds(Collections.singleton(inside.internalId))));
        regions.setLocked(Collections.singleton(inside.internalId), false);
        // Unlocking brings back inside alongside near.
        assertEquals(2, regions.findNearestIn(here, set(), Callbacks.getNoOpCallback()).size());
    }

    @Test
    public void enterDelayExpiresAndLeftRegionsMoveToExited() {
        SqliteDwellStore dwell = new SqliteDwellStore(db, clock);
        // Enter delay 120 puts the scheduled time at clock.now + 120,000 ms, so the delay is
        // counted in seconds.
        dwell.addEntered(new HashSet<>(Arrays.asList(region("slow", 52.0, 100, false, 120))));
        assertEquals(set("slow"), dwell.getActiveIds(false));
        assertTrue(dwell.getExpiredIds(false).isEmpty());
        assertEquals(new Date(clock.now + 120_000), dwell.getScheduled(false).iterator().next().scheduledAt);
        // Advancing exactly 120,000 ms makes it expired, so the scheduled moment itself counts as
        // expired.
        clock.now += 120_000;
        assertEquals(set("slow"), dwell.getExpiredIds(false));
        dwell.removeActiveIds(set("slow"));
        assertTrue(dwell.getActiveIds(false).isEmpty());

        Geofence stay = region("stay", 52.0, 100, false, 0);
        // Both stay and gone were notified; with stay and new as the current regions, only stay is
        // suppressed, and gone, absent from the current set, moves to exited.
        dwell.recordNotification("stay", false);
        dwell.recordNotification("gone", false);
        assertEquals(Collections.singleton(stay), dwell.findSuppressed(new HashSet<>(Arrays.asList(stay,
                region("new", 52.0, 100, false, 0))), false));
        assertEquals(set("stay"), dwell.getEnteredIds(false));
        assertEquals(set("gone"), dwell.getExitedIds(false));
        // getIds(false) covers both entered and exited ids; the true set is kept apart and stays
        // empty.
        assertEquals(set("stay", "gone"), dwell.getIds(false));
        assertTrue(dwell.getIds(true).isEmpty());
    }

    @Test
    public void aViewCountsAsRecentWithinTheSession() {
        PrefsTimeStore session = PrefsTimeStore.session(context);
        // Viewed at 0, the view is recent up to SESSION_MILLIS - 1 but not at SESSION_MILLIS, so
        // the window's end is exclusive.
        session.markViewed("n", new Date(0));
        assertTrue(session.isRecentlyViewed("n", new Date(PrefsTimeStore.SESSION_MILLIS - 1)));
        assertFalse(session.isRecentlyViewed("n", new Date(PrefsTimeStore.SESSION_MILLIS)));
        // An id never viewed is not recent even at the moment of another id's view.
        assertFalse(session.isRecentlyViewed("other", new Date(0)));
    }
}
