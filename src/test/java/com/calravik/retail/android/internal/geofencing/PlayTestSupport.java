/*
 * Bundles the objects that the Play services tests build their class under test from, all on one
 * Robolectric application. These are the device state, the thread runner and API client that share
 * it, the shadowed LocationManager, and a TestLock whose hold count tells when asynchronous work
 * has finished. Tests drive location through moveTo, read sent broadcasts through broadcasts, and
 * poll with await. await keeps idling the main looper so that callbacks posted there run while the
 * SDK thread works.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.internal.TestLock;
import com.calravik.retail.android.internal.DeviceState;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the Play services tests share: a device with location permission, a hold-counting lock, waiting. */
final class PlayTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The runner and the client both take this DeviceState, so the classes under test share one
     * view of the device.
     */
    final DeviceState deviceState = new DeviceState(app);
    final GoogleThreadRunner runner = new GoogleThreadRunner(app, deviceState);
    final BasicGoogleApiClient client = new BasicGoogleApiClient(app, deviceState);
    final LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    final TestLock lock = new TestLock();

    PlayTestSupport() {
        // Granted in the constructor so every test starts with the permission; a test that needs
        // it gone denies it afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The class under test gets the broadcasts it asked for from the test, not the whole SDK through
        // PlotBroadcastHandler; they are still recorded.
        shadowOf(app).clearRegisteredReceivers();
    }

    /** Waits for work on the SDK thread (and the main looper) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 250 rounds of 20 ms, about five seconds, idling the looper each round
        // because results may be posted to the main thread.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked again after the loop so that a timeout fails the test with an assertion instead
        // of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The device reports this fix, as the network provider would. */
    void moveTo(double latitude, double longitude, float accuracy) {
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Stamped with the current time so the location filter does not drop the fix as old.
        fix.setTime(new java.util.Date().getTime());
        shadowOf(locationManager).simulateLocation(fix);
        // Idled so that updates posted to the main looper reach listeners before moveTo returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts sent so far with this action, oldest first. */
    List<Intent> broadcasts(String action) {
        final List<Intent> found = new ArrayList<>();
        // getBroadcastIntents records every broadcast even with receivers cleared, so filtering by
        // action picks out the ones under test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
