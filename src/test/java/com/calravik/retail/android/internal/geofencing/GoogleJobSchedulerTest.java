/*
 * Tests GoogleJobScheduler with GcmNetworkManager under Robolectric. The job-initialize intent
 * schedules the periodic and fallback tasks. When a task fires, PlotTaskService.onRunTask
 * broadcasts a job-trigger intent, and the scheduler's handleIntent maps its tag to a JobListener
 * call and reschedules any follow-up task. Periods, flex and windows are in seconds.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calravik.retail.android.PlotTaskService;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.location.JobListener;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Data update, refresh, dwell and retry jobs kept by GcmNetworkManager and run through PlotTaskService. */
@RunWith(RobolectricTestRunner.class)
public class GoogleJobSchedulerTest {
    private final PlayTestSupport t = new PlayTestSupport();
    private final SharedPreferencesSettings settings = new SharedPreferencesSettings(t.app);
    private final GoogleJobScheduler scheduler = new GoogleJobScheduler(t.app, settings);
    private final GcmNetworkManager tasks = GcmNetworkManager.getInstance(t.app);
    /**
     * Names of the listener calls, in the order handleIntent made them.
     */
    private final List<String> runs = new ArrayList<>();

    {
        scheduler.setListener(new JobListener() {
            @Override
            public void onRefresh(CompletionHandler handler) {
                runs.add("refresh");
            }

            @Override
            public void onDataUpdate(CompletionHandler handler) {
                runs.add("dataupdate");
            }
        });
    }

    /** The task fires: PlotTaskService broadcasts it and the scheduler handles that broadcast. */
    private void run(String tag) {
        // Counts earlier broadcasts so the new one is found by index, and exactly one is required
        // per run.
        final int before = t.broadcasts("com.calravik.job-trigger").size();
        Robolectric.setupService(PlotTaskService.class).onRunTask(new TaskParams(tag, null));
        final List<Intent> sent = t.broadcasts("com.calravik.job-trigger");
        assertEquals(before + 1, sent.size());
        // Handling the broadcast, not onRunTask itself, is what reaches the listener.
        scheduler.handleIntent(sent.get(before), t.lock);
    }

    private static void assertWindow(Task task, long start, long end) {
        assertEquals(start, ((OneoffTask) task).getWindowStart());
        assertEquals(end, ((OneoffTask) task).getWindowEnd());
    }

    @Test
    public void schedulesTheDataUpdateAndRefreshJobs() {
        scheduler.handleIntent(new Intent("com.calravik.job-initialize"), t.lock);

        final PeriodicTask efficient = (PeriodicTask) tasks.getTask("Plot-Efficient-Dataupdate");
        // Efficient update: every 3 hours with 30 minutes' flex, only while charging on an
        // unmetered network.
        assertEquals(3 * 3600, efficient.getPeriod());
        assertEquals(1800, efficient.getFlex());
        assertTrue(efficient.getRequiresCharging());
        assertEquals(Task.NETWORK_STATE_UNMETERED, efficient.getRequiredNetwork());
        assertEquals(PlotTaskService.class.getName(), efficient.getServiceName());
        final PeriodicTask refresh = (PeriodicTask) tasks.getTask("Plot-Refresh");
        assertEquals(3600, refresh.getPeriod());
        assertEquals(600, refresh.getFlex());
        // The fallback is a one-off task due between 4 and 6 hours out.
        assertWindow(tasks.getTask("Plot-Fallback-Dataupdate"), 4 * 3600, 6 * 3600);

        // Every data update job runs the data update and puts the fallback off again.
        for (String tag : Arrays.asList("Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate")) {
            // Cancelling first proves that the run itself schedules the fallback again, with the
            // same window.
            tasks.cancelTask("Plot-Fallback-Dataupdate", PlotTaskService.class);
            run(tag);
            assertWindow(tasks.getTask("Plot-Fallback-Dataupdate"), 4 * 3600, 6 * 3600);
        }
        run("Plot-Refresh");
        // The dwell check also calls onRefresh, and an unknown tag still broadcasts but calls
        // nothing, which gives two refresh entries.
        run("Plot-Dwell-Check");
        run("Plot-Unknown");
        assertEquals(Arrays.asList("dataupdate", "dataupdate", "refresh", "refresh"), runs);

        scheduler.cancelAll();
        assertNull(tasks.getTask("Plot-Refresh"));
        assertNull(tasks.getTask("Plot-Efficient-Dataupdate"));
    }

    @Test
    public void retriesWaitAMinuteMoreForEveryEarlierRetry() {
        scheduler.scheduleRetry(true);
        // With no earlier retries the window opens at once and closes after 600 s.
        assertWindow(tasks.getTask("Plot-Retry-Dataupdate"), 0, 600);

        // Each retry run counts itself and runs the data update.
        run("Plot-Retry-Dataupdate");
        run("Plot-Retry-Dataupdate");
        run("Plot-Retry-Dataupdate");
        assertEquals(Arrays.asList("dataupdate", "dataupdate", "dataupdate"), runs);
        scheduler.scheduleRetry(true);
        // Three retry runs were counted, so the window moves by 3 x 60 = 180 s, to 180 through
        // 780.
        assertWindow(tasks.getTask("Plot-Retry-Dataupdate"), 180, 780);
        // false cancels the pending retry instead of scheduling one.
        scheduler.scheduleRetry(false);
        assertNull(tasks.getTask("Plot-Retry-Dataupdate"));

        scheduler.scheduleDwellCheck(300);
        // A dwell check at 300 s gets a 60 s window; a delay of 0 cancels it.
        assertWindow(tasks.getTask("Plot-Dwell-Check"), 300, 360);
        scheduler.scheduleDwellCheck(0);
        assertNull(tasks.getTask("Plot-Dwell-Check"));
    }
}
