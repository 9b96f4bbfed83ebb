/*
 * Runs SDK callbacks on one dedicated HandlerThread, which the constructor starts. execute runs a
 * callback inline when it is called on that thread. Otherwise execute, post and postDelayed all go
 * through schedule, which wraps the callback in a Message and uses the callback as the message's
 * token, so cancel can remove runs that are still queued. Every run goes through run, which
 * catches a RuntimeException from the callback and logs it with the callback's label.
 */
package com.calravik.retail.android.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.notifications.NamedCallback;
import com.calravik.retail.android.internal.util.Logger;

/**
 * The SDK's one background thread. Callbacks run there one at a time, in order; a callback that
 * throws is logged and the thread goes on.
 */
public final class DeviceState {
    private final Context context;
    /**
     * Bound to the looper of the thread started in the constructor; every schedule, cancel and the
     * thread check in execute go through it.
     */
    private final Handler handler;

    public DeviceState(final Context context) {
        this.context = context;
        // The thread is started before getLooper is called, because getLooper returns null for a
        // thread that is not alive.
        final HandlerThread thread = new HandlerThread("Plot");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /** Runs the callback at once when called on the SDK thread, otherwise queues it there. */
    public void execute(final Callback callback) {
        // Running inline keeps the caller's order on the SDK thread; posting from there would run
        // the callback after everything already queued.
        if (Looper.myLooper() == this.handler.getLooper()) {
            this.run(callback);
        } else {
            this.post(callback);
        }
    }

    public void post(final Callback callback) {
        this.schedule(callback, 0);
    }

    public void postDelayed(final Callback callback, final int delayMs) {
        this.schedule(callback, delayMs);
    }

    /** Runs the callback on the SDK thread after delayMs, unless cancelled first. */
    public void schedule(final Callback callback, final int delayMs) {
        final Message message = Message.obtain(this.handler, new Runnable() {
            @Override
            public void run() {
                DeviceState.this.run(callback);
            }
        });
        // The callback is the message's token, so cancel finds it.
        message.obj = callback;
        this.handler.sendMessageDelayed(message, delayMs);
    }

    /** Drops every queued run of the callback that has not started yet. */
    public void cancel(final Callback callback) {
        // Removes only messages whose obj is this callback; a run that has already started is not
        // stopped.
        this.handler.removeCallbacksAndMessages(callback);
    }

    private void run(final Callback callback) {
        try {
            callback.onComplete();
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught, so an Error still escapes. A NamedCallback is
            // logged by its label and any other callback by its class name, which is a generated
            // name for an anonymous class.
            final String label = callback instanceof NamedCallback ? ((NamedCallback) callback).getLabel() : callback.getClass().getName();
            Logger.logError(this.context, "DeviceState", "Callback failed: " + label, e);
        }
    }
}
