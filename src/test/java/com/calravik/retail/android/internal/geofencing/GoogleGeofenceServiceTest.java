/*
 * Tests GoogleGeofenceService with the Play services GeofencingApi under Robolectric.
 * handleLocations takes the device location, the regions to watch and the exit-only regions. It
 * registers them along with two exit-only loaded-area geofences around the device, then releases
 * the test lock. Moving the device afterwards produces transition broadcasts, which handleIntent
 * turns into trigger-listener calls.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.LocationPermissions;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Present;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Geofences registered with Play services around the device, and their transitions coming back. */
@RunWith(RobolectricTestRunner.class)
public class GoogleGeofenceServiceTest {
    private static final String TRIGGER = "plot.GeofenceIntentHandler.geofenceTrigger";
    private final PlayTestSupport t = new PlayTestSupport();
    private final SharedPreferencesSettings settings = new SharedPreferencesSettings(t.app);
    private final GoogleGeofenceService service = new GoogleGeofenceService(t.app, t.client, settings, t.runner,
            new LocationPermissions(t.app), () -> null);

    /**
     * Builds a model geofence at the given latitude, longitude 4.0 and radius; every other
     * constructor argument is fixed, so only id, position and size differ.
     */
    private static com.calravik.retail.android.internal.model.Geofence region(String id, double latitude, int radius) {
        return new com.calravik.retail.android.internal.model.Geofence(0, id, "n-" + id, id, new Coordinate(latitude, 4.0), radius, NoneOption.getInstance(),
                NoneOption.getInstance(), NoneOption.getInstance(), "Hello", "", "enter", false, 0,
                Collections.emptyList(), Collections.<String>emptyList(), false, false, false, true, false, false, false, false);
    }

    /**
     * Puts the device and the reported location at the same point, hands both lists over, and
     * waits until the lock is released and geofences are registered.
     */
    private Map<String, Geofence> monitor(List<com.calravik.retail.android.internal.model.Geofence> regions, List<com.calravik.retail.android.internal.model.Geofence> exitOnly) throws InterruptedException {
        t.moveTo(52.0, 4.0, 10);
        service.handleLocations(new Present<>(new GeoLocation(52.0, 4.0, 10)), new Present<>(regions),
                new Present<>(exitOnly), t.lock);
        PlayTestSupport.await(() -> t.lock.held.get() == 0 && !LocationServices.GeofencingApi.getGeofences().isEmpty());
        return LocationServices.GeofencingApi.getGeofences();
    }

    @Test
    public void registersTheLoadedAreasAndAtMostTheLimitLessTwoRegions() throws Exception {
        settings.setMaxGeofencesMonitored(6);
        final Map<String, Geofence> watched = monitor(
                Arrays.asList(region("a", 52.001, 50), region("b", 52.002, 50), region("c", 52.003, 50)),
                Arrays.asList(region("d", 52.02, 100), region("e", 52.03, 100)));

        // Loaded areas, then the regions, then the exit-only ones, cut at 6 - 2 regions ("e" left out).
        assertEquals(Arrays.asList("loaded_area_small", "loaded_area_big", "a", "b", "c", "d"),
                Arrays.asList(watched.keySet().toArray()));
        // Ordinary regions watch both entering and leaving.
        for (String id : Arrays.asList("a", "b", "c")) {
            assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
                    watched.get(id).getTransitionTypes());
        }
        // Exit-only regions watch leaving alone.
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, watched.get("d").getTransitionTypes());
        // The small loaded area reaches the farthest region, the big one three times that (at least 2 km).
        final float[] farthest = new float[1];
        // d, at 52.02, is the farthest registered region, about 2.2 km north; e lies farther but
        // was dropped, so it does not count.
        Location.distanceBetween(52.0, 4.0, 52.02, 4.0, farthest);
        final Geofence small = watched.get("loaded_area_small");
        assertEquals(farthest[0], small.getRadius(), 10);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, small.getTransitionTypes());
        // The big radius is three times the small one after truncation to whole metres.
        assertEquals(3 * (int) small.getRadius(), watched.get("loaded_area_big").getRadius(), 0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, watched.get("loaded_area_big").getTransitionTypes());

        // Stopping removes them all.
        service.setCallback(t.lock);
        // setCallback with the lock is what stops monitoring here; the await waits for the lock
        // and for the registered list to empty.
        PlayTestSupport.await(() -> t.lock.held.get() == 0 && LocationServices.GeofencingApi.getGeofences().isEmpty());
    }

    @Test
    public void transitionsReachTheTriggerListener() throws Exception {
        final AtomicInteger triggered = new AtomicInteger();
        service.setTriggerListener(handler -> triggered.incrementAndGet());
        monitor(Collections.singletonList(region("a", 52.001, 50)), Collections.<com.calravik.retail.android.internal.model.Geofence>emptyList());
        // With only "a", about 111 m away, the small area still comes out at 250 m, so its radius
        // has a lower bound too; the big one is 2000 m rather than three times 250.
        assertEquals(250, (int) LocationServices.GeofencingApi.getGeofences().get("loaded_area_small").getRadius());
        assertEquals(2000, (int) LocationServices.GeofencingApi.getGeofences().get("loaded_area_big").getRadius());

        // Entering region "a" comes back as a transition that triggers a location update.
        t.moveTo(52.001, 4.0, 10);
        // Moving into "a" sends exactly one broadcast, since neither loaded area is left.
        List<Intent> sent = t.broadcasts(TRIGGER);
        assertEquals(1, sent.size());
        service.handleIntent(sent.get(0), t.lock);
        assertEquals(1, triggered.get());

        // Leaving the small loaded area (and nothing else) triggers too: it means the loaded data is left.
        t.moveTo(52.0, 4.0, 10);
        // Back at 52.0 the device leaves "a", which is the second broadcast. At 51.997, about 333
        // m south, it is outside the 250 m small area but inside the 2000 m big one, which is the
        // third.
        t.moveTo(51.997, 4.0, 10);
        sent = t.broadcasts(TRIGGER);
        assertEquals(3, sent.size());
        // GeofencingEvent.fromIntent reads the geofences behind that broadcast.
        final List<Geofence> left = GeofencingEvent.fromIntent(sent.get(2)).getTriggeringGeofences();
        assertEquals(1, left.size());
        assertEquals("loaded_area_small", left.get(0).getRequestId());
        service.handleIntent(sent.get(2), t.lock);
        assertEquals(2, triggered.get());

        // Other actions are not geofence transitions.
        service.handleIntent(new Intent("plot.other"), t.lock);
        assertEquals(2, triggered.get());
    }
}
