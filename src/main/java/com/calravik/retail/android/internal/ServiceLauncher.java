/*
 * Static helper that points an intent at the app's receiver class and broadcasts it, optionally
 * holding a CompletionHandler until delivery ends.
 */
package com.calravik.retail.android.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

/** Hands an intent to one of the app's receiver classes. */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    /**
     * Broadcasts the intent to the receiver class. The lock, when given, is held until the
     * broadcast has been delivered. Without a receiver class nothing is sent.
     */
    public static void launch(String tag, final CompletionHandler lock, Intent intent, Option<Class<?>> receiverClass,
                              Context context) {
        if (receiverClass.isAbsent()) {
            Logger.logDebug(context, tag, "No receiver registered for %s", intent.getAction());
            return;
        }
        // Setting the class name makes the broadcast explicit, so only that class receives it.
        intent.setClassName(context, receiverClass.get().getName());
        if (lock == null) {
            context.sendBroadcast(intent);
            return;
        }
        // Acquired before sending, so the hold already exists when the result receiver releases
        // it; that release happens once, when the ordered broadcast completes.
        lock.acquire();
        // The result receiver runs after every receiver of the ordered broadcast.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lock.release();
            }
        }, null, Activity.RESULT_OK, null, null);
    }
}
