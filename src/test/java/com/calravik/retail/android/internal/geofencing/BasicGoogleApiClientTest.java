/*
 * Drives the shared Play services client from PlayTestSupport through its connection callbacks and
 * checks what it exposes. The first test ties getConnectedClient to Play services availability.
 * The second counts "Failed to connect" errors through a replaced Logger.errorSink, to show that
 * reconnect attempts stop after five until onConnected restores the budget. Both tests change
 * global state, which tearDown puts back.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import com.calravik.retail.android.internal.core.LogSink;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The shared Play services client: connected only while Play services are there, reconnecting on a budget. */
@RunWith(RobolectricTestRunner.class)
public class BasicGoogleApiClientTest {
    private final PlayTestSupport t = new PlayTestSupport();
    private final AtomicInteger connectFailures = new AtomicInteger();
    /**
     * The error sink in place before the test, kept so tearDown can restore it.
     */
    private final LogSink sink = Logger.errorSink;

    @After
    public void tearDown() {
        // Availability and the error sink are static, so leaving them changed would leak into
        // later tests.
        GoogleApiAvailability.setAvailable(t.app, true);
        Logger.errorSink = sink;
    }

    @Test
    public void connectsOnlyWhilePlayServicesAreAvailable() {
        assertTrue(new GeofenceSupport(t.app).isAvailable());
        assertTrue(t.client.getConnectedClient().get().isConnected());

        GoogleApiAvailability.setAvailable(t.app, false);
        assertFalse(new GeofenceSupport(t.app).isAvailable());
        // A suspension while Play services are unavailable must leave getConnectedClient empty.
        t.client.onConnectionSuspended(2); // the connection is lost
        assertTrue(t.client.getConnectedClient().isAbsent());
    }

    @Test
    public void reconnectsAtMostFiveTimesBetweenConnections() throws Exception {
        Logger.errorSink = new LogSink() {
            @Override
            public void logDebug(String label, String message, Option<Throwable> throwable) {
            }

            @Override
            public void logWarning(String label, String message, Option<Throwable> throwable) {
            }

            @Override
            public void logError(String label, String message, Option<Throwable> throwable) {
                if (message.startsWith("Failed to connect")) {
                    connectFailures.incrementAndGet();
                }
            }
        };
        GoogleApiAvailability.setAvailable(t.app, false);
        final ConnectionResult resolvable = new ConnectionResult(4,
                PendingIntent.getBroadcast(t.app, 0, new Intent("resolve"), 0), "Sign in required");
        final ConnectionResult fatal = new ConnectionResult(16, null, "API unavailable");

        // Eight failures in all: one without a resolution intent, then seven with one; only five
        // attempts may be logged.
        t.client.onConnectionFailed(fatal);
        for (int i = 0; i < 7; i++) {
            t.client.onConnectionFailed(resolvable);
        }
        // Errors arrive off the test thread, so the count is polled; the 200 ms pause then gives a
        // stray sixth attempt time to show up.
        PlayTestSupport.await(() -> connectFailures.get() == 5);
        Thread.sleep(200);
        assertEquals(5, connectFailures.get());

        // A connection restores the budget.
        t.client.onConnected(null);
        // With the budget restored, a single further failure brings the count to six.
        t.client.onConnectionFailed(resolvable);
        PlayTestSupport.await(() -> connectFailures.get() == 6);
    }
}
