/*
 * Drives GoogleLocationDao through Robolectric's shadow LocationManager and checks what one
 * register call hands its callback. It hands over the first fix that is accurate enough, or else
 * the last known fix once the request times out, or else a settings test location in debug mode.
 * The DAO, the settings it reads and the shadowed manager all come from one PlayTestSupport, so
 * they share one application. Results collect in a CopyOnWriteArrayList because the callback may
 * run on the SDK thread while the test thread polls the list.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.calravik.retail.android.internal.data.DefaultClock;
import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.LocationPermissions;
import com.calravik.retail.android.internal.util.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A location for a match from the fused provider: a fresh fix, else the last known one. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLocationDaoTest {
    private final PlayTestSupport t = new PlayTestSupport();
    private final SharedPreferencesSettings settings = new SharedPreferencesSettings(t.app);
    /**
     * The LocationFilter gets a max age of 60 against a DefaultClock, so fixes stamped with the
     * current time pass its age check. Metrics are off.
     */
    private final GoogleLocationDao dao = new GoogleLocationDao(t.client, t.deviceState, t.runner,
            new LocationFilter(new DefaultClock(), 60), new LocationPermissions(t.app), settings, t.app,
            new GeofenceMetrics(false));
    private final List<Option<GeoLocation>> results = new CopyOnWriteArrayList<>();

    @Test
    public void anAccurateFixEndsTheRequest() throws Exception {
        dao.register(results::add);
        t.moveTo(52.0, 4.0, 150); // not accurate enough to stop waiting
        t.moveTo(52.1, 4.1, 40);
        // The 150 m fix alone must not produce a result; only the 40 m one ends the wait, so
        // exactly one result is expected.
        PlayTestSupport.await(() -> results.size() == 1);
        assertEquals(new GeoLocation(52.1, 4.1, 40), results.get(0).get());
        // Ending the request also removes the DAO's listener from the shadow manager, so an empty
        // listener list shows the update request was released and not left running.
        PlayTestSupport.await(() -> shadowOf(t.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theLastKnownFixIsGivenWhenNoneComes() throws Exception {
        final Location last = new Location(LocationManager.NETWORK_PROVIDER);
        last.setLatitude(51.5);
        last.setLongitude(-0.1);
        last.setAccuracy(300);
        last.setTime(new Date().getTime());
        // Seeded as the network provider's last known fix and stamped now, so the filter's age
        // check keeps it.
        shadowOf(t.locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        dao.register(results::add);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // the request times out
        PlayTestSupport.await(() -> results.size() == 1);
        // The fallback passes its 300 m accuracy through unchanged, even though that is coarser
        // than the 150 m fix that did not end the wait in the first test.
        assertEquals(new GeoLocation(51.5, -0.1, 300), results.get(0).get());
    }

    @Test
    public void aTestLocationIsUsedOnlyInDebugMode() {
        settings.setTestLocation(new GeoLocation(1.0, 2.0, 5));
        settings.setDebugMode(true);
        dao.register(results::add);
        // With debug mode on, the stored test location is delivered synchronously, so index 0 can
        // be read without awaiting.
        assertEquals(new GeoLocation(1.0, 2.0, 5), results.get(0).get());

        shadowOf(t.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        dao.register(results::add);
        // Once fine location is denied, the same settings give an absent result, so the test
        // location does not bypass the permission check.
        assertTrue(results.get(1).isAbsent());
    }
}
