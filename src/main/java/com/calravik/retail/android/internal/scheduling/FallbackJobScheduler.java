/*
 * Runs the periodic data update, the dwell check and the data update retry as AlarmScheduler
 * alarms. Each alarm is keyed by its own broadcast action to PlotBroadcastHandler, and
 * handleIntent maps those actions back to listener calls. The PendingIntents share request code 0
 * and differ only by action, so each job can be cancelled or replaced without affecting the
 * others.
 */
package com.calravik.retail.android.internal.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.location.JobBase;
import com.calravik.retail.android.internal.platform.AlarmScheduler;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Schedules data update and dwell jobs using alarms.
 */
public final class FallbackJobScheduler extends JobBase implements IntentReceiver {
    private final String tag = "FallbackJobScheduler";
    private final Context context;
    private final AlarmScheduler alarms;
    /**
     * Four hours in seconds: 14,400, the repeat period of the data update alarm.
     */
    private final int intervalSeconds = (int) TimeUnit.HOURS.toSeconds(4);

    public FallbackJobScheduler(final Context context, final AlarmScheduler alarms) {
        this.context = context;
        this.alarms = alarms;
    }

    @Override
    public void scheduleTasks() {
        // findPendingIntent returns null when the data update PendingIntent already exists.
        // Repeated calls therefore leave the running repeating alarm alone instead of restarting
        // its period.
        final PendingIntent intent = findPendingIntent("com.calravik.job.dataupdate");

        if (intent != null) {
            alarms.scheduleRepeating(intervalSeconds, intent);
        }
    }

    @Override
    public void scheduleDwellCheck(final long interval) {
        // Cancel-then-schedule keeps at most one dwell alarm; an interval of zero or less only
        // cancels.
        final PendingIntent pendingIntent = getPendingIntent("com.calravik.job.dwell");

        // Cancel any pending dwell check.
        alarms.cancel(pendingIntent);

        // Restart to reset the timer.
        if (interval > 0) {
            alarms.schedule(interval, pendingIntent);
        }
    }

    @Override
    public void scheduleRetry(boolean processFailure) {
        final PendingIntent pendingIntent = getPendingIntent("com.calravik.job.dataupdate-retry");

        alarms.cancel(pendingIntent);

        if (processFailure) {
            // 30 * 60 = 1,800 seconds. When processFailure is false, the call only clears a
            // pending retry.
            alarms.schedule(30 * 60, pendingIntent);
        }
    }

    @Override
    public void cancelAll() {
        final PendingIntent dataUpdate = getPendingIntent("com.calravik.job.dataupdate");

        if (dataUpdate != null) {
            alarms.cancel(dataUpdate);
            // Drop the PendingIntent too, or scheduleTasks would take the alarm as still set.
            dataUpdate.cancel();
        }

        final PendingIntent dwell = getPendingIntent("com.calravik.job.dwell");

        if (dwell != null) {
            alarms.cancel(dwell);
        }

        alarms.cancel(getPendingIntent("com.calravik.job.dataupdate-retry"));
    }

    private Intent createIntent(final String action) {
        return new Intent(action, null, context, PlotBroadcastHandler.class);
    }

    /**
     * @return Pending intent or null.
     */
    private PendingIntent findPendingIntent(final String action) {
        final Intent intent = createIntent(action);

        // Find if this alarm is already registered.
        // Don't reschedule if present.
        final boolean alarmRegistered = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;

        if (!alarmRegistered) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return null;
        }
    }

    private PendingIntent getPendingIntent(final String action) {
        final Intent intent = createIntent(action);
        // FLAG_UPDATE_CURRENT returns the existing matching PendingIntent or creates one, so the
        // cancel calls in this class reach the alarm set earlier for the same action.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("com.calravik.job.dataupdate", "com.calravik.job.dwell",
                "com.calravik.job.dataupdate-retry");
    }

    @Override
    public void handleIntent(Intent intent, CompletionHandler handler) {
        final String action = intent.getAction();

        if ("com.calravik.job.dataupdate".equals(action) || "com.calravik.job.dataupdate-retry".equals(action)) {
            // The regular update and the retry run the same data update path. The dwell action
            // goes to onRefresh, and any other action is ignored.
            listener.onDataUpdate(handler);
        } else if ("com.calravik.job.dwell".equals(action)) {
            listener.onRefresh(handler);
        }
    }
}
