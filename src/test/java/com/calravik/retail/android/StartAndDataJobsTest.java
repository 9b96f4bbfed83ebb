/*
 * Covers starting the SDK, the config hook, data updates with retry, status requests, event
 * upload, and the request and response helper, each through the public entry points under
 * Robolectric. Outcomes are read from the ServiceRegistry settings, the regions table of
 * PlotDatabase, the tasks GcmNetworkManager has scheduled, and the events the StubServer recorded.
 * JobSupport supplies the app, server and waiting helpers. A settle or a main looper idle must run
 * before asserting on anything a broadcast triggers.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.calravik.retail.android.internal.data.PlotDatabase;
import com.calravik.stubserver.StubServer;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 1, 2, 3, 10, 15 and 17 of NOTES.md, each through the SDK as ServiceRegistry joins it. */
@RunWith(RobolectricTestRunner.class)
public class StartAndDataJobsTest {
    /**
     * Config hook that answers with a new configuration whose token is the recommended one plus
     * "-hooked", so a hooked token can be told apart from the one sent.
     */
    public static class Hook extends ConfigHookBroadcastReceiver {
        @Override
        public void loadConfig(PlotConfiguration recommended, LoadConfigCallback callback) {
            callback.loadWithConfig(new PlotConfiguration(recommended.getPublicToken() + "-hooked"));
        }
    }

    /**
     * The status request names this class in replyToClass; the status extra of the reply is kept
     * in a static field the test reads after settling.
     */
    public static class StatusReply extends BroadcastReceiver {
        static String status;

        @Override
        public void onReceive(Context context, Intent intent) {
            status = intent.getStringExtra("status");
        }
    }

    /**
     * Reads region names straight from the regions table; the cursor closes through
     * try-with-resources and the database in finally, so a failing query still closes both.
     */
    private static List<String> regionNames(Application app) {
        final List<String> names = new ArrayList<>();
        final SQLiteDatabase db = new PlotDatabase(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT name FROM regions", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        } finally {
            db.close();
        }
        return names;
    }

    /**
     * Collects the distinct event types from everything the server received; repeated types
     * collapse into one.
     */
    private static Set<String> eventTypes(StubServer server) {
        final Set<String> types = new HashSet<>();
        for (JSONObject event : server.getEvents()) types.add(event.optString("type"));
        return types;
    }

    @Test
    public void startAndConfigure() throws Exception {
        final Application app = app();
        final PlotConfiguration configuration = new PlotConfiguration("token-1");
        configuration.setMaxGeofencesMonitored(20);
        Plot.loadConfiguration(app, configuration, false, true);
        final ServiceRegistry registry = ServiceRegistry.get(app);
        settle(registry);
        // The stored token and geofence limit come from the loaded configuration, and a scheduled
        // Plot-Refresh task shows the start ran.
        assertEquals("token-1", registry.settings.getPublicToken().get());
        assertEquals(20, (int) registry.settings.getMaxGeofences().get());
        assertTrue(registry.settings.getServiceEnabled().get());
        assertNotNull(GcmNetworkManager.getInstance(app).getTask("Plot-Refresh"));
    }

    @Test
    public void configHook() throws Exception {
        final Application app = app();
        // Registered for <package>.plot.ConfigHook, so the hook intents below reach Hook.
        app.registerReceiver(new Hook(), new IntentFilter(app.getPackageName() + ".plot.ConfigHook"));
        // The first intent is a test run: its hooked result lands in getTestConfiguration, not in
        // the settings.
        app.sendBroadcast(ConfigHookBroadcastReceiver.createTestConfigHookIntent(app, new PlotConfiguration("test")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test-hooked", ConfigHookBroadcastReceiver.getTestConfiguration().getPublicToken());
        // The second turns isTest off and asks to start, so the hooked configuration is applied to
        // the settings and the service enabled.
        app.sendBroadcast(ConfigHookBroadcastReceiver.createTestConfigHookIntent(app, new PlotConfiguration("live"))
                .putExtra("isTest", false).putExtra("startPlot", true));
        final ServiceRegistry registry = ServiceRegistry.get(app);
        settle(registry);
        assertEquals("live-hooked", registry.settings.getPublicToken().get());
        assertTrue(registry.settings.getServiceEnabled().get());
    }

    @Test
    public void dataUpdateWithRetry() throws Exception {
        final Application app = app();
        // Stopped before the SDK starts, so the first data update fails and a retry task gets
        // scheduled.
        final StubServer down = server();
        down.stop();
        final ServiceRegistry registry = start(app, down, true);
        until(app, () -> GcmNetworkManager.getInstance(app).getTask("Plot-Retry-Dataupdate") != null);
        assertTrue(regionNames(app).isEmpty());
        // The replacement serves SAMPLE_DATA on the port of the stopped server, so the address the
        // SDK already holds reaches it.
        final StubServer up = new StubServer(down.getPort(), SAMPLE_DATA);
        up.start();
        later(registry, 30 * 60 * 1000); // the retry's half hour
        // Running the retry task directly, after the clock moved by its interval, makes the retry
        // happen now.
        Robolectric.setupService(PlotTaskService.class).onRunTask(new TaskParams("Plot-Retry-Dataupdate", null));
        until(app, () -> regionNames(app).contains("Dam Square"));
        assertTrue(!regionNames(app).contains("Markthal"));
        // A successful retry leaves no retry task scheduled.
        assertNull(GcmNetworkManager.getInstance(app).getTask("Plot-Retry-Dataupdate"));
        up.stop();
    }

    @Test
    public void statusRequest() throws Exception {
        final Application app = app();
        final StubServer server = server();
        final ServiceRegistry registry = start(app, server, true);
        until(app, () -> regionNames(app).contains("Dam Square"));
        // The filter's action is never broadcast here; the request names StatusReply through
        // replyToClass instead.
        app.registerReceiver(new StatusReply(), new IntentFilter("unused"));
        app.sendBroadcast(new Intent("plot.internal.get_status").setClass(app, PlotBroadcastHandler.class)
                .putExtra("replyToClass", StatusReply.class.getName()));
        settle(registry);
        assertEquals("OK", StatusReply.status);
        server.stop();
    }

    @Test
    public void eventsReachTheServer() throws Exception {
        final Application app = app();
        final StubServer server = server();
        final ServiceRegistry registry = start(app, server, true);
        // Setting up an activity and running the Plot-Refresh task give the SDK occasions for the
        // foreground and heartbeat events checked below.
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.setupService(PlotTaskService.class).onRunTask(new TaskParams("Plot-Refresh", null));
        // Stopping the service, then loading another token without starting, leads to
        // disable_service; the test waits for that event before checking the rest.
        app.sendBroadcast(new Intent("com.calravik.internal.stop_service").setClass(app, PlotBroadcastHandler.class));
        settle(registry);
        final PlotConfiguration other = new PlotConfiguration("token-2");
        Plot.loadConfiguration(app, other, false, false);
        until(app, () -> eventTypes(server).contains("disable_service"));
        for (String type : new String[] {"enable_service", "app_in_foreground", "heartbeat", "phone_state",
                "location_services_state"}) {
            assertTrue(type + " " + eventTypes(server), eventTypes(server).contains(type));
        }
        server.stop();
    }

    @Test
    public void requestAndResponse() throws Exception {
        final Application app = app();
        // One-slot array so the lambda can store the answer it is given.
        final Object[] result = new Object[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent request) {
                // Answers first with a decoy under another requestId, then with the real value
                // under the request's own requestId; only the matching answer may reach the
                // callback.
                final Intent other = new Intent("job.response").putExtra("requestId", "other").putExtra("value", "wrong");
                context.sendBroadcast(other);
                context.sendBroadcast(new Intent("job.response").putExtra("requestId", request.getStringExtra("requestId"))
                        .putExtra("value", "answer:" + request.getStringExtra("q")));
            }
        }, new IntentFilter("job.request"));
        // The capture receiver listens on job.response and sends job.request; the responder above
        // reads the requestId from that request.
        new AsynchronousBroadcastCaptureReceiver(app, "job.response", new Intent("job.request").putExtra("q", "7"),
                r -> result[0] = r).registerReceiverAndSendIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("answer:7", result[0]);
        // No receiver is left for job.response, so the capture receiver unregistered itself once
        // answered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("job.response")).isEmpty());
    }
}
