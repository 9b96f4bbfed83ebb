/*
 * Robolectric end-to-end tests that start the SDK against a local stub server and check what a
 * user or host app sees. Each test covers one thing: the shared debug log, the console page,
 * registered geofences, a quick sync push, a found beacon, or running without Play services. Each
 * test creates its own server and stores it in the field, so the @After hook stops it. Tests wait
 * with until or settle from JobSupport instead of fixed sleeps.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.stubserver.StubServer;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/** Jobs 9, 11 to 14 of NOTES, entered where their users enter. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Assigned inside each test's start call, so stop can shut the server even when an assertion
     * fails midway.
     */
    private StubServer server;

    @After
    public void stop() {
        // The null check covers a test that failed before it created a server.
        if (server != null) server.stop();
    }

    @Test
    public void sendLogSharesTheLogThroughDebugLogProvider() throws Exception {
        final Application app = app();
        // Started with forceUpdate false, unlike the other tests.
        final ServiceRegistry registry = start(app, server = server(), false);
        // Setting the class explicitly makes the broadcast reach PlotBroadcastHandler directly.
        app.sendBroadcast(new Intent("com.calravik.sendlog").setClass(app, PlotBroadcastHandler.class));
        // Lets the handler's work on the main looper and the SDK thread finish before the started
        // activity is read.
        settle(registry);
        final Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI carries the provider authority, a gzip path segment and the file name; the
        // stream is then read back through the content resolver.
        assertEquals("content://com.calravik.retail.android.plot.debuglogprovider/gzip/debug.log.gz", uri.toString());
        // Wrapping the stream in GZIPInputStream checks that the provider serves gzip data, and
        // the log must contain the startup line.
        final BufferedReader log = new BufferedReader(new InputStreamReader(new GZIPInputStream(app.getContentResolver().openInputStream(uri))));
        assertTrue(log.lines().anyMatch(l -> l.contains("Enabling Plot plugin.")));
    }

    @Test
    public void consoleShowsTheRegionRowAndTheLastUpdate() throws Exception {
        final Application app = app();
        // The fix is simulated before start, so the first match has a location to use.
        at(app, LAT, LNG);
        final ServiceRegistry registry = start(app, server = server(), true);
        // A posted notification shows that matching has run, so the console has a region to list.
        until(app, () -> !posted(app).isEmpty());
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its WebView exists for the next
        // lookup.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ConsoleFragment.newInstance()).commitNow();
        final WebView web = activity.findViewById(R.id.plot_console_web_view);
        // The page is loaded later, hence the wait for loadDataWithBaseURL.
        until(app, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        final String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<th colspan=\"2\">Dam Square</th>"));
        // The regex expects two-digit hours, minutes and seconds, then a word, a number and a
        // four-digit number, after the full update label.
        assertTrue(page, page.matches("(?s).*Last full update:</div>\\s*<div class=\"column\">\\d\\d:\\d\\d:\\d\\d \\w+ \\d+ \\d{4}</div>.*"));
    }

    @Test
    public void geofencesRegisteredWithPlayServices() throws Exception {
        final Application app = app();
        at(app, LAT, LNG);
        start(app, server = server(), true);
        // Waits for dam-square; loaded_area_small is then expected to be registered too.
        until(app, () -> LocationServices.GeofencingApi.getGeofences().containsKey("dam-square"));
        assertTrue(LocationServices.GeofencingApi.getGeofences().containsKey("loaded_area_small"));
    }

    @Test
    public void quickSyncPushLoadsTheCellsNewRegion() throws Exception {
        final Application app = app();
        at(app, LAT, LNG);
        final ServiceRegistry registry = start(app, server = server(), true);
        until(app, () -> !posted(app).isEmpty());
        // Moves the last match 30 seconds back, so the rate limit does not block the match after
        // the push.
        later(registry, 30_000);

        // Firebase hands the app its token; the next data update job carries it and the server turns quick sync on.
        Robolectric.buildService(PlotMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-token")).create().startCommand(0, 1);
        // Runs the data update task directly instead of waiting for the scheduler.
        Robolectric.setupService(PlotTaskService.class).onRunTask(new TaskParams("Plot-Efficient-Dataupdate", null));
        // orElse(false) treats an unset quick sync flag as off until the update reply sets it.
        until(app, () -> new SharedPreferencesSettings(app).getQuickSync().orElse(false));

        // The server gains a region in the device's cell and pushes that cell's new hash.
        final JSONArray regions = new JSONArray(new String(Files.readAllBytes(SAMPLE_DATA.toPath()), StandardCharsets.UTF_8));
        // The sample data plus the new region is written to a temp file for the restarted server
        // to serve.
        final File data = File.createTempFile("geofences", ".json");
        data.deleteOnExit();
        regions.put(new JSONObject().put("id", "royal-palace").put("latitude", 52.37312).put("longitude", 4.8916)
                .put("radius", 100).put("message", "Welcome to the Royal Palace"));
        Files.write(data.toPath(), regions.toString().getBytes(StandardCharsets.UTF_8));
        final int port = server.getPort();
        // Restarted on the same port, because the SDK's base URL already points there.
        server.stop();
        server = new StubServer(port, data);
        server.start();
        Robolectric.buildService(PlotMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("plot_v2", push("u173z", "changed"))).create().startCommand(0, 2);
        // String.valueOf turns a notification without text into "null" instead of throwing.
        until(app, () -> posted(app).stream().anyMatch(n -> "Welcome to the Royal Palace".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void foundBeaconPostsItsNotification() throws Exception {
        final Application app = app();
        at(app, LAT, LNG);
        start(app, server = server(), true);
        // A subscription appears once the SDK has started listening for beacons through Nearby.
        until(app, () -> !Nearby.Messages.getSubscriptions().isEmpty());
        // Reports an iBeacon with this UUID, major 1 and minor 7, which the sample data is
        // expected to match.
        Nearby.Messages.reportFound(new IBeaconId(UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), (short) 1, (short) 7));
        until(app, () -> posted(app).stream().anyMatch(n -> "Welcome to the store".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void fallbackWithoutPlayServicesMatchesAndSchedulesAlarms() throws Exception {
        final Application app = app();
        // Marks Play services unavailable, so the SDK takes the LocationManager and alarm path.
        GoogleApiAvailability.setAvailable(app, false);
        at(app, LAT, LNG);
        start(app, server = server(), true);
        until(app, () -> !posted(app).isEmpty());
        assertEquals("Welcome to Dam Square", posted(app).get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Checks for at least two alarms without tying the test to their exact number.
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() >= 2);
    }
}
