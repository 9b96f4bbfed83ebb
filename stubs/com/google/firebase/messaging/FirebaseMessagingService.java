// Stand-in for Firebase Cloud Messaging's delivery to the app: Firebase starts the messaging service that the
// manifest declares, with a new push token (action com.google.firebase.messaging.NEW_TOKEN, extra "token") or
// with a data message (its data as the intent's string extras).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public abstract void onNewToken(String token);

    public abstract void onMessageReceived(RemoteMessage message);

    /**
     * Callbacks run here on the service's main thread, while Firebase calls them on a background
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
