/*
 * Hands out reference-counted CompletionHandler locks, each backed by its own partial wake lock
 * that is acquired at creation and released when the count drops to zero. Tracked locks from
 * createLock are stored in a synchronized map by id so getLock can find them. For those, a task
 * posted on the main looper releases a still-held wake lock after 80 seconds and then drops the
 * map entry. Untracked locks are never stored, and their 100 ms task releases the wake lock
 * unconditionally. Both kinds draw their ids from one shared counter.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.calravik.retail.android.internal.CompletionHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses PowerManager.WakeLock.
 */
public final class BroadcastLockFactory implements LockFactory {
    /**
     * Applies only to tracked locks; untracked locks use the 100 ms passed in their own
     * constructor.
     */
    private final int timeoutMs = 80 * 1000; // 80 seconds

    private final PowerManager powerManager;

    final Context context;
    final boolean debug;
    /**
     * Timeout tasks run on the main thread through this handler, so a busy main looper delays them
     * past their nominal time.
     */
    final Handler handler;
    /**
     * Only tracked locks go in here, and they leave only when their timeout task runs, not on
     * release(). Until then getLock can still return a lock whose count is already zero.
     */
    Map<Integer, BroadcastLock> locks = Collections.synchronizedMap(new HashMap<Integer, BroadcastLock>());

    /**
     * Read and incremented under synchronized(this) in nextLockId; ids start at 0 and rise by one
     * for each lock of either kind.
     */
    private int nextId = 0;

    public BroadcastLockFactory(final Context context) {
        this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        this.context = context;
        this.debug = false;

        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Be sure to always call release(), since using doesn't enforce execution.  There is a backup timeout, though. */
    @Override
    public final CompletionHandler createUntrackedLock(final String tag) {
        // Each call consumes an id even though the lock is never stored, so getLock with this id
        // returns null.
        final int id = this.nextLockId();
        return new BroadcastLock(this.newWakeLock(id), tag, id);
    }

    /** Be sure to always call release(), since using doesn't enforce execution.  There is a backup timeout, though. */
    @Override
    public final CompletionHandler createLock(final String tag) {
        final int id = this.nextLockId();
        // The byte argument only selects the tracked constructor; its value is never read.
        final BroadcastLock lock = new BroadcastLock(this.newWakeLock(id), tag, id, (byte) 0);
        this.locks.put(id, lock);

        return lock;
    }

    @Override
    public final CompletionHandler getLock(int lockId) {
        return this.locks.get(lockId);
    }

    /**
     * The count starts at 1 for the creator, acquire adds holders and release removes them. The
     * wake lock is released when the count reaches zero, and from then on acquire and release both
     * throw IllegalStateException.
     */
    final class BroadcastLock implements CompletionHandler {
        final String tag;
        final int id;
        private final PowerManager.WakeLock wakeLock;
        private final Object monitor = new Object();

        /**
         * Starts at 1 because creating the lock counts as the first hold.
         */
        int holdCount = 1;
        StackTraceElement[] acquireStack = null;
        /**
         * Set once releasing the wake lock has thrown; after that releaseWakeLock returns
         * immediately.
         */
        boolean failed = false;

        BroadcastLock(final PowerManager.WakeLock wakeLock, final String tag, final int id) {
            this.wakeLock = wakeLock;
            this.tag = tag;
            this.id = id;

            // Just release within the next 100ms if they don't release withn in time; don't bother keeping this lock.
            this.scheduleTimeout(this.wakeLock, 100, new Runnable() {
                @Override
                public void run() {
                    BroadcastLock.this.releaseWakeLock();
                }
            });
        }

        BroadcastLock(final PowerManager.WakeLock wakeLock, final String tag, final int id, final byte signatureMarker) {
            this.wakeLock = wakeLock;
            this.tag = tag;
            this.id = id;

            // Release the lock if it is still held after the timeout and stop tracking it.
            this.scheduleTimeout(this.wakeLock, timeoutMs, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Example: a lock acquired once more and released once still has a count
                        // of 1 here, so a warning is logged and the wake lock is released unless a
                        // debugger is attached.
                        if (BroadcastLock.this.holdCount > 0) {
                            Logger.logWarning(BroadcastLock.this.getFactory().context, "BroadcastLockFactory", "Lock not released on time: %s", BroadcastLock.this.tag);

                            if (BroadcastLock.this.acquireStack != null) {
                                StringBuilder builder = new StringBuilder();
                                for (StackTraceElement element : BroadcastLock.this.acquireStack) {
                                    builder.append(element.toString());
                                    builder.append("\n");
                                }

                                Logger.logDebug(BroadcastLock.this.getFactory().context, "BroadcastLockFactory", "Trace:\n%s", builder.toString());
                            }

                            // Keep the lock while a debugger is attached.
                            if (!Debug.isDebuggerConnected()) {
                                BroadcastLock.this.releaseWakeLock();
                            }
                        }

                        // Removed whether or not holders remained, so after 80 seconds getLock
                        // returns null for this id.
                        BroadcastLock.this.getFactory().locks.remove(BroadcastLock.this.id);
                    } catch (Exception e) {
                        Logger.logError(BroadcastLock.this.getFactory().context, "BroadcastLockFactory", "Failed to release lock after timeout", e);
                        BroadcastLock.this.failed = true;
                    }
                }
            });
        }

        /**
         * Called from both constructors, so the wake lock is already held and the timeout already
         * pending as soon as the lock object exists.
         */
        private void scheduleTimeout(PowerManager.WakeLock wakeLock, long timeoutValue, Runnable task) {
            if (BroadcastLockFactory.this.debug) {
                this.acquireStack = Thread.currentThread().getStackTrace();
            }

            // Acquired without a platform timeout; only the posted task or a release down to zero
            // lets it go.
            wakeLock.acquire();

            handler.postDelayed(task, timeoutValue);
        }

        @Override
        public final void acquire() {
            synchronized(this.monitor) {
                // A count of zero means the lock was fully released, and it cannot be reopened.
                if (this.holdCount == 0) {
                    throw new IllegalStateException("Lock already closed: " + this.tag);
                }

                this.holdCount += 1;
            }
        }

        @Override
        public final void release() {
            // Carries the zero-count decision out of the synchronized block, so the wake lock is
            // released outside the monitor.
            boolean noHolds = false;
            synchronized(this.monitor) {
                if (this.holdCount == 0) {
                    throw new IllegalStateException("Lock already closed: " + this.tag);
                }

                this.holdCount -= 1;
                noHolds = this.holdCount == 0;
            }

            if (noHolds) {
                this.releaseWakeLock();
            }
        }

        @Override
        public final int getId() {
            return this.id;
        }

        final void releaseWakeLock() {
            if (failed) {
                return;
            }
            try {
                this.acquireStack = null;
                // The isHeld check lets a final release and the timeout both call this without
                // releasing twice. Example: an untracked lock released at 50 ms is already not
                // held when its 100 ms task runs.
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            } catch (RuntimeException e) {
                Logger.logError(BroadcastLockFactory.this.context, "BroadcastLockFactory", "Failed to release lock", e);
                this.failed = true;
            }
        }

        final BroadcastLockFactory getFactory() {
            return BroadcastLockFactory.this;
        }
    }

    private PowerManager.WakeLock newWakeLock(int id) {
        // Each lock gets its own wake lock, named with its id; the fourth lock created is named
        // Plot-3.
        return this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Plot-" + id);
    }

    private int nextLockId() {
        synchronized(this) {
            return this.nextId++;
        }
    }
}
