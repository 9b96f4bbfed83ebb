/*
 * Hands out named locks from the registry's shared LockFactory, so work begun outside a broadcast
 * is held the same way as intents dispatched by PlotBroadcastHandler. get reaches the one instance
 * through ServiceRegistry.
 */
package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.util.LockFactory;

/** Work that outlives a broadcast, such as the config hook's callback, holds a lock until released. */
public final class PendingTasks {
    private final LockFactory locks;

    PendingTasks(LockFactory locks) {
        this.locks = locks;
    }

    public static PendingTasks get(Context context) {
        return ServiceRegistry.get(context).pendingTasks;
    }

    /** The returned handler holds the task open; its release ends it. */
    public CompletionHandler begin(String name) {
        return locks.createLock(name);
    }
}
