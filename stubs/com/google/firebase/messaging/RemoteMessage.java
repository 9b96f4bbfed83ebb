// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message as FirebaseMessagingService receives it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /** The message's data: the string extras of the intent it came with. */
    RemoteMessage(Bundle extras) {
        for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
            // Keeps all string extras, while Firebase's getData drops its google. and gcm. keys.
            if (extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
