/*
 * Turns a broadcast round trip into a blocking call. awaitResult registers this receiver for the
 * reply action, sends the request intent, and waits up to 10 seconds for onReceive to store the
 * value extra and signal. The lock and condition hand the result from the delivering thread to the
 * waiting one. The receiver is unregistered after the wait, and a missing or late reply yields an
 * empty list.
 */
package com.calravik.retail.android.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SyncBroadcastReceiver extends BroadcastReceiver {
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    /**
     * volatile because onReceive writes it on the delivery thread and awaitResult reads it after
     * unlocking.
     */
    private volatile List<Parcelable> result = null;

    private final String action;
    private final Context context;
    private final Intent intent;

    public SyncBroadcastReceiver(Context context, String action, Intent intent) {
        this.context = context;
        this.action = action;
        this.intent = intent;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        lock.lock();
        try {
            // Gives the extras this class's loader so its Parcelable types can be unparcelled.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            result = intent.getParcelableArrayListExtra("value");
            condition.signalAll();
        } catch (Exception e) {
            Logger.logError(context, "CaptureReceiver", "Unhandled exception", e);
        } finally {
            lock.unlock();
        }
    }

    public final Object awaitResult() {
        // registerReceiver without a handler delivers onReceive on the main thread, so waiting
        // there would block the very reply being waited for.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(
                "Cannot call this method from the main thread. " +
                "Use a background thread or an AsyncTask " +
                "to prevent blocking the main thread."
            );
        }

        IntentFilter intentFilter = new IntentFilter(action);
        context.registerReceiver(this, intentFilter);

        // The lock is taken before sending, so a reply that arrives at once waits in onReceive
        // until await releases the lock, and its signal is not lost.
        lock.lock();
        try {
            context.sendBroadcast(intent);
            // We're waiting up to 10 seconds
            condition.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller; the reply is given up as on a timeout.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
        // Unregistering after the wait stops a late reply from reaching this receiver.
        context.unregisterReceiver(this);

        return (result != null) ? result : Collections.emptyList();
    }
}
