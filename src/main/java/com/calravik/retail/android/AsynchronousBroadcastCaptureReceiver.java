package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.internal.util.Logger;

import java.util.UUID;

/**
 * Used to send a broadcast message to Plot and receive the appropriate response, if any.
 * It will register itself to the receiver, based on request id, send the specified intent, as well
 * as handle the corresponding callback response.
 */
public class AsynchronousBroadcastCaptureReceiver extends BroadcastReceiver {
    private final Context context;
    private final String action;
    private final Intent intent;
    private final AsynchronousBroadcastCaptureReceiverCallback callback;
    private String requestId;

    public AsynchronousBroadcastCaptureReceiver(
            Context context,
            String action,
            Intent intent,
            AsynchronousBroadcastCaptureReceiverCallback callback) {
        this.context = context;
        this.action = action;
        this.intent = intent;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String requestId = intent.getStringExtra("requestId");
            // Responses to other requests match the same action filter. They are ignored here and
            // leave this receiver registered.
            if (this.requestId.equals(requestId)) {
                // Unregister before handling, so an exception in the callback still leaves the receiver unregistered
                intent.setExtrasClassLoader(getClass().getClassLoader());
                context.unregisterReceiver(this);
                callback.handle(intent.getStringExtra("value"));
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, so a throwing callback does not escape onReceive.
            Logger.logError(context, "AsynchronousBroadcastCaptureReceiver", "Failed to handle message", e);
        }
    }

    public void registerReceiverAndSendIntent() {
        IntentFilter filter = new IntentFilter(action);
        // A fresh UUID tags each outgoing intent, so only the response carrying the same id is
        // handled.
        this.requestId = UUID.randomUUID().toString();

        intent.putExtra("requestId", requestId);

        // Registration comes before sending, so a response that arrives immediately is not missed.
        context.registerReceiver(this, filter);

        BroadcastSender.send("AsynchronousBroadcastCaptureReceiver", context, intent);
    }

    public interface AsynchronousBroadcastCaptureReceiverCallback {
        void handle(Object result);
    }
}
