package com.calravik.retail.android.internal.geofencing;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.notifications.NamedCallback;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Delivers PendingResult outcomes on the DeviceState dispatcher instead of the thread Play
 * Services calls back on, so callbacks run where the rest of the state is handled.
 */
final class GoogleThreadRunner {

    /**
     * When set, <code>execute()</code> waits for the result and calls the callback on the calling thread
     * instead of posting it to the dispatcher.
     */
    private boolean synchronous = false;

    final Context context;
    final DeviceState dispatcher;

    public GoogleThreadRunner(Context context, DeviceState dispatcher) {
        Preconditions.checkNotNull(dispatcher);
        this.context = context;
        this.dispatcher = dispatcher;
    }

    /**
     * In synchronous mode, await() blocks the caller until the result arrives, and cb runs on that
     * thread.
     */
    public <T extends Result> void execute(PendingResult<T> res, final Callback<T> cb) {
        Preconditions.checkNotNull(cb);

        if (synchronous) {
            cb.onResult(res.await());
            return;
        }

        res.setResultCallback(new ResultCallback<T>() {
            @Override
            public void onResult(final T result) {
                dispatcher.post(new NamedCallback() {
                    @Override
                    public void onComplete() {
                        cb.onResult(result);
                    }

                    @Override
                    public String getLabel() {
                        // The callback's class name identifies which operation the posted work
                        // belongs to.
                        return "GoogleDatabaseThreadRunnerAdapter:" + cb.getClass().getName();
                    }
                });
            }
        });
    }

    /**
     * Failures are only logged. The caller gets no signal of success or failure.
     */
    public <T extends Result> void executeWithDefaultCallback(PendingResult<T> res) {
        execute(res, new Callback<T>() {
            @Override
            public void onResult(T r) {
                final Status status = r.getStatus();

                // status is not really documented to be able to be null, but just in case.
                if (status != null && !status.isSuccess()) {
                    Logger.logWarning(context, "GoogleThreadRunner", "Failed to perform Google Play Services operation: {} - {}", status.getStatusCode(), status.getStatusMessage());
                }
            }
        });
    }

    /**
     * Callbacks implement this instead of Play services' ResultCallback so they are only ever
     * invoked after the hop onto the dispatcher.
     */
    interface Callback<T> {
        void onResult(T result);
    }
}
