/*
 * Called by SignificantLocationTrigger on significant movement, with a completion handler.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;

public interface TriggerHandler {
    void handleTrigger(CompletionHandler completionHandler);
}
