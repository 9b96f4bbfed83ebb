/*
 * Builds the matching and notification objects over one database and a shared TestClock. It also
 * gives helpers to build regions at 52,5, fixes north of that point, and to look regions up. Java
 * runs field initializers in declaration order, so the stores exist before status, status before
 * matching, and matching before matcher. Each object receives those built before it. Every store
 * shares the one writable database, so a write through one is seen by all the others. Callers
 * close the Sdk after each test.
 */
package com.calravik.retail.android.internal.matching;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.core.IdGenerator;
import com.calravik.retail.android.internal.core.NotificationDisplayer;
import com.calravik.retail.android.internal.dao.DeviceInfo;
import com.calravik.retail.android.internal.data.TestClock;
import com.calravik.retail.android.internal.data.PlotDatabase;
import com.calravik.retail.android.internal.data.PrefsTimeStore;
import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.data.SqliteDwellStore;
import com.calravik.retail.android.internal.data.SqliteEventLogger;
import com.calravik.retail.android.internal.data.SqliteNotificationStore;
import com.calravik.retail.android.internal.data.SqliteRegionStore;
import com.calravik.retail.android.internal.data.SqliteSentNotificationStore;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.links.AppLinkOpener;
import com.calravik.retail.android.internal.links.LandingPageOpener;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.GeofenceNotificationHandler;
import com.calravik.retail.android.internal.triggers.BeaconEventHandler;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The matching and notification parts wired over real stores in a fresh database, with a settable clock. */
public final class Sdk {
    /**
     * Every region built with a major gets this beacon UUID.
     */
    public static final UUID BEACON = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests move time by adding milliseconds to clock.now; every store and handler given the clock
     * sees the change.
     */
    public final TestClock clock = new TestClock(1_700_000_000_000L);
    private final PlotDatabase database = new PlotDatabase(context);
    /**
     * The region, dwell, sent, console and event stores all use this one connection.
     */
    public final SQLiteDatabase db = database.getWritableDatabase();
    public final SqliteRegionStore regions = new SqliteRegionStore(db);
    public final SqliteDwellStore dwell = new SqliteDwellStore(db, clock);
    public final SqliteSentNotificationStore sent = new SqliteSentNotificationStore(db);
    public final SqliteNotificationStore console = new SqliteNotificationStore(db, clock);
    public final SqliteEventLogger events = new SqliteEventLogger(db);
    /**
     * The cooldown times are kept under the cooldown's own id, such as "cd-c" for region c.
     */
    public final PrefsTimeStore cooldowns = PrefsTimeStore.cooldowns(context);
    public final SharedPreferencesSettings settings = new SharedPreferencesSettings(context);
    public final BroadcastLockFactory locks = new BroadcastLockFactory(context);
    /**
     * status is built before matching and matcher because both take it.
     */
    public final GeofenceNotificationHandler status = new GeofenceNotificationHandler(console, settings, regions, sent,
            clock, new DeviceState(context), context, dwell, true);
    /**
     * The same locks factory and status handler go to both the matching handler and the matcher
     * built from it.
     */
    public final MatchingHandler matching = new MatchingHandler(new IdGenerator(), regions, dwell,
            PrefsTimeStore.session(context), sent, new LandingPageOpener(context), new AppLinkOpener(context, settings),
            new NotificationDisplayer(context, settings), clock, settings, events, new DeviceInfo(context), cooldowns,
            new NotificationFactory(), new GeotriggerFactory(), locks, context, PrefsTimeStore.lastSeen(context), status);
    public final GeofenceMatcher matcher = new GeofenceMatcher(regions, dwell, settings, matching,
            new BeaconEventHandler(matching, locks), new GeofenceMetrics(false), status, context);

    public void close() {
        // Only the database is closed; the stores built from preferences are left as they are.
        database.close();
    }

    /** How many events of the type wait to be uploaded. */
    public int pendingEvents(String type) {
        // Counts only the events still waiting to be uploaded whose type equals the given one.
        int count = 0;
        for (Event event : events.getPendingEvents()) {
            if (event.type.equals(type)) count++;
        }
        return count;
    }

    /** A region at 52,5 whose message names it and whose data is a web page. */
    public static Geofence region(String id, int radius, String trigger, boolean geotrigger, int cooldownSeconds,
                                   Option<Integer> major, Option<Integer> minor, boolean sound) {
        // The id is used for both of the first two strings. The beacon UUID is present only when a
        // major is given. A cooldown named "cd-" plus the id exists only when cooldownSeconds is
        // above zero. The first argument of 0 is left for the store to number.
        return new Geofence(0, id, id, "name " + id, new Coordinate(52.0, 5.0), radius,
                major.isAbsent() ? NoneOption.<UUID>getInstance() : new Present<>(BEACON), major, minor,
                "Hello from {geofencelabel}", "https://example.com/" + id, trigger, geotrigger, 0,
                cooldownSeconds > 0 ? Collections.singletonList(new Cooldown("cd-" + id, cooldownSeconds))
                        : Collections.<Cooldown>emptyList(), Arrays.asList("tag-" + id), sound, false, false, true,
                false, false, false, false);
    }

    public static Geofence geofence(String id, int radius) {
        // A plain enter region with no beacon, no cooldown and no sound.
        return region(id, radius, "enter", false, 0, NoneOption.<Integer>getInstance(), NoneOption.<Integer>getInstance(), false);
    }

    /** A fix the given meters north of 52,5. */
    public static GeoLocation north(double meters, float accuracy) {
        // One degree of latitude is taken as 111195 m, so 1110 m north adds about 0.00998 degrees;
        // the longitude stays at 5.
        return new GeoLocation(52.0 + meters / 111195.0, 5.0, accuracy);
    }

    public void store(Geofence... stored) {
        // Every region goes into the same cell.
        regions.store(new GeohashCell("u1hg", "h"), Arrays.asList(stored));
    }

    /** The stored region, numbered by the store. */
    public Geofence stored(String id) {
        // Regions come from the centre with a limit of 100, and dwelling regions are added. The
        // store's copy is returned so that the internalId it assigned is available. A missing id
        // fails with an AssertionError that names it.
        List<Geofence> all = new ArrayList<>(regions.findNearest(north(0, 1), 100, true, Collections.<String>emptySet(), null));
        all.addAll(regions.findDwelling(north(0, 1), Collections.<String>emptySet(), null));
        for (Geofence region : all) {
            if (region.id.equals(id)) return region;
        }
        throw new AssertionError(id);
    }
}
