/*
 * Runs DataUpdateController end to end against a StubServer serving a geofence file written to a
 * temporary folder, with real SQLite stores behind it. The tests check what lands in the region
 * store, the event log and the retry count. setUp writes the data before starting the server,
 * opens one writable database shared by every store, and queues one pending event so the update
 * has something to upload. update() starts monitoring and polls a field the callback sets, idling
 * the main looper so a result posted there arrives. tearDown stops the server and closes the
 * database after each test.
 */
package com.calravik.retail.android.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.DefaultClock;
import com.calravik.retail.android.internal.data.PlotDatabase;
import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.data.SqliteDwellStore;
import com.calravik.retail.android.internal.data.SqliteEventLogger;
import com.calravik.retail.android.internal.data.SqliteNotificationStore;
import com.calravik.retail.android.internal.data.SqliteRegionStore;
import com.calravik.retail.android.internal.data.SqliteSentNotificationStore;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.MatchTrigger;
import com.calravik.retail.android.internal.notifications.GeofenceController;
import com.calravik.retail.android.internal.notifications.GeofenceNotificationHandler;
import com.calravik.retail.android.internal.util.LocationPermissions;
import com.calravik.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** A data update through the stub server into the SDK's stores, and its failure. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateControllerTest {
    /**
     * Match location a few meters from the dam region's center, so that region falls in the
     * returned cell.
     */
    private static final GeoLocation DAM = new GeoLocation(52.3731, 4.8925, 20f);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private SharedPreferencesSettings settings;
    private SqliteRegionStore regions;
    private SqliteEventLogger events;
    private DataUpdateController controller;
    private PlotDatabase database;
    /**
     * Boxed so that null means no result yet; update() resets it before each call.
     */
    private Boolean result;

    @Before
    public void setUp() throws Exception {
        final File data = folder.newFile("geofences.json");
        // There are two regions. dam has a 150 m radius and a cooldown; door has a beacon and a
        // major but no minor and no radius. This way the store's optional fields are checked both
        // present and absent.
        Files.write(data.toPath(), ("[{\"id\":\"dam\",\"name\":\"Dam\",\"latitude\":52.37308,\"longitude\":4.892453,\"radius\":150,"
                + "\"cooldowns\":[{\"key\":\"city\",\"seconds\":60}]},{\"id\":\"door\",\"latitude\":52.3725,\"longitude\":4.8935,"
                + "\"beacon\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":1}]").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, which the controller's base URL reads back
        // through getPort.
        server = new StubServer(0, data);
        server.start();
        final Context context = RuntimeEnvironment.getApplication();
        database = new PlotDatabase(context);
        final SQLiteDatabase db = database.getWritableDatabase();
        settings = new SharedPreferencesSettings(context);
        regions = new SqliteRegionStore(db);
        events = new SqliteEventLogger(db);
        // One pending event, which a successful update uploads and removes and a failed one leaves
        // in place.
        events.logEvent("heartbeat", new Date());
        // The retry count starts at 3 so the tests can see success reset it to 0 and failure leave
        // it unchanged.
        settings.setRetryCount(3);
        final GeofenceMetrics metrics = new GeofenceMetrics(false);
        final AppInfo app = () -> "app";
        final DefaultClock clock = new DefaultClock();
        // Every store wraps the one db handle and the settings object is shared, so whatever the
        // controller writes, the assertions read back.
        controller = new DataUpdateController(new EventSender(new HttpClient(metrics), clock, app,
                "http://localhost:" + server.getPort(), metrics), regions, events, settings, new LocationPermissions(context), true,
                clock, new GeofenceNotificationHandler(new SqliteNotificationStore(db, clock), settings, regions,
                        new SqliteSentNotificationStore(db), clock, new DeviceState(context), context, new SqliteDwellStore(db, clock), true));
    }

    @After
    public void tearDown() {
        server.stop();
        database.close();
    }

    private boolean update(boolean forced) throws InterruptedException {
        result = null;
        controller.startMonitoring(DAM, forced, new GeofenceController.BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                result = success;
            }
        }, MatchTrigger.TRIGGER_JOB);
        // Polls up to 1000 times at 10 ms, about ten seconds. If no result comes, unboxing the
        // null Boolean into the boolean return throws, which fails the test.
        for (int i = 0; i < 1000 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void storesWhatTheServerSent() throws Exception {
        // The public token set here is the algorithm id the stub server checks; serverErrorFails
        // sets one the server refuses.
        settings.setPublicToken("alg");
        assertTrue(update(false));
        assertEquals("u173z", regions.getCells().get(0).geohash);
        // Regions are looked up by ids 1 and 2, which the assertions show hold dam and door in
        // file order.
        final List<Geofence> stored = regions.findByIds(Arrays.asList(1, 2));
        final Geofence dam = stored.get(0), door = stored.get(1);
        assertEquals("dam", dam.id);
        assertEquals(150, dam.radius);
        assertEquals("city", dam.cooldowns.get(0).key);
        assertTrue(dam.beacon.isAbsent());
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", door.beacon.get().toString());
        assertEquals(Integer.valueOf(1), door.major.get());
        assertTrue(door.minor.isAbsent());
        // The queued heartbeat reached the server, and after the successful upload the event log
        // was emptied and the retry count reset.
        assertEquals("heartbeat", server.getEvents().get(0).getString("type"));
        assertTrue(events.getPendingEvents().isEmpty());
        assertEquals(Integer.valueOf(0), settings.getRetryCount().get());
        // Loaded here, so the next unforced match sends nothing.
        assertTrue(update(false));
        assertEquals(1, server.getEvents().size());
    }

    @Test
    public void serverErrorFails() throws Exception {
        settings.setPublicToken("");
        // Even when forced, the refused update reports false, stores no cells, keeps the heartbeat
        // pending and leaves the retry count at 3.
        assertEquals(false, update(true));
        assertTrue(regions.getCells().isEmpty());
        assertEquals(1, events.getPendingEvents().size());
        assertEquals(Integer.valueOf(3), settings.getRetryCount().get());
    }
}
