/*
 * Delivers one region through the NotificationStore as a one-element list, under a named lock from
 * LockFactory. The lock is held only for the duration of that call.
 */
package com.calravik.retail.android.internal.triggers;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.NotificationStore;
import com.calravik.retail.android.internal.util.LockFactory;

import java.util.Collections;

/**
 * Handles an instant geofence or beacon region at once: it is delivered on its own, skipping the
 * dwell and suppression rules of the other matches. Cooldowns still apply in delivery.
 */
public final class BeaconEventHandler {
    private final NotificationStore notifier;
    private final LockFactory locks;

    public BeaconEventHandler(NotificationStore notifier, LockFactory locks) {
        this.notifier = notifier;
        this.locks = locks;
    }

    public void handleEvent(Geofence region) {
        // A tracked lock, so an app filter handed the delivery can report back under its id.
        CompletionHandler lock = locks.createLock("InstantRegion");
        try {
            notifier.deliver(Collections.singletonList(region), lock);
        } finally {
            // Released in finally, so a deliver that throws does not leave the lock held.
            lock.release();
        }
    }
}
