/*
 * Turns a time and an enabled flag into one JobInfo for ScheduleJobService and hands it to the
 * system JobScheduler. There is one instance per application context. The flag travels in a
 * PersistableBundle, because job extras must be persistable.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.Calendar;

// Schedules ScheduleJobService's next run through JobScheduler, a day after the given time, carrying
// the tracking state under the key the service reads.
public class TSScheduleManager {
    /**
     * A fixed id, so scheduling again replaces the pending job instead of adding another.
     */
    static final int JOB_ID = 0x75c4e;

    private static TSScheduleManager instance;

    private final Context context;

    private TSScheduleManager(Context context) {
        this.context = context;
    }

    // One per application.
    public static synchronized TSScheduleManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance.
        if (instance == null || instance.context != app) {
            instance = new TSScheduleManager(app);
        }
        return instance;
    }

    public void scheduleNext(Calendar now, boolean enabled) {
        // Cloned, so that add does not move the caller's Calendar.
        Calendar next = (Calendar) now.clone();
        // Adding a day rolls over month and year ends.
        next.add(Calendar.DAY_OF_MONTH, 1);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(ScheduleJobService$ScheduleJobService.decode(ScheduleJobService$TSScheduleManager.decode("")),
                enabled);
        // The latency is measured from the current clock, not from now. Example: a now one hour in
        // the past gives a latency of about 23 hours.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleJobService.class))
                .setMinimumLatency(next.getTimeInMillis() - System.currentTimeMillis())
                .setExtras(extras)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }
}
