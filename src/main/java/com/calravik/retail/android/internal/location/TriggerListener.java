/*
 * Each message arrives together with a CompletionHandler for the listener to report back through.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.push.PushMessage;

/** Receives the SDK's push messages. */
public interface TriggerListener {
    void onMessage(PushMessage message, CompletionHandler completion);
}
