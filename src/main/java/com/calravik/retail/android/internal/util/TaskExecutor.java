package com.calravik.retail.android.internal.util;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Compatibility wrapper for AsyncTask.
 */
public final class TaskExecutor {
    /**
     * Runs the task on the thread pool executor where the platform supports it.
     */
    public static <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        // executeOnExecutor exists only from API 11. From that version on, plain execute runs
        // tasks one at a time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            task.execute(params);
        else
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
