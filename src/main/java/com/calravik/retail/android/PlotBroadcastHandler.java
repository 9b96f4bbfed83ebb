/*
 * Receives every SDK intent and passes it to the registry's IntentReceivers. onReceive takes the
 * shared receivers, DeviceState and lock factory from ServiceRegistry. dispatch takes a lock named
 * after the action before posting, so the work stays held until the posted callback has run every
 * receiver whose actions include that action.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.notifications.NamedCallback;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.Logger;

import java.util.Collection;

/**
 * Every intent of the SDK arrives here. The receivers whose actions name it handle it on the SDK
 * thread, under a lock that is released once they return.
 */
public final class PlotBroadcastHandler extends BroadcastReceiver {
    private static final String TAG = "PlotBroadcastHandler";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final ServiceRegistry registry = ServiceRegistry.get(context);
            // Any exception while building the registry or posting is logged rather than thrown
            // out of onReceive.
            dispatch(context.getApplicationContext(), intent, registry.receivers, registry.deviceState, registry.lockFactory);
        } catch (Exception e) {
            Logger.logError(context, TAG, "Failed to handle broadcast", e);
        }
    }

    static void dispatch(final Context context, final Intent intent, final Collection<IntentReceiver> receivers,
                         final DeviceState deviceState, final LockFactory locks) {
        final String action = intent.getAction();
        // Taken before post, so the lock also covers the time until the callback runs.
        final CompletionHandler lock = locks.createLock(TAG + ":" + action);
        deviceState.post(new NamedCallback() {
            @Override
            public String getLabel() {
                return TAG + ":" + action;
            }

            @Override
            public void onComplete() {
                try {
                    boolean handled = false;
                    for (IntentReceiver receiver : receivers) {
                        // Every receiver whose actions include this action runs, not only the
                        // first, in list order and each with the same lock.
                        if (receiver.getActions().contains(action)) {
                            handled = true;
                            receiver.handleIntent(intent, lock);
                        }
                    }
                    // An action with no receiver is only logged as a warning.
                    if (!handled) {
                        Logger.logWarning(context, TAG, "No receiver for action: %s", action);
                    }
                } finally {
                    // Receivers that go on working acquired the lock themselves.
                    lock.release();
                }
            }
        });
    }
}
