/*
 * Wraps PendingIntent.getBroadcast so callers only supply a request code, an intent and flags.
 */
package com.calravik.retail.android.internal.platform;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Makes the broadcast PendingIntents that alarms deliver to PlotBroadcastHandler, the receiver the
 * callers' intents name.
 */
public final class PendingIntentFactory {
    private final Context context;

    public PendingIntentFactory(Context context) {
        this.context = context;
    }

    public PendingIntent create(int requestCode, Intent intent, int flags) {
        // The system treats intents that are equal by filterEquals and share a request code as one
        // PendingIntent, so the flags decide whether an existing one is reused, updated or
        // rejected.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
