/*
 * Calls EventSender directly against a StubServer that serves three regions, two near the match
 * coordinate and one far away. It checks both the data update through
 * storeEventsAndLoadNotifications and the plain upload through storeEvents. Both calls report
 * through callbacks that write one shared outcome field: a parsed Option<PushMessage>, the sent
 * event set, or the exception. await() polls that field, and each test casts it to the type its
 * case expects. A TestClock fixed at NOW makes the uploaded event's offset exact.
 */
package com.calravik.retail.android.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.TestClock;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.MatchTrigger;
import com.calravik.retail.android.internal.push.Geohash;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** EventSender against the stub server: data update, event upload and their failures. */
@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {
    /**
     * Fixed time for the TestClock; the test event is dated relative to it.
     */
    private static final long NOW = 1700000000000L;
    private static final Coordinate DAM = new Coordinate(52.3731, 4.8925);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private EventSender sender;
    private Set<Event> events;
    /**
     * Set by whichever callback runs and null until then, which is how await() tells that the call
     * finished.
     */
    private Object outcome;

    @Before
    public void setUp() throws Exception {
        final File data = folder.newFile("geofences.json");
        // far lies tens of kilometers from DAM, outside the cell, so the server returns only dam
        // and door.
        Files.write(data.toPath(), ("[{\"id\":\"dam\",\"name\":\"Dam\",\"latitude\":52.37308,\"longitude\":4.892453,\"radius\":150,"
                + "\"message\":\"Welcome\",\"cooldowns\":[{\"key\":\"city\",\"seconds\":60}],\"tags\":[\"city\"]},"
                + "{\"id\":\"door\",\"latitude\":52.3725,\"longitude\":4.8935,\"beacon\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":1},"
                + "{\"id\":\"far\",\"latitude\":51.92,\"longitude\":4.487,\"radius\":150}]").getBytes(StandardCharsets.UTF_8));
        server = new StubServer(0, data);
        server.start();
        final Clock clock = new TestClock(NOW);
        final AppInfo appInfo = new AppInfo() {
            @Override
            public String getAppId() {
                return "app-1";
            }
        };
        final GeofenceMetrics metrics = new GeofenceMetrics(false);
        sender = new EventSender(new HttpClient(metrics), clock, appInfo, "http://localhost:" + server.getPort(), metrics);
        // One visit event at dam, dated 90500 ms before NOW. The server records offset 90, so the
        // offset is in whole seconds with the fraction dropped.
        events = new HashSet<>(Collections.singleton(new Event("visit", new Present<>("dam"), new Date(NOW - 90500),
                Collections.singletonMap("k", "v"))));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object await() throws InterruptedException {
        for (int i = 0; i < 1000 && outcome == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome;
    }

    private void load(String algorithmId, boolean beacons) {
        // Only the algorithm id and the beacons flag vary between tests; every other argument,
        // including the one previously known cell passed last, is the same in each data-update
        // case.
        sender.storeEventsAndLoadNotifications(events, DAM, 20f, new Present<>(NOW), NoneOption.<String>getInstance(),
                new Present<>(true), Collections.<String, String>emptyMap(), new NotificationCallback() {
                    @Override
                    public void onSuccess(Set<Event> sent, Coordinate coordinate, Option<PushMessage> message, Option<String> id) {
                        // Only the parsed message Option is kept as the outcome; the sent set,
                        // coordinate and id are ignored here.
                        outcome = message;
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        outcome = exception;
                    }
                }, new Present<>(algorithmId), beacons, MatchTrigger.TRIGGER_JOB, 10, true, "token", false, true,
                Collections.singletonList(new GeohashCell("u173z", "old")));
    }

    private void store(String algorithmId) {
        // Uses the same outcome field as load, but on success it holds the set of events that was
        // sent.
        sender.storeEvents(events, new Present<>("user"), NoneOption.<Boolean>getInstance(), Collections.<String, String>emptyMap(),
                new StoreCallback() {
                    @Override
                    public void onSuccess(Set<Event> sent) {
                        outcome = sent;
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        outcome = exception;
                    }
                }, new Present<>(algorithmId));
    }

    @Test
    public void dataUpdateReturnsNearbyRegionsAndStoresEvents() throws Exception {
        load("alg", true);
        // Unchecked cast: if the call failed, outcome holds an exception and this cast throws,
        // which fails the test.
        final PushMessage message = ((Option<PushMessage>) await()).get();
        assertTrue(message.quickSync());
        assertEquals(1, message.geohashesLength());
        final Geohash cell = message.geohashes(0);
        assertEquals("u173z", cell.geohash());
        assertEquals(2, cell.notificationsLength());
        assertEquals("dam", cell.notifications(0).id());
        assertEquals("city", cell.notifications(0).cooldowns(0).key());
        // door, the second notification, carries the beacon from the file, and its absent minor
        // comes back as -1.
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", cell.notifications(1).beacon());
        assertEquals(-1, cell.notifications(1).minor());
        final List<JSONObject> received = server.getEvents();
        assertEquals(1, received.size());
        assertEquals("visit", received.get(0).getString("type"));
        assertEquals(90, received.get(0).getInt("offset"));
    }

    @Test
    public void dataUpdateLeavesOutBeaconsUnlessAsked() throws Exception {
        load("alg", false);
        final PushMessage message = ((Option<PushMessage>) await()).get();
        // Without beacons, door is dropped and only dam remains in the cell.
        assertEquals(1, message.geohashes(0).notificationsLength());
    }

    @Test
    public void dataUpdateErrorStatusFails() throws Exception {
        load("", true);
        // The refused data update puts its status code in the exception message and leaves code
        // absent.
        final HttpException failure = (HttpException) await();
        assertEquals("401", failure.getMessage());
        assertFalse(failure.code.isPresent());
    }

    @Test
    public void storeEventsSucceeds() throws Exception {
        store("alg");
        // On success the callback gets a set equal to the events that were passed in.
        assertEquals(events, await());
        assertEquals("visit", server.getEvents().get(0).getString("type"));
    }

    @Test
    public void storeEventsErrorBodyFails() throws Exception {
        store("");
        final HttpException failure = (HttpException) await();
        // The upload failure instead carries the status in code and the server's error text as its
        // message, and no event reached the server.
        assertEquals(Integer.valueOf(401), failure.code.get());
        assertEquals("Missing algorithm id", failure.getMessage());
        assertTrue(server.getEvents().isEmpty());
    }
}
