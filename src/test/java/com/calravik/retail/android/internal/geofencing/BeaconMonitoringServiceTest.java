/*
 * Tests BeaconMonitoringService against the test Nearby.Messages. monitorRegions subscribes for
 * the given UUIDs and releases the test lock when done. Beacon sightings come back as broadcasts
 * with the trigger action, which the test feeds to handleIntent. The service holds the lock while
 * it collects sightings. Once the system clock passes the 1000 ms window given to its constructor,
 * it hands one found/lost batch to the beacon listener and releases the lock.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.util.LocationPermissions;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Background Nearby subscription for beacon UUIDs, and found/lost beacons handed on in batches. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringServiceTest {
    private static final String TRIGGER = "com.calravik.internal.BeaconIntentHandler.beaconTrigger";
    private static final UUID SHOP = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
    private static final UUID OTHER = UUID.fromString("fedcba98-7654-3210-fedc-ba9876543210");
    private final PlayTestSupport t = new PlayTestSupport();
    private final BeaconMonitoringService service = new BeaconMonitoringService(t.app, t.runner, t.client,
            t.deviceState, new LocationPermissions(t.app), 1000);
    /**
     * Synchronized because the listener runs while the test thread is polling.
     */
    private final List<String> batches = Collections.synchronizedList(new ArrayList<String>());

    {
        // Found beacons go into a HashSet so their order does not matter; lost ones keep the
        // service's order.
        service.setBeaconListener((found, lost, lock) -> batches.add(new HashSet<>(found) + " " + lost));
    }

    private void monitor(UUID uuid) throws InterruptedException {
        service.monitorRegions(Collections.singleton(uuid), t.lock);
        PlayTestSupport.await(() -> t.lock.held.get() == 0);
    }

    /** The beacon triggers the device has delivered since the last look. */
    private List<Intent> sightings(int seen) {
        final List<Intent> all = t.broadcasts(TRIGGER);
        // seen is how many triggers were already looked at; the returned subList is a view that
        // skips them.
        return all.subList(seen, all.size());
    }

    @Test
    public void resubscribesForTheNewUuidsOnly() throws Exception {
        monitor(OTHER);
        monitor(SHOP);
        // Monitoring SHOP replaces the OTHER subscription instead of adding a second one.
        assertEquals(1, Nearby.Messages.getSubscriptions().size());
        Nearby.Messages.reportFound(new IBeaconId(OTHER, (short) 1, (short) 1));
        // OTHER is no longer monitored, so its beacon produces no trigger.
        assertTrue(sightings(0).isEmpty());
        Nearby.Messages.reportFound(new IBeaconId(SHOP, (short) 1, (short) 1));
        assertEquals(1, sightings(0).size());

        // Stopping unsubscribes.
        service.stopMonitoring(t.lock);
        PlayTestSupport.await(() -> t.lock.held.get() == 0);
        assertTrue(Nearby.Messages.getSubscriptions().isEmpty());
    }

    @Test
    public void triggersUntilTheBatchRunsMakeOneBatch() throws Exception {
        monitor(SHOP);
        Nearby.Messages.reportFound(new IBeaconId(SHOP, (short) 1, (short) 2));
        Nearby.Messages.reportFound(new IBeaconId(SHOP, (short) -1, (short) 3));
        Nearby.Messages.reportLost(new IBeaconId(SHOP, (short) 1, (short) 2));
        Nearby.Messages.reportLost(new IBeaconId(SHOP, (short) 4, (short) 4));
        for (Intent sighting : sightings(0)) {
            service.handleIntent(sighting, t.lock);
        }
        // The lock stays held while the batch window is open.
        assertEquals(1, t.lock.held.get());
        // Advancing the Robolectric clock by the 1000 ms window ends the batch.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        PlayTestSupport.await(() -> t.lock.held.get() == 0);
        // A beacon both found and lost counts as found; major and minor are unsigned.
        assertEquals(1, batches.size());
        // Trace: (1,2) was found and then lost, so it stays found; (-1,3) has major -1, read
        // unsigned as 65535; only (4,4), never found, is lost.
        assertEquals(new HashSet<>(java.util.Arrays.asList(new BeaconEvent(SHOP, 1, 2), new BeaconEvent(SHOP, 65535, 3)))
                + " " + Collections.singletonList(new BeaconEvent(SHOP, 4, 4)), batches.get(0));

        // The next trigger starts a new batch, with only its own beacons.
        final int seen = t.broadcasts(TRIGGER).size();
        Nearby.Messages.reportLost(new IBeaconId(SHOP, (short) 1, (short) 2));
        // Only the trigger after seen is handled, so the earlier sightings are not counted again.
        service.handleIntent(sightings(seen).get(0), t.lock);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        PlayTestSupport.await(() -> t.lock.held.get() == 0);
        assertEquals(2, batches.size());
        // (1,2) is reported lost alone here, so the found side of this batch is empty.
        assertEquals("[] " + Collections.singletonList(new BeaconEvent(SHOP, 1, 2)), batches.get(1));
    }
}
