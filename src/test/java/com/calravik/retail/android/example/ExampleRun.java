/*
 * Runs the SDK the way a host app would: a Robolectric device with location permissions and a
 * simulated location, a StubServer serving geofences from a stubs file, and a debug configuration
 * whose base URL points at that server. After loading the configuration it keeps feeding the same
 * location and advancing the main looper until a notification is posted or the attempts run out.
 * It then prints the posted notifications and the server's recorded events before asserting that
 * one was posted.
 */
package com.calravik.retail.android.example;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The SDK in its host: Robolectric plays the device, the stub server the SDK's server. An app loads
 * a configuration pointing at the server, the device stands at Dam Square, and the SDK's match
 * posts a notification; it prints the notification and the events the server received.
 * Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void postsTheNotificationOfTheGeofenceTheDeviceIsIn() throws Exception {
        final StubServer server = new StubServer(0, new File("stubs/com/calravik/stubserver/geofences.json"));
        server.start();
        try {
            final Application app = RuntimeEnvironment.getApplication();
            // Both location permissions are granted before the SDK starts.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            // The device's location: Dam Square, Amsterdam.
            final Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(52.37310);
            location.setLongitude(4.89250);
            // Accuracy 20, with both a wall-clock time and an elapsed-realtime stamp, so the
            // location carries a current time on either clock.
            location.setAccuracy(20);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            final ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            device.setLocationEnabled(true);
            device.simulateLocation(location);

            // What an app does when it starts.
            final PlotConfiguration configuration = new PlotConfiguration("example-token");
            // The base URL uses the stub's port, so the configuration is built only after
            // server.start().
            configuration.setBaseUrl("http://localhost:" + server.getPort());
            configuration.setDebug(true);
            Plot.loadConfiguration(app, configuration, true, true);

            final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            // At most 300 rounds; each resends the location, runs 100 ms of main looper time and
            // sleeps 50 ms so background threads can progress, which is about 15 s of real waiting
            // before giving up.
            for (int i = 0; i < 300 && posted.isEmpty(); i++) {
                device.simulateLocation(location);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                posted = shadowOf(notifications).getAllNotifications();
            }
            // Title and body come from the notification extras.
            for (Notification notification : posted) {
                System.out.println("Posted notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            for (JSONObject request : server.getEvents()) {
                System.out.println("Server received: " + request);
            }
            // Printing comes first, so the output is there even when nothing was posted.
            assertFalse("no notification was posted", posted.isEmpty());
        } finally {
            // Stopped in finally, so a failed assertion still shuts the server down.
            server.stop();
        }
    }
}
