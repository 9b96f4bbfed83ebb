package com.calravik.retail.android.internal.geofencing;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.calravik.retail.android.PlotTaskService;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.location.JobBase;
import com.calravik.retail.android.internal.util.Logger;

import java.util.Arrays;
import java.util.Collection;

/**
 * Schedules the background jobs using the Google Play services GcmNetworkManager.
 */
public final class GoogleJobScheduler extends JobBase implements IntentReceiver {

	private final String TAG = "GoogleJobScheduler";
	private final Context context;
	private final int efficientPeriodSeconds = 3 * 60 * 60; // 3 hours
	private final int efficientFlexSeconds = 30 * 60; // 30 minutes
	private static final int fallbackPeriodSeconds = 4 * 60 * 60; // 4 hours
   	private static final int fallbackWindowSeconds = 6 * 60 * 60; // 6 hours
   	private final int refreshPeriodSeconds = 1 * 60 * 60; // 1 hour
 	private final int retryFlexSeconds = 10 * 60; // 10 minutes
	private final int dwellWindowSeconds = 60;
	private final int refreshFlexSeconds = 10 * 60; // 10 minutes

	private final Settings settings;

	public GoogleJobScheduler(Context context, Settings settings) {
		this.context = context;
		this.settings = settings;
	}

	/**
	 * Registers the two periodic jobs and the one-off fallback. setUpdateCurrent makes a repeat
	 * call replace the existing jobs with the same tag instead of adding more, so the
	 * job-initialize intent can call this every time.
	 */
	@Override
	public void scheduleTasks() {
		final GcmNetworkManager manager = GcmNetworkManager.getInstance(context);

		final PeriodicTask efficientTask = new PeriodicTask.Builder()
				// require an unmetered network connection
				.setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
				// schedule based on charging status
				.setRequiresCharging(true)
				// tasks are associated with a Service class
				.setService(PlotTaskService.class)
				// persists after reboot
				.setPersisted(true)
				// update current, even if already scheduled
				.setUpdateCurrent(true)
				// invoke every three hours
				.setPeriod(efficientPeriodSeconds)
				// give it a necessary tag
				.setTag("Plot-Efficient-Dataupdate")
				// half hour flexibility
				.setFlex(efficientFlexSeconds)
				.build();

		// The efficient job runs only while charging on an unmetered network, so the one-off
		// fallback below covers devices that rarely meet both conditions.
		manager.schedule(efficientTask);

		// one-time fallback for the efficient job
		scheduleFallback(manager);

		final PeriodicTask refreshTask = new PeriodicTask.Builder()
				// run regardless of the network state
				.setRequiredNetwork(Task.NETWORK_STATE_ANY)
				// schedule based on charging status
				.setRequiresCharging(false)
				// tasks are associated with a Service class
				.setService(PlotTaskService.class)
				// persists after reboot
				.setPersisted(true)
				// update current, even if already scheduled
				.setUpdateCurrent(true)
				// invoke once an hour
				.setPeriod(refreshPeriodSeconds)
				// give it a necessary tag
				.setTag("Plot-Refresh")
				// ten minutes flexibility
				.setFlex(refreshFlexSeconds)
				.build();

		manager.schedule(refreshTask);
	}

	@Override
	public void cancelAll() {
		final GcmNetworkManager manager = GcmNetworkManager.getInstance(context);
		manager.cancelAllTasks(PlotTaskService.class);
	}

	/**
	 * Errors are logged and swallowed, so cancelling never throws into the callers that turn a job
	 * off.
	 */
	private void cancelTask(String tag) {
		try {
			GcmNetworkManager.getInstance(context).cancelTask(tag, PlotTaskService.class);
		} catch (Exception e) {
			Logger.logError(context, TAG, "Failed to cancel task", e);
		}
	}

	@Override
	public void scheduleDwellCheck(long delaySeconds) {
		// A delay of zero or less cancels any pending dwell check instead of scheduling one.
		if (delaySeconds <= 0) {
			cancelTask("Plot-Dwell-Check");
			return;
		}

		final GcmNetworkManager manager = GcmNetworkManager.getInstance(context);
		// The task runs between delaySeconds and delaySeconds + 60, e.g. a delay of 300 gives a
		// 300 to 360 second window.
		final OneoffTask task = new OneoffTask.Builder()
				// require network connection
				.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
				// schedule based on charging status
				.setRequiresCharging(false)
				// tasks are associated with a Service class
				.setService(PlotTaskService.class)
				// persists after reboot
				.setPersisted(true)
				// update current, even if already scheduled
				.setUpdateCurrent(true)
				// give it a necessary tag
				.setTag("Plot-Dwell-Check")
				// the time window to execute the task
				.setExecutionWindow(delaySeconds, delaySeconds + dwellWindowSeconds)
				.build();
		manager.schedule(task);
	}

	@Override
	public void scheduleRetry(boolean retry) {
		// Passing false cancels any pending retry instead of scheduling one.
		if (!retry) {
			cancelTask("Plot-Retry-Dataupdate");
			return;
		}

		// wait one minute for every earlier retry
		final int retryWindow = settings.getRetryCount().orElse(0)*60;
		// With 3 earlier retries the window is 180 to 780 seconds (180 + 600). With no count yet
		// it starts at 0 to 600.

		final GcmNetworkManager manager = GcmNetworkManager.getInstance(context);
		final OneoffTask task = new OneoffTask.Builder()
				// require network connection
				.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
				// schedule based on charging status
				.setRequiresCharging(false)
				// tasks are associated with a Service class
				.setService(PlotTaskService.class)
				// persists after reboot
				.setPersisted(true)
				// update current, even if already scheduled
				.setUpdateCurrent(true)
				// give it a necessary tag
				.setTag("Plot-Retry-Dataupdate")
				// the time window to execute this job
				.setExecutionWindow(retryWindow, retryWindow + retryFlexSeconds)
				.build();
		manager.schedule(task);
	}

	/**
	 * Schedules a one-time fallback data update job that does not require charging.
	 */
	private static void scheduleFallback(GcmNetworkManager manager) {
		// The window is 4 to 6 hours from now. Because each data update job reschedules this task
		// with setUpdateCurrent, it only fires when no data update has run for that long.
		final OneoffTask fallbackTask = new OneoffTask.Builder()
				// require network connection
				.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
				// schedule based on charging status. We'll disregard the charging state
				.setRequiresCharging(false)
				// tasks are associated with a Service class
				.setService(PlotTaskService.class)
				// persists after reboot
				.setPersisted(true)
				// update current, even if already scheduled
				.setUpdateCurrent(true)
				// give it a necessary tag
				.setTag("Plot-Fallback-Dataupdate")
				// the time window to execute this job
				.setExecutionWindow(fallbackPeriodSeconds, fallbackWindowSeconds)
				.build();
		manager.schedule(fallbackTask);
	}

	@Override
	public Collection<String> getActions() {
		final String jobTriggerAction = "com.calravik.job-trigger";
		final String jobInitializeAction = "com.calravik.job-initialize";
		return Arrays.asList(jobTriggerAction, jobInitializeAction);
	}

	@Override
	public void handleIntent(Intent intent, CompletionHandler completionHandler) {
		// The tag arrives in the "job-tag" extra and must match one of the tags set in the
		// builders above. Unknown tags are ignored.
		if ("com.calravik.job-trigger".equals(intent.getAction())) {
			final String taskTag = intent.getStringExtra("job-tag");
			Logger.logDebug(context, TAG, "Starting in background for task: %s", taskTag);
			
			// increment the retry counter every time the retry job runs
			if ("Plot-Retry-Dataupdate".equals(taskTag)) {
				// The count is raised before the update runs and is never reset in this class, so
				// each later retry window starts one minute further out.
				final int retryCount = settings.getRetryCount().orElse(0);
				settings.setRetryCount(retryCount + 1);
			}

			if ("Plot-Efficient-Dataupdate".equals(taskTag) // efficient job
					|| "Plot-Fallback-Dataupdate".equals(taskTag) // fallback job
					|| "Plot-Retry-Dataupdate".equals(taskTag)) { // retry job
				listener.onDataUpdate(completionHandler);

				// Any data update job, including the fallback itself, pushes the fallback another
				// 4 to 6 hours ahead.
				final GcmNetworkManager manager = GcmNetworkManager.getInstance(context);
				// reschedule the fallback job
				scheduleFallback(manager);
			} else if ("Plot-Refresh".equals(taskTag)) {
				listener.onRefresh(completionHandler);
			} else if ("Plot-Dwell-Check".equals(taskTag)) {
				// A dwell check takes the same refresh path as the hourly refresh job.
				listener.onRefresh(completionHandler);
			}

		} else if ("com.calravik.job-initialize".equals(intent.getAction())) {
			// Re-registers every job. This is harmless when they already exist because they
			// replace the current ones.
			scheduleTasks();
		}
	}
}
