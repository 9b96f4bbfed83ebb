/*
 * A test gets the Application through app, starts a stub server, then calls start. start loads a
 * configuration aimed at that server and waits with settle. Afterwards the test simulates fixes
 * with at and polls with until. until keeps re-sending the fix and advancing the main looper while
 * HTTP replies arrive on other threads. push and pack build the payload a quick sync message
 * carries, and posted reads what the shadow NotificationManager recorded.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertTrue;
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
import android.util.Base64;

import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.push.Geohash;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.stubserver.StubServer;
import com.google.flatbuffers.FlatBufferBuilder;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** The host's part for the job tests: the device, the stub server and the app's start. */
public final class JobSupport {
    /**
     * Latitude and longitude in degrees.
     */
    public static final double LAT = 52.37310, LNG = 4.89250; // Dam Square, in the sample data
    /** The stub server's sample geofences. */
    public static final File SAMPLE_DATA = new File("stubs/com/calravik/stubserver/geofences.json");

    public static Application app() {
        final Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted, so fine and coarse location checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Only the network provider is enabled, matching the provider that at reports from.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return app;
    }

    /** The stub server with the sample geofences, started. */
    public static StubServer server() throws Exception {
        // Port 0, with the port in use read back through getPort by start.
        final StubServer server = new StubServer(0, SAMPLE_DATA);
        server.start();
        return server;
    }

    /** What an app does when it starts: a configuration pointing at the server, loaded and started. */
    public static ServiceRegistry start(Application app, StubServer server, boolean forceUpdate) throws Exception {
        final PlotConfiguration configuration = new PlotConfiguration("job-token");
        configuration.setBaseUrl("http://localhost:" + server.getPort());
        configuration.setDebug(true);
        // Loads the configuration the way an app would; settle then runs the work it queued.
        Plot.loadConfiguration(app, configuration, forceUpdate, true);
        final ServiceRegistry registry = ServiceRegistry.get(app);
        settle(registry);
        return registry;
    }

    /** Time passes for the SDK's match rate limit: its last match moves that many milliseconds back. */
    public static void later(ServiceRegistry registry, long millis) {
        // get needs a stored time, so call this only after a match has run.
        registry.settings.setLastMatchTime(registry.settings.getLastMatchTime().get() - millis);
    }

    /** The device reports a location from its network provider. */
    public static void at(Application app, double lat, double lng) {
        final Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy of 20 metres, with current wall and elapsed times, so the fix does not look
        // old.
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered with the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Runs the main looper and the SDK thread until both are idle. */
    public static void settle(ServiceRegistry registry) throws InterruptedException {
        // Two rounds, because work on either thread can post more work to the other.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final CountDownLatch done = new CountDownLatch(1);
            // The latch callback is queued behind earlier SDK work, so its count shows that work
            // is done.
            registry.deviceState.post(new Callback() {
                @Override
                public void onComplete() {
                    done.countDown();
                }
            });
            // Fails the test if the SDK thread does not drain within 5 seconds.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    /** Keeps the device and the SDK running (HTTP replies arrive on other threads) until the condition holds. */
    public static void until(Application app, Callable<Boolean> condition) throws Exception {
        // At most 200 rounds, each advancing the looper by 100 ms of simulated time and sleeping
        // 50 ms of real time, so about 10 s of real waiting.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            // Re-sending the fix each round feeds location requests registered since the last
            // round.
            at(app, LAT, LNG);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checks the condition once more, so a success on the last round still passes.
        assertTrue("timed out", condition.call());
    }

    /** A "plot_v2" quick sync push naming one cell with its hash. */
    public static String push(String cell, String hash) throws IOException {
        // 64 is only the initial buffer size; the builder grows as needed.
        final FlatBufferBuilder b = new FlatBufferBuilder(64);
        // An empty notifications vector, so the push names only the cell and its hash.
        final int geohash = Geohash.createGeohash(b, b.createString(cell), b.createString(hash), Geohash.createNotificationsVector(b, new int[0]));
        // The geohash vector holds this one cell; finishing the buffer comes before sizedByteArray
        // copies out the bytes in use.
        PushMessage.finishPushMessageBuffer(b, PushMessage.createPushMessage(b, PushMessage.createGeohashesVector(b, new int[] {geohash}), true));
        return pack(b.sizedByteArray());
    }

    /** A push's payload as it travels: base64 of the gzipped bytes. */
    public static String pack(byte[] bytes) throws IOException {
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream, which writes its trailer before zipped is
        // read.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(bytes);
        }
        // Base64.DEFAULT wraps long output with newlines.
        return Base64.encodeToString(zipped.toByteArray(), Base64.DEFAULT);
    }

    public static List<Notification> posted(Application app) {
        // All notifications the shadow NotificationManager currently holds.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
