/*
 * Drives the SDK end to end under Robolectric against a stub server to check what a geofence match
 * leads to: a posted notification, a geotrigger handed to the app, a filtered notification, a
 * click that opens the landing page, and the lists of nearest and sent notifications. Each test
 * sets up the app, location and server through the JobSupport helpers. It then waits on a
 * condition or settles the ServiceRegistry before asserting. The two static receivers stand in for
 * the host app's handlers and share the static received field with the tests, so receiver() must
 * register one before the SDK starts.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.SyncBroadcastReceiver;
import com.calravik.stubserver.StubServer;
import com.google.android.gms.gcm.TaskParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Jobs 4-8 and 16 of NOTES: match, geotriggers, filter, click, listing, debug notifications and logging. */
@RunWith(RobolectricTestRunner.class)
public class MatchAndNotificationJobsTest {
    /**
     * JSON object left open after the radius, so each test appends its own message, data and flags
     * plus the closing brace before handing it to serve.
     */
    static final String DAM = "{\"id\": \"dam\", \"name\": \"Dam\", \"latitude\": 52.37308, \"longitude\": 4.892453, \"radius\": 150, ";
    /**
     * Written by whichever receiver runs and read by the conditions the tests poll, hence
     * volatile; being static it outlives a test, which is why receiver() resets it to null.
     */
    static volatile ArrayList<Parcelable> received;
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Plays the app's geotrigger handler: it keeps the delivered list, then answers
     * PlotBroadcastHandler with that same list as both the handled and the full set, so every
     * delivered geotrigger is marked handled.
     */
    public static class HandleGeotriggers extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent.getParcelableArrayListExtra("geotriggers");
            context.sendBroadcast(new Intent("com.calravik.internal.markGeotriggersHandled").setClass(context, PlotBroadcastHandler.class)
                    .putParcelableArrayListExtra("geotriggersHandled", received).putParcelableArrayListExtra("geotriggersAll", received));
        }
    }

    /**
     * Plays the app's notification filter: it prefixes the first notification's message with
     * "Filtered: " and returns the list as both selected and all, so each one is still shown; an
     * empty list would make get(0) throw.
     */
    public static class FilterNotifications extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent.getParcelableArrayListExtra("notifications");
            ((FilterableNotification) received.get(0)).setMessage("Filtered: " + ((FilterableNotification) received.get(0)).getMessage());
            context.sendBroadcast(new Intent("com.calravik.internal.showNotifications").setClass(context, PlotBroadcastHandler.class)
                    .putParcelableArrayListExtra("notificationsSelected", received).putParcelableArrayListExtra("notificationsAll", received));
        }
    }

    /**
     * Wraps the region objects in a JSON array, writes them to a temp file that is deleted on
     * exit, and starts a StubServer over that file; the caller owns the server and must stop it,
     * which the tests do by keeping it in the server field for stop().
     */
    static StubServer serve(String regions) throws Exception {
        final File file = File.createTempFile("regions", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ("[" + regions + "]").getBytes(StandardCharsets.UTF_8));
        final StubServer server = new StubServer(0, file);
        server.start();
        return server;
    }

    /**
     * Makes the receiver reachable two ways: the package manager shadow learns the component and
     * its filter, and an instance is registered for the action built as package name + ".plot." +
     * simple name, e.g. <package>.plot.HandleGeotriggers.
     */
    static void receiver(Application app, Class<? extends BroadcastReceiver> type) throws Exception {
        final ComponentName name = new ComponentName(app, type);
        final IntentFilter filter = new IntentFilter(app.getPackageName() + ".plot." + type.getSimpleName());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(name, filter);
        app.registerReceiver(type.newInstance(), filter);
        // Reset last, so a value left by an earlier test cannot satisfy a later until(received !=
        // null).
        received = null;
    }

    /**
     * Asks PlotBroadcastHandler for "list_" + what and returns the reply cast to the caller's
     * element type. awaitResult blocks, so it runs on its own thread while this thread keeps
     * feeding the location and settling the registry every 20 ms until the reply arrives; the loop
     * has no timeout.
     */
    @SuppressWarnings("unchecked")
    static <T> List<T> list(Application app, ServiceRegistry registry, String what) throws Exception {
        final String action = "com.calravik.internal.list_" + what;
        final FutureTask<Object> task = new FutureTask<>(() -> new SyncBroadcastReceiver(app, action + "_response",
                new Intent(action).setClass(app, PlotBroadcastHandler.class)).awaitResult());
        new Thread(task).start();
        while (!task.isDone()) {
            at(app, LAT, LNG);
            settle(registry);
            Thread.sleep(20);
        }
        return (List<T>) task.get();
    }

    /**
     * Reads the notification's body text; a notification without EXTRA_TEXT would throw here.
     */
    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void geofenceMatchPostsTheNotification() throws Exception {
        final Application app = app();
        server = server();
        at(app, LAT, LNG);
        start(app, server, true);
        until(app, () -> !posted(app).isEmpty());
        assertEquals("Welcome to Dam Square", text(posted(app).get(0)));
    }

    @Test
    public void aJobMatchesOnlyThirtySecondsAfterTheLastMatch() throws Exception {
        final Application app = app();
        server = server();
        at(app, LAT, LNG);
        final ServiceRegistry registry = start(app, server, true);
        until(app, () -> !posted(app).isEmpty());
        later(registry, 20_000); // the start's match was 20 s (and the test's few seconds) ago
        // Read after the 20 s advance, so a task run that matched would have to move it.
        final long last = registry.settings.getLastMatchTime().get();
        // Only 20 s have passed since the last match, so this data update run must not match and
        // the stored time stays equal.
        Robolectric.setupService(PlotTaskService.class).onRunTask(new TaskParams("Plot-Efficient-Dataupdate", null));
        settle(registry);
        assertEquals(last, (long) registry.settings.getLastMatchTime().get());
        // Another 10 s makes the gap 30 s, and the same task run is then expected to match and
        // move the time forward.
        later(registry, 10_000);
        Robolectric.setupService(PlotTaskService.class).onRunTask(new TaskParams("Plot-Efficient-Dataupdate", null));
        until(app, () -> registry.settings.getLastMatchTime().get() > last);
    }

    @Test
    public void geotriggerGoesToTheAppsHandlerAndIsMarkedHandled() throws Exception {
        final Application app = app();
        receiver(app, HandleGeotriggers.class);
        // The data template contains {geofenceLabel}; the assertion below expects the delivered
        // data to read dam-Dam.
        server = serve(DAM + "\"message\": \"Dam\", \"data\": \"dam-{geofenceLabel}\", \"isGeotrigger\": true}");
        at(app, LAT, LNG);
        final ServiceRegistry registry = start(app, server, true);
        until(app, () -> received != null);
        assertEquals("dam-Dam", ((Geotrigger) received.get(0)).getData());
        // Settled so the handled mark sent back by HandleGeotriggers is stored before the sent
        // geotriggers are listed.
        settle(registry);
        final List<SentNotification> sent = list(app, registry, "sent_geotriggers");
        assertEquals("dam", sent.get(0).getGeofenceId());
        // A set dateOpened on the geotrigger is how the handled mark shows up.
        assertNotNull("handled", sent.get(0).getDateOpened());
        // The geotrigger went to the app's handler instead of being posted as a notification.
        assertTrue(posted(app).isEmpty());
    }

    @Test
    public void notificationFilterRewritesTheShownNotification() throws Exception {
        final Application app = app();
        receiver(app, FilterNotifications.class);
        // With FilterNotifications registered, the posted text must be the filter's rewrite, not
        // the message the server sent.
        server = serve(DAM + "\"message\": \"Hello Dam\", \"data\": \"https://example.com/dam\"}");
        at(app, LAT, LNG);
        start(app, server, true);
        until(app, () -> !posted(app).isEmpty());
        assertEquals("Filtered: Hello Dam", text(posted(app).get(0)));
    }

    @Test
    public void clickOpensTheLandingPageAndRecordsTheView() throws Exception {
        final Application app = app();
        server = server();
        at(app, LAT, LNG);
        final ServiceRegistry registry = start(app, server, true);
        until(app, () -> !posted(app).isEmpty());
        // Sending the content intent stands in for a tap; settling lets the SDK handle it before
        // the started activity is read.
        posted(app).get(0).contentIntent.send();
        settle(registry);
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/dam", opened.getDataString());
        final Long viewed = ((SentNotification) list(app, registry, "sent_notifications").get(0)).getDateOpened();
        assertNotNull("viewed", viewed);
        // The 5 ms pause means a second recording of the open would give a different timestamp, so
        // the equality below shows the first open time is kept while the page still opens again.
        Thread.sleep(5);
        posted(app).get(0).contentIntent.send();
        settle(registry);
        assertEquals("https://example.com/dam", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(viewed, ((SentNotification) list(app, registry, "sent_notifications").get(0)).getDateOpened());
    }

    @Test
    public void listsNearestAndSentNotificationsAndClearsThem() throws Exception {
        final Application app = app();
        server = server();
        at(app, LAT, LNG);
        final ServiceRegistry registry = start(app, server, true);
        until(app, () -> !posted(app).isEmpty());
        // Nearest and sent notifications are separate requests; only one notification was posted,
        // so the sent list must hold exactly one entry.
        final List<FilterableNotification> nearest = list(app, registry, "nearest_notifications");
        assertEquals("Welcome to Dam Square", nearest.get(0).getMessage());
        final List<SentNotification> sent = list(app, registry, "sent_notifications");
        assertEquals(1, sent.size());
        assertEquals("Welcome to Dam Square", sent.get(0).getMessage());
        // Clearing is a broadcast with no reply; settle lets it run before the list is requested
        // again.
        app.sendBroadcast(new Intent("com.calravik.internal.clear_sent_notifications").setClass(app, PlotBroadcastHandler.class));
        settle(registry);
        assertTrue(list(app, registry, "sent_notifications").isEmpty());
    }

    @Test
    public void emulatorTestingShowsTheDebugNotificationAndLogsToTheFile() throws Exception {
        final Application app = app();
        // Debug together with emulator testing makes the SDK post its own notice and write its log
        // to plot-log/plot.log under the app's files directory.
        final PlotConfiguration configuration = new PlotConfiguration("job-token");
        configuration.setDebug(true);
        configuration.setEmulatorTesting(true);
        Plot.loadConfiguration(app, configuration, false, true);
        settle(ServiceRegistry.get(app));
        assertEquals("You are using a emulator test (uses more battery)", text(posted(app).get(0)));
        final String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "plot-log/plot.log").toPath()), StandardCharsets.UTF_8);
        // The whole log is the failure message, so a missing line can be read straight from the
        // output.
        assertTrue(log, log.contains("D/SettingsService: Enabling Plot plugin."));
    }
}
