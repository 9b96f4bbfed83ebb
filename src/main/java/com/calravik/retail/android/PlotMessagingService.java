/*
 * Connects Firebase Cloud Messaging to the SDK's broadcast path. Each callback becomes an explicit
 * intent to PlotBroadcastHandler, where the receivers registered for its action handle it.
 */
package com.calravik.retail.android;

import android.content.Intent;

import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/** Forwards Firebase's new push tokens and data messages to PlotBroadcastHandler. */
public final class PlotMessagingService extends FirebaseMessagingService {

    /** Stored where the data update reads it; the token manager then joins its topic. */
    @Override
    public void onNewToken(String token) {
        // Stored before the broadcast, so whichever receiver handles the refresh can already read
        // the new token.
        new SharedPreferencesSettings(this).setPushToken(token);
        send(new Intent("plot.internal.gcm_refresh"));
    }

    /** The token manager reads the message's data map from the extra "data". */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Copied into a HashMap, which is Serializable, so the map can travel as an intent extra.
        send(new Intent("plot.internal.gcm_service").putExtra("data", new HashMap<>(message.getData())));
    }

    private void send(Intent intent) {
        BroadcastSender.send("MessagingService", this, intent.setClass(this, PlotBroadcastHandler.class));
    }
}
