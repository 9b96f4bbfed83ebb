package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;

import java.util.Collection;

/**
 * Notified when a refresh job or a data update job runs. Both events carry a completion handler.
 */
public interface JobListener {
    void onRefresh(CompletionHandler resultHandler);

    void onDataUpdate(CompletionHandler resultHandler);

    // listener group, dispatches all jobListener events to listener list
    final class JobListenerGroup implements JobListener {
        private final Collection<JobListener> listeners;
        private final String name = "Jobs";

        public JobListenerGroup(Collection<JobListener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public final void onRefresh(CompletionHandler resultHandler) {
            // Every listener receives the same handler, in collection order. With an empty
            // collection nothing runs. The collection is held by reference, so later changes to it
            // affect dispatch.
            for (JobListener l : this.listeners) {
                l.onRefresh(resultHandler);
            }
        }

        @Override
        public final void onDataUpdate(CompletionHandler resultHandler) {
            for (JobListener l : this.listeners) {
                l.onDataUpdate(resultHandler);
            }
        }
    }
}
