/*
 * Declares parts that name the intent actions they handle and process each matching intent while
 * holding the given completion lock.
 */
package com.calravik.retail.android.internal;

import android.content.Intent;

import java.util.Collection;

/** A part that handles the intents whose actions it names; the lock is held while it works. */
public interface IntentReceiver {
    Collection<String> getActions();

    void handleIntent(Intent intent, CompletionHandler lock);
}
