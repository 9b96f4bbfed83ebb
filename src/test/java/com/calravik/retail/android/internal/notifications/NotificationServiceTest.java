/*
 * Checks NotificationService's replies to internal request intents. It lists the regions nearest
 * the current fix as notifications or geotriggers, lists what was sent, and clears each sent list.
 * Every request is answered with a broadcast whose action adds "_response" and whose "value" extra
 * carries the list. The fix comes from a registrar that hands the collector the current value of
 * the location field at once, so changing that field changes what later requests see.
 */
package com.calravik.retail.android.internal.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.location.LocationCollector;
import com.calravik.retail.android.internal.location.LocationRegistrar;
import com.calravik.retail.android.internal.matching.Sdk;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Sdk sdk = new Sdk();
    /**
     * This field is read each time the service registers a collector, not when the service is
     * built.
     */
    private Option<GeoLocation> location = new Present<>(Sdk.north(0, 10));
    private final NotificationService service = new NotificationService(sdk.context, sdk.regions, sdk.settings,
            new NotificationFactory(), new GeotriggerFactory(), sdk.sent, new LocationRegistrar() {
                @Override
                public void register(LocationCollector collector) {
                    // The collector gets its result synchronously, during the same handleIntent
                    // call.
                    collector.onLocationResult(location);
                }
            }, sdk.dwell);

    @After
    public void close() {
        sdk.close();
    }

    /**
     * The lock is released after the request, and the last recorded broadcast is taken to be its
     * response.
     */
    private List<Parcelable> request(String action) {
        CompletionHandler lock = sdk.locks.createLock("test");
        service.handleIntent(new Intent("com.calravik.internal." + action), lock);
        lock.release();
        List<Intent> sent = shadowOf((Application) sdk.context).getBroadcastIntents();
        // The response is the last broadcast recorded so far, since broadcasts from earlier
        // requests stay in the list.
        Intent response = sent.get(sent.size() - 1);
        assertEquals("com.calravik.internal." + action + "_response", response.getAction());
        return response.getParcelableArrayListExtra("value");
    }

    @Test
    public void nearestListsGeofencesAndBeaconsAsNotificationsOrGeotriggers() {
        // g is a plain geofence, t is a geotrigger, and b is a beacon region with major 1 and a 10
        // m radius.
        sdk.store(Sdk.geofence("g", 100), Sdk.region("t", 100, "enter", true, 0, NoneOption.<Integer>getInstance(),
                NoneOption.<Integer>getInstance(), false), Sdk.region("b", 10, "enter", false, 0, new Present<>(1),
                NoneOption.<Integer>getInstance(), false));
        List<Parcelable> nearest = request("list_nearest_notifications");
        // All three regions are listed, beacon region included.
        assertEquals(3, nearest.size());
        int notifications = 0;
        for (Parcelable item : nearest) {
            if (item instanceof FilterableNotification) {
                notifications++;
                // Notification messages are filled from the template with the region's label.
                assertEquals("Hello from name " + ((FilterableNotification) item).getId(),
                        ((FilterableNotification) item).getMessage());
            } else {
                // Anything that is not a FilterableNotification is the geotrigger t.
                assertEquals("t", ((Geotrigger) item).getId());
            }
        }
        // g and b come back as notifications.
        assertEquals(2, notifications);
        // With no fix, the nearest list is empty.
        location = NoneOption.getInstance();
        assertTrue(request("list_nearest_notifications").isEmpty());
    }

    @Test
    public void sentListsHoldWhatWasSentUntilCleared() {
        sdk.store(Sdk.geofence("g", 100), Sdk.region("t", 100, "enter", true, 0, NoneOption.<Integer>getInstance(),
                NoneOption.<Integer>getInstance(), false));
        CompletionHandler lock = sdk.locks.createLock("test");
        // Delivering both records g as a sent notification and t as a sent geotrigger.
        sdk.matching.deliver(Arrays.asList(sdk.stored("g"), sdk.stored("t")), lock);
        lock.release();

        List<Parcelable> notifications = request("list_sent_notifications");
        assertEquals("g", ((SentNotification) notifications.get(0)).getId());
        // The notification list holds only g; t appears only in the geotrigger list.
        assertEquals(1, notifications.size());
        assertEquals("t", ((SentNotification) request("list_sent_geotriggers").get(0)).getId());

        service.handleIntent(new Intent("com.calravik.internal.clear_sent_notifications"), lock);
        // Clearing the sent notifications empties that list only.
        assertTrue(request("list_sent_notifications").isEmpty());
        // The sent geotrigger is still there after notifications are cleared.
        assertEquals(1, request("list_sent_geotriggers").size());
        service.handleIntent(new Intent("com.calravik.internal.clear_sent_geotriggers"), lock);
        // Clearing the geotriggers empties their list as well.
        assertTrue(request("list_sent_geotriggers").isEmpty());
    }
}
