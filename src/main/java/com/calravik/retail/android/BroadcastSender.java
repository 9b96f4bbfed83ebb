/*
 * Wraps Context.sendBroadcast so that each SDK broadcast first logs its action at debug level
 * under the caller's tag.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

/** Sends the SDK's broadcasts, logging each under the sender's tag. */
public final class BroadcastSender {
    private BroadcastSender() {
    }

    public static void send(String tag, Context context, Intent intent) {
        Logger.logDebug(context, tag, "Sending broadcast: %s", intent.getAction());
        context.sendBroadcast(intent);
    }
}
