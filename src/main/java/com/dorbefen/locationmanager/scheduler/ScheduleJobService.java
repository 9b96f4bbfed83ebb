/*
 * Android job that, when the scheduler is enabled, turns location tracking on or off according to
 * a boolean in the job's extras, stores that state in TSConfig, posts a ScheduleEvent on the
 * default EventBus and has TSScheduleManager schedule the next run. With the scheduler disabled it
 * logs a warning, stops and finishes.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The extras key comes from a literal passed through both decode() methods, whose
        // keystreams hash this class and method name, so moving these calls elsewhere changes the
        // key.
        Boolean enabled = jobParameters.getExtras()
                .getBoolean(ScheduleJobService$ScheduleJobService.decode(ScheduleJobService$TSScheduleManager.decode("")));
        TSLog.logger.debug("");

        TSConfig config = TSConfig.getInstance(getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), new Intent());

        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleJobService.decode(ScheduleJobService$TSScheduleManager.decode(""))));
            stopSelf();
            jobFinished(jobParameters, false);
            return true;
        }
        TSLog.logger.info(TSLog.header(ScheduleJobService$ScheduleJobService.decode(ScheduleJobService$TSScheduleManager.decode(""))
                + enabled));

        config.setEnabled(enabled);

        // 1.  Turn on/off tracking services if necessary.
        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        // 2.  Post the schedule event to its subscribers.
        EventBus.getDefault().post(new ScheduleEvent(enabled, config.toJson()));

        // 3.  Schedule the next event.
        TSScheduleManager.getInstance(this).scheduleNext(Calendar.getInstance(Locale.US), config.getEnabled());

        // Finished before returning true, with false so this run is not retried.
        jobFinished(jobParameters, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        TSLog.logger.debug("");
        // Returning true asks the system to reschedule the job when it is stopped early.
        return true;
    }
}
