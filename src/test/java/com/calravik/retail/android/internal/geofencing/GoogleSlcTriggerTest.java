/*
 * Exercises GoogleSlcTrigger against the shadow LocationManager by reading its outgoing requests,
 * the PendingIntent broadcasts it would receive, and a counter bumped by its handler. A TestClock
 * is moved by hand to cross the once-a-minute request window. Each start or stop is followed by
 * waiting until the lock's hold count drops back to zero, which marks the asynchronous request
 * work as done. handleIntent is the entry point for both real SLC broadcasts and test-location
 * intents, and the settings decide which of them triggers.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.calravik.retail.android.internal.data.TestClock;
import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.LocationPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Significant location changes from fused location updates, at most one request a minute. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSlcTriggerTest {
    /**
     * Action of the broadcasts that the trigger's PendingIntent sends; t.broadcasts picks the
     * recorded intents out by it.
     */
    private static final String SLC = "com.calravik.google-slc";
    private final PlayTestSupport t = new PlayTestSupport();
    private final SharedPreferencesSettings settings = new SharedPreferencesSettings(t.app);
    private final TestClock clock = new TestClock(new Date().getTime());
    private final AtomicInteger triggered = new AtomicInteger();
    /**
     * The very large max age keeps fixes from being dropped as stale while the TestClock is moved
     * ahead of the fixes' real timestamps.
     */
    private final GoogleSlcTrigger slc = new GoogleSlcTrigger(t.app, t.client, settings,
            new LocationFilter(clock, Integer.MAX_VALUE / 1000), t.runner, clock, new LocationPermissions(t.app), () -> null);

    {
        // The handler only counts triggers, and it is set in an initializer so every test starts
        // with it installed.
        slc.setHandler(handler -> triggered.incrementAndGet());
    }

    private List<LocationRequest> requests() {
        // The trigger's requests are registered under the network provider in the shadow manager,
        // so this list holds the active ones.
        return shadowOf(t.locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER);
    }

    @Test
    public void requestsAtMostOnceAMinuteWithAMinimumDisplacement() throws Exception {
        // The first request goes out at once, even right after the trigger's creation.
        slc.startMonitoring(2000, t.lock);
        // startMonitoring does its work off the calling thread and holds the lock meanwhile, so a
        // hold count of zero means the request has been made.
        PlayTestSupport.await(() -> t.lock.held.get() == 0);
        assertEquals(1, requests().size());
        assertEquals(1000, requests().get(0).getMinUpdateDistanceMeters(), 0); // half the radius

        // The next minute starts at this request: a new radius is not taken before it ends.
        clock.now += 30000;
        // At 30 s into the minute the 100 m radius is recorded, but the old 1000 m request stays
        // in place.
        slc.startMonitoring(100, t.lock);
        assertEquals(1000, requests().get(0).getMinUpdateDistanceMeters(), 0);
        clock.now += 30000;
        // At 60 s the minute has ended, so this call replaces the request instead of adding one.
        // There is still a single request, now at the 250 m floor because half of 100 m is only 50
        // m.
        slc.startMonitoring(100, t.lock);
        PlayTestSupport.await(() -> t.lock.held.get() == 0);
        assertEquals(1, requests().size());
        assertEquals(250, requests().get(0).getMinUpdateDistanceMeters(), 0); // never under 250 m

        // An update delivered through the PendingIntent triggers the first time (no last location yet).
        t.moveTo(52.0, 4.0, 30);
        // The shadow manager fires the trigger's PendingIntent, which is recorded as one
        // broadcast; it is passed to handleIntent by hand because the receivers were cleared.
        final List<Intent> sent = t.broadcasts(SLC);
        assertEquals(1, sent.size());
        slc.handleIntent(sent.get(0), t.lock);
        assertEquals(1, triggered.get());

        // Stopping removes the request asynchronously too, so the test waits for the lock before
        // checking.
        slc.stopMonitoring(t.lock);
        PlayTestSupport.await(() -> t.lock.held.get() == 0);
        assertTrue(requests().isEmpty());
    }

    @Test
    public void aTestLocationTriggersInsteadOfRealUpdates() {
        settings.setTestLocation(new GeoLocation(52.0, 4.0, 10));
        // Without emulator testing the test location is not used.
        slc.handleIntent(new Intent("plot.testLocation"), t.lock);
        // An SLC intent carrying no locations gives the filter no fix, so with the test location
        // unused nothing has triggered after either intent.
        slc.handleIntent(new Intent(SLC), t.lock);
        assertEquals(0, triggered.get());

        // Emulator testing is the switch this trigger reads for the test location; debug mode is
        // not involved here.
        settings.setEmulatorTesting(true);
        slc.handleIntent(new Intent("plot.testLocation"), t.lock);
        assertEquals(1, triggered.get());
        // A real SLC update, even without locations, is replaced by the test location.
        slc.handleIntent(new Intent(SLC), t.lock);
        assertEquals(2, triggered.get());
    }
}
