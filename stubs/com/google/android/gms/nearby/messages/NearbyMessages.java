// Stand-in for Google Play services' Nearby Messages: keeps the subscriptions (PendingIntent with options and
// filter); the host's part (the device's scanner) reports beacon sightings with reportFound/reportLost, which
// reach each subscription whose filter matches through its PendingIntent.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Play services' Messages, this stub has no publishing, no subscribe with a MessageListener
 * and no status callback; sightings reach subscribers only through reportFound and reportLost.
 */
public final class NearbyMessages implements Messages {
    private static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.FOUND";
    private static final String EXTRA_CONTENT = "com.google.android.gms.nearby.messages.CONTENT";
    private static final String EXTRA_NAMESPACE = "com.google.android.gms.nearby.messages.NAMESPACE";
    private static final String EXTRA_TYPE = "com.google.android.gms.nearby.messages.TYPE";

    private final Map<PendingIntent, SubscribeOptions> subscriptions = new LinkedHashMap<>();
    // The application (device) the subscriptions belong to; another one starts empty.
    private Context context;

    @Override
    public synchronized PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options) {
        attach(client);
        subscriptions.put(pendingIntent, options);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    @Override
    public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent) {
        attach(client);
        subscriptions.remove(pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    @Override
    public void handleIntent(Intent intent, MessageListener listener) {
        final byte[] content = intent.getByteArrayExtra(EXTRA_CONTENT);
        if (content == null) {
            return;
        }
        final Message message = new Message(content, intent.getStringExtra(EXTRA_NAMESPACE), intent.getStringExtra(EXTRA_TYPE));
        if (intent.getBooleanExtra(EXTRA_FOUND, false)) {
            listener.onFound(message);
        } else {
            listener.onLost(message);
        }
    }

    /** The current subscriptions: for the host and tests. */
    public synchronized Map<PendingIntent, SubscribeOptions> getSubscriptions() {
        return new LinkedHashMap<>(subscriptions);
    }

    /** The device sees this beacon. */
    public void reportFound(IBeaconId beacon) {
        report(beacon, true);
    }

    /** The device no longer sees this beacon. */
    public void reportLost(IBeaconId beacon) {
        report(beacon, false);
    }

    private void report(IBeaconId beacon, boolean found) {
        final Message message = beacon.toMessage();
        for (Map.Entry<PendingIntent, SubscribeOptions> subscription : getSubscriptions().entrySet()) {
            final MessageFilter filter = subscription.getValue().getFilter();
            if (filter == null || !filter.matches(beacon)) {
                continue;
            }
            final Intent intent = new Intent()
                    .putExtra(EXTRA_FOUND, found)
                    .putExtra(EXTRA_CONTENT, message.getContent())
                    .putExtra(EXTRA_NAMESPACE, message.getNamespace())
                    .putExtra(EXTRA_TYPE, message.getType());
            try {
                subscription.getKey().send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                synchronized (this) {
                    subscriptions.remove(subscription.getKey());
                }
            }
        }
    }

    private void attach(GoogleApiClient client) {
        if (!client.hasConnectedApi(Nearby.MESSAGES_API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with Nearby.MESSAGES_API");
        }
        final Context app = client.getContext().getApplicationContext();
        if (app != context) {
            subscriptions.clear();
            context = app;
        }
    }
}
