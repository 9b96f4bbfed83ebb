package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;

import java.util.Collection;

/**
 * Notified when a job starts and when it stops. Both events carry a completion handler.
 */
public interface JobListener {
    void onJobStart(CompletionHandler resultHandler);

    void onJobStop(CompletionHandler resultHandler);

    // listener group, dispatches all jobListener events to listener list
    final class JobListenerGroup implements JobListener {
        private final Collection<JobListener> listeners;
        private final String name = "Jobs";

        public JobListenerGroup(Collection<JobListener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public final void onJobStart(CompletionHandler resultHandler) {
            // Every listener receives the same handler, in collection order. With an empty
            // collection nothing runs. The collection is held by reference, so later changes to it
            // affect dispatch.
            for (JobListener l : this.listeners) {
                l.onJobStart(resultHandler);
            }
        }

        @Override
        public final void onJobStop(CompletionHandler resultHandler) {
            for (JobListener l : this.listeners) {
                l.onJobStop(resultHandler);
            }
        }
    }
}
