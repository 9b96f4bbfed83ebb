/*
 * Tests FallbackJobScheduler against Robolectric's shadow AlarmManager. It covers which alarms
 * scheduleTasks, scheduleDwellCheck and scheduleRetry set, and their trigger times and repeat
 * intervals in elapsed-realtime milliseconds. It also checks that each fired alarm's broadcast
 * intent, passed to handleIntent, reaches the JobListener installed in setUp. Alarms are told
 * apart only by the action of their saved intent. The listener only records which callback ran and
 * never calls its completion handler.
 */
package com.calravik.retail.android.internal.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.location.JobListener;
import com.calravik.retail.android.internal.platform.AlarmScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The data update, dwell and retry alarms of the fallback job scheduler. */
@RunWith(RobolectricTestRunner.class)
public class FallbackJobSchedulerTest {
    private ShadowAlarmManager alarms;
    private FallbackJobScheduler scheduler;
    /**
     * Names of the listener callbacks in the order handleIntent ran them; the last test sorts them
     * before comparing.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        final Context context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The scheduler shares this application context with the shadow above, so the tests read
        // the alarms it sets straight from `alarms`.
        scheduler = new FallbackJobScheduler(context, new AlarmScheduler(context));
        scheduler.setListener(new JobListener() {
            @Override
            public void onRefresh(CompletionHandler handler) {
                calls.add("refresh");
            }

            @Override
            public void onDataUpdate(CompletionHandler handler) {
                calls.add("dataupdate");
            }
        });
    }

    /**
     * Returns the one alarm whose saved intent carries this action, or null if there is none. It
     * fails the test if two alarms share the action, so adding an alarm where one should replace
     * another is caught.
     */
    private ScheduledAlarm only(String action) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertEquals("one alarm per action", null, found);
                found = alarm;
            }
        }
        return found;
    }

    /**
     * Expected trigger time from now on the elapsed-realtime clock, e.g. in(300) is
     * elapsedRealtime() plus 300 000 ms. It can equal the scheduler's own value because the shadow
     * clock stands still unless a test advances it.
     */
    private static long in(long seconds) {
        return SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(seconds);
    }

    @Test
    public void dataUpdateRepeatsEveryFourHoursAndIsNotRestartedWhilePending() {
        scheduler.scheduleTasks();
        final ScheduledAlarm first = only("com.calravik.job.dataupdate");
        // 4 * 3600 = 14 400 s, so the first run is four hours out, and the alarm repeats every 14
        // 400 000 ms.
        assertEquals(in(4 * 3600), first.triggerAtTime);
        assertEquals(TimeUnit.HOURS.toMillis(4), first.interval);

        ShadowSystemClock.advanceBy(1, TimeUnit.HOURS);
        // An hour later a second scheduleTasks keeps the pending alarm. There is still one alarm,
        // and its trigger time is unchanged rather than moved to four hours from the new now.
        scheduler.scheduleTasks();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(first.triggerAtTime, only("com.calravik.job.dataupdate").triggerAtTime);

        // Once cancelled, the next call sets it again.
        scheduler.cancelAll();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // After cancelAll the trigger is recomputed from the advanced clock, so in(4 * 3600) is
        // now one hour later than the first trigger.
        scheduler.scheduleTasks();
        assertEquals(in(4 * 3600), only("com.calravik.job.dataupdate").triggerAtTime);
    }

    @Test
    public void dwellAlarmIsReplacedAndCancelledAtZero() {
        scheduler.scheduleDwellCheck(300);
        assertEquals(in(300), only("com.calravik.job.dwell").triggerAtTime);
        // A second dwell check replaces the first, since only() would fail on two alarms with this
        // action. An interval of 0 marks it as a one-shot alarm.
        scheduler.scheduleDwellCheck(600);
        assertEquals(in(600), only("com.calravik.job.dwell").triggerAtTime);
        assertEquals(0, only("com.calravik.job.dwell").interval);
        // Zero seconds cancels the dwell alarm instead of firing it at once.
        scheduler.scheduleDwellCheck(0);
        assertEquals(null, only("com.calravik.job.dwell"));
    }

    @Test
    public void retryFiresThirtyMinutesOutAndFalseCancelsIt() {
        scheduler.scheduleRetry(true);
        // 30 * 60 = 1800 s ahead.
        assertEquals(in(30 * 60), only("com.calravik.job.dataupdate-retry").triggerAtTime);
        scheduler.scheduleRetry(false);
        // Checking the total count shows that false leaves no alarm of any action.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmsAreBroadcastsToTheHandlerThatReachHandleIntent() {
        scheduler.scheduleTasks();
        scheduler.scheduleDwellCheck(60);
        scheduler.scheduleRetry(true);
        // One alarm for each of the three actions: data update, dwell and retry.
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
            final Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(PlotBroadcastHandler.class.getName(), fired.getComponent().getClassName());
            assertTrue(scheduler.getActions().contains(fired.getAction()));
            // handleIntent is called with null as its second argument.
            scheduler.handleIntent(fired, null);
        }
        // Data update and retry run onDataUpdate; the dwell check runs onRefresh.
        calls.sort(null);
        assertEquals(List.of("dataupdate", "dataupdate", "refresh"), calls);
    }
}
