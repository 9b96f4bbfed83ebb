/*
 * Tests the CompletionHandlers made by BroadcastLockFactory, each backed by a wake lock. A lock
 * from createLock holds its wake lock from creation until its holds are all released or its
 * timeout passes, and is then closed and no longer returned by getLock. A lock from
 * createUntrackedLock is never returned by getLock and times out sooner. Time is moved on by
 * idling the main looper.
 */
package com.calravik.retail.android.internal.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import com.calravik.retail.android.internal.CompletionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BroadcastLockFactoryTest {
    private final BroadcastLockFactory factory = new BroadcastLockFactory(RuntimeEnvironment.getApplication());

    /**
     * Passes only if the call throws IllegalStateException, and fails the test if it returns
     * normally.
     */
    private static void fails(Runnable call) {
        try {
            call.run();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void wakeLockIsReleasedWhenTheLastHoldIsReleasedAndTheLockThenClosed() {
        CompletionHandler lock = factory.createLock("t");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Creation counts as one hold, so after an extra acquire it takes two releases before the
        // wake lock drops.
        lock.acquire();
        lock.release();
        assertTrue(wakeLock.isHeld());
        lock.release();
        assertFalse(wakeLock.isHeld());
        // Once closed, the lock rejects both acquire and release.
        fails(lock::acquire);
        fails(lock::release);
    }

    @Test
    public void untrackedLockLastsAboutAHundredMillisTrackedOneEightySeconds() {
        CompletionHandler untracked = factory.createUntrackedLock("u");
        PowerManager.WakeLock untrackedWake = ShadowPowerManager.getLatestWakeLock();
        CompletionHandler tracked = factory.createLock("t");
        PowerManager.WakeLock trackedWake = ShadowPowerManager.getLatestWakeLock();
        // The extra hold on the tracked lock does not stop its timeout below from releasing it.
        tracked.acquire();
        assertNull(factory.getLock(untracked.getId()));
        idle(99);
        assertTrue(untrackedWake.isHeld());
        // The untracked wake lock is released at exactly 99 + 1 = 100 ms.
        idle(1);
        assertFalse(untrackedWake.isHeld());
        // 100 + 79 899 = 79 999 ms, so the tracked lock is still held and still registered; one
        // more millisecond, at 80 000 ms, releases and unregisters it.
        idle(79_899);
        assertTrue(trackedWake.isHeld());
        assertSame(tracked, factory.getLock(tracked.getId()));
        idle(1);
        assertFalse(trackedWake.isHeld());
        assertNull(factory.getLock(tracked.getId()));
    }
}
