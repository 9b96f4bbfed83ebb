/*
 * Runs ScheduleJobService.onStartJob on a Robolectric-built service and checks what one scheduled
 * run does to TSConfig, BackgroundGeolocation tracking, the default EventBus and the JobScheduler.
 * With the scheduler enabled in preferences, a run sets enabled and tracking to the state in its
 * job extras. It also posts one ScheduleEvent carrying the config JSON and queues the next run
 * under the same job id. With the scheduler not enabled, the run logs a warning, stops itself,
 * posts nothing and queues nothing.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;


import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobServiceTest {
    /**
     * Filled by onSchedule through the default EventBus. Registration lasts only from setUp to
     * tearDown, so this instance receives only events posted while its own test runs.
     */
    private final List<ScheduleEvent> events = new ArrayList<>();
    private Context context;
    private TSConfig config;
    private BackgroundGeolocation bgGeo;
    private JobScheduler jobs;

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(context);
        bgGeo = BackgroundGeolocation.getInstance(context, null);
        jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    // Runs the job as the system does, with the given extras.
    private ScheduleJobService run(PersistableBundle extras) {
        // create() runs the service's onCreate before onStartJob, as the system would.
        ServiceController<ScheduleJobService> controller = Robolectric.buildService(ScheduleJobService.class).create();
        // By the JobService contract, true means the work is still in progress; the tests then
        // check that jobFinished was called.
        assertTrue(controller.get().onStartJob(new JobParameters(null, null, TSScheduleManager.JOB_ID, extras, null,
                null, 0, false, false, false, null, null, null)));
        return controller.get();
    }

    @Test
    public void schedulerEnabled_switchesTrackingPostsEventAndSchedulesNextRun() throws Exception {
        // commit writes synchronously, so the flag is stored before startOnSchedule and the run
        // read it.
        context.getSharedPreferences(TSConfig.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(TSConfig.SCHEDULER_ENABLED, true).commit();
        bgGeo.startOnSchedule();
        run(new PersistableBundle()); // no state given: off
        assertFalse(config.getEnabled());
        assertFalse(bgGeo.isTracking());
        assertEquals(1, events.size());
        // The next run's extras hold exactly one key, the state. The loop reuses that key instead
        // of naming it.
        PersistableBundle extras = jobs.getPendingJob(TSScheduleManager.JOB_ID).getExtras();
        assertEquals(1, extras.keySet().size());
        String key = extras.keySet().iterator().next();

        for (boolean state : new boolean[] {true, false}) {
            events.clear();
            // The bundle taken from the pending job is changed in place and passed as the next
            // run's extras.
            extras.putBoolean(key, state);
            ScheduleJobService service = run(extras);
            assertEquals(state, config.getEnabled());
            assertEquals(state, bgGeo.isTracking());
            assertEquals(1, events.size());
            assertEquals(state, events.get(0).isEnabled());
            // The event's state is the whole config JSON, compared as text after the run.
            assertEquals(config.toJson().toString(), events.get(0).getState().toString());
            assertEquals(state, events.get(0).getState().getBoolean(TSConfig.ENABLED));
            JobInfo next = jobs.getPendingJob(TSScheduleManager.JOB_ID);
            assertEquals(ScheduleJobService.class.getName(), next.getService().getClassName());
            assertEquals(state, next.getExtras().getBoolean(key));
            // 23 × 3 600 000 = 82 800 000 ms, so the next run must be more than 23 hours away.
            assertTrue(next.getMinLatencyMillis() > 23 * 3600_000L);
            // The job ends through jobFinished, not stopSelf.
            assertTrue(shadowOf(service).getIsJobFinished());
            assertFalse(shadowOf(service).isStoppedBySelf());
        }
        // Each run replaces the pending job under the same id, so one job remains after all three
        // runs.
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void schedulerDisabled_warnsStopsAndChangesNothing() {
        // SCHEDULER_ENABLED is not written in this test, so the run takes the disabled path.
        config.setEnabled(true);
        bgGeo.startOnSchedule();
        String before = config.toJson().toString();
        ScheduleJobService service = run(new PersistableBundle());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(config.getEnabled());
        assertEquals(before, config.toJson().toString());
        assertTrue(bgGeo.isTracking());
        assertTrue(events.isEmpty());
        assertNull(jobs.getPendingJob(TSScheduleManager.JOB_ID));
        // The warning is matched by the prefix TSLog.warn gives an empty message.
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream()
                .anyMatch(l -> l.type == Log.WARN && l.msg.startsWith(TSLog.warn(""))));
    }
}
