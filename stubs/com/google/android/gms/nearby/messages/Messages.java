// Stand-in for Google Play services' Nearby Messages API: background subscriptions by PendingIntent, and
// reading the found/lost message back from the Intent it delivers.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Messages {
    PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options);

    PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent);

    void handleIntent(Intent intent, MessageListener listener);
}
