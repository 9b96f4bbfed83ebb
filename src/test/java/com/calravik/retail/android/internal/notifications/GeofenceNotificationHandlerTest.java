/*
 * Checks the status text that GeofenceNotificationHandler writes for each region in the console
 * store, and the result its task reports. The result explains why there is nothing to show, or
 * lists regions with their last send, distance and match times. The handler is the Sdk's status
 * object, fed directly or through the matching handler. GeofenceNotificationTask gathers its
 * result and hands it back through a callback.
 */
package com.calravik.retail.android.internal.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.matching.Sdk;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.result.NotificationResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GeofenceNotificationHandlerTest {
    private final Sdk sdk = new Sdk();

    @After
    public void close() {
        sdk.close();
    }

    /**
     * Returns the status of the first console entry for the region's id, or null when there is
     * none.
     */
    private String statusOf(Geofence region) {
        for (NotificationData data : sdk.console.getEntries()) {
            if (data.geofenceId.equals(region.id)) return data.notificationStatus;
        }
        return null;
    }

    private NotificationResult result() {
        // A one-element array lets the anonymous callback hand back the result; it stays null if
        // the callback does not run during onComplete.
        final NotificationResult[] result = new NotificationResult[1];
        new GeofenceNotificationTask(sdk.status, new GeofenceNotificationHandler.ResultCallback() {
            @Override
            public void onResult(NotificationResult r) {
                result[0] = r;
            }
        }).onComplete();
        return result[0];
    }

    @Test
    public void insideStatesAccuracyAndCooldownGiveTheirReasons() {
        Geofence g = Sdk.geofence("g", 100);
        // With the fourth argument false and a 500 m accuracy, the entry records the accuracy
        // reason instead of an inside state.
        sdk.status.handleNotificationDetailed(g, true, true, false, Sdk.north(0, 500));
        assertEquals("Location not accurate enough", statusOf(g));
        sdk.status.handleNotificationDetailed(g, true, true, true, Sdk.north(0, 5));
        assertEquals("Entered, still in geofence (expected: no)", statusOf(g));
        // A false first argument turns "still in geofence" into "not in geofence".
        sdk.status.handleNotificationDetailed(g, false, true, true, Sdk.north(0, 5));
        assertEquals("Entered, not in geofence (expected: no)", statusOf(g));
        // handleNotification with the second flag false gives the exited states, for which a
        // notification is expected.
        sdk.status.handleNotification(g, true, false, Sdk.north(0, 5));
        assertEquals("Exited, still in geofence (expected: yes)", statusOf(g));
        sdk.status.handleNotification(g, false, false, Sdk.north(0, 5));
        assertEquals("Exited, not in geofence (expected: yes)", statusOf(g));
        // Recording a send replaces the status with the time the cooldown runs until.
        sdk.status.recordSent(g, new Date(sdk.clock.now));
        assertTrue(statusOf(g).startsWith("In cooldown period until "));
    }

    @Test
    public void consoleResultSaysWhyThereAreNoRegionsOrListsThemWithTheirLastSending() {
        sdk.settings.setDebugMode(false);
        // The checks come in order: debug mode first, then the public token, then whether
        // notifications have loaded. Each message appears only once the earlier condition is met.
        assertEquals("Debug mode is off", result().message.get());
        sdk.settings.setDebugMode(true);
        assertEquals("Public token is not set", result().message.get());
        sdk.settings.setPublicToken("token");
        assertEquals("Notifications not loaded yet", result().message.get());

        sdk.store(Sdk.geofence("g", 100));
        Geofence g = sdk.stored("g");
        // Two fixes are given, and the result keeps the later one, at 50 m.
        sdk.status.onLocation(Sdk.north(20, 5));
        sdk.status.onLocation(Sdk.north(50, 5)); // the latest counts
        sdk.status.handleNotification(g, false, true, Sdk.north(50, 5));
        CompletionHandler lock = sdk.locks.createLock("test");
        // Delivering the region stamps its send time and a geofence match run at the current
        // clock.
        sdk.matching.deliver(Collections.singletonList(g), lock);
        lock.release();
        // The reset comes before the result is read, yet the send date, distance, match time and
        // location still appear in it.
        sdk.status.reset();

        NotificationResult result = result();
        NotificationData row = result.regions.get().get(0);
        assertEquals(NotificationData.DATE_FORMAT.format(new Date(sdk.clock.now)), row.dateSent);
        // The distance is measured from the latest fix, 50 m north of the centre.
        assertEquals(50, row.distance.intValue());
        assertEquals(new Date(sdk.clock.now), result.geofenceMatchRun.get());
        // No beacon match has run, so that time is absent.
        assertTrue(result.beaconMatchRun.isAbsent());
        assertEquals(Sdk.north(50, 5), result.location.get());
    }
}
