/*
 * Interface only: each call reports its end through the given CompletionHandler, and triggers go
 * to the TriggerHandler from setHandler.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;

/** Starts and stops the significant-location-change trigger. */
public interface JobScheduler {
    void setHandler(TriggerHandler handler);

    void startMonitoring(int radius, CompletionHandler completion);

    void stopMonitoring(CompletionHandler completion);
}
