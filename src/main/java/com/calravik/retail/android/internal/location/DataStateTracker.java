/*
 * Interface only: the implementation decides how and when the jobs run, and their results reach
 * the JobListener given to setListener.
 */
package com.calravik.retail.android.internal.location;

/** Schedules the data update, dwell check and retry jobs, reported to a JobListener. */
public interface DataStateTracker {
    void setListener(JobListener listener);

    /** Schedules the periodic data updates; repeating the call keeps one schedule. */
    void scheduleTasks();

    /** A delay of zero or less only cancels the pending dwell check. */
    void scheduleDwellCheck(long delaySeconds);

    /** False only cancels the pending retry. */
    void scheduleRetry(boolean retry);

    void cancelAll();
}
