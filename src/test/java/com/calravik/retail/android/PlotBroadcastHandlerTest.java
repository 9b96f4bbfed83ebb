/*
 * Checks that PlotBroadcastHandler routes an intent to the registered IntentReceiver whose actions
 * include it, runs it away from the sending thread, and ends with both the wake lock and the
 * handed CompletionHandler released. Recorder keeps what the handler was given so the test can
 * inspect it after JobSupport.settle.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Collection;

/** An intent sent to PlotBroadcastHandler reaches the receiver naming its action, off the main thread, and its lock is released. */
@RunWith(RobolectricTestRunner.class)
public class PlotBroadcastHandlerTest {
    /**
     * Keeps the intent, lock and thread of the call it receives; it claims its own action plus a
     * ".other" variant, so each recorder lists more than one action.
     */
    static final class Recorder implements IntentReceiver {
        final String action;
        Intent intent;
        CompletionHandler lock;
        Thread thread;

        Recorder(String action) {
            this.action = action;
        }

        @Override
        public Collection<String> getActions() {
            return Arrays.asList(action, action + ".other");
        }

        @Override
        public void handleIntent(Intent intent, CompletionHandler lock) {
            this.intent = intent;
            this.lock = lock;
            this.thread = Thread.currentThread();
        }
    }

    @Test
    public void deliversToTheReceiverListingTheActionAndReleasesTheLock() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final ServiceRegistry registry = ServiceRegistry.get(context);
        final Recorder wanted = new Recorder("test.wanted");
        final Recorder other = new Recorder("test.other");
        // other is added first, so delivering by position rather than by action would reach the
        // wrong recorder.
        registry.receivers.add(other);
        registry.receivers.add(wanted);

        context.sendBroadcast(new Intent("test.wanted", null, context, PlotBroadcastHandler.class).putExtra("n", 7));
        JobSupport.settle(registry);

        assertEquals(7, wanted.intent.getIntExtra("n", 0));
        // A different thread shows the handler did not run inline on the sender.
        assertFalse(Thread.currentThread() == wanted.thread);
        assertNull(other.intent);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Acquiring after completion must throw IllegalStateException, showing the lock was closed
        // and not merely released.
        try {
            wanted.lock.acquire();
            fail("the lock should be closed");
        } catch (IllegalStateException expected) {
        }
    }
}
