/*
 * Wraps AlarmManager so callers pass delays in seconds together with a PendingIntent. Alarms count
 * from the elapsed-realtime clock, which runs from boot and includes sleep, so wall-clock changes
 * don't move them. Passing the same PendingIntent to cancel removes either kind of alarm.
 */
package com.calravik.retail.android.internal.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Sets and cancels AlarmManager alarms on the elapsed-time clock; they wake the device when due.
 */
public final class AlarmScheduler {
    private final AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    // One-off alarm delaySeconds from now.
    public void schedule(long delaySeconds, PendingIntent operation) {
        // A one-off alarm that the system may defer, so it fires at or after the delay;
        // delaySeconds 60 targets now plus 60000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(delaySeconds), operation);
    }

    // Repeating alarm, first due one interval from now.
    public void scheduleRepeating(long intervalSeconds, PendingIntent operation) {
        final long intervalMillis = TimeUnit.SECONDS.toMillis(intervalSeconds);
        // Inexact, so the system may batch firings. With intervalSeconds 900 the first run is
        // about 900000 ms from now, and later runs come about every 900000 ms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, operation);
    }

    public void cancel(PendingIntent operation) {
        alarmManager.cancel(operation);
    }
}
