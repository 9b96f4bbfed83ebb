/*
 * Bridges scheduled background tasks to the library's broadcast handler: every task run and every
 * task re-initialization becomes an explicit broadcast to PlotBroadcastHandler, with a run
 * carrying its task tag under "job-tag". Failures are logged and turned into failure or not-sticky
 * results instead of propagating out of the service.
 */
package com.calravik.retail.android;

import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.calravik.retail.android.internal.util.Logger;

/** Forwards scheduled GCM tasks to PlotBroadcastHandler. */
public final class PlotTaskService extends GcmTaskService {

    public PlotTaskService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            return super.onStartCommand(intent, flags, startId);
        } catch (Throwable e) {
            // ThreadDeath is rethrown so a thread stop still unwinds; any other Throwable is
            // logged, and START_NOT_STICKY keeps the system from recreating the service after the
            // failure.
            if(e instanceof ThreadDeath) {
                throw (ThreadDeath) e;
            }

            Logger.logError(this, "TaskService", "Failed to start TaskService.", e);
            return START_NOT_STICKY;
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        try {
            String job = taskParams.getTag();
            // The component class makes this an explicit intent, so only PlotBroadcastHandler
            // receives the trigger.
            Intent i = new Intent("com.calravik.job-trigger", null, this, PlotBroadcastHandler.class);
            i.putExtra("job-tag", job);
            BroadcastSender.send("TaskService", this, i);
            // Success means the broadcast was sent, not that the handler finished the job.
            return GcmNetworkManager.RESULT_SUCCESS;
        } catch (Exception e) {
            Logger.logError(this, "TaskService", "Failed to run scheduled task", e);
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }

    @Override
    public void onInitializeTasks() {
        try {
            // Unlike a run, the initialize broadcast carries no tag, so the handler receives no
            // task identity.
            Intent i = new Intent("com.calravik.job-initialize", null, this, PlotBroadcastHandler.class);
            BroadcastSender.send("TaskService", this, i);
        } catch (Exception e) {
            Logger.logError(this, "TaskService", "Failed to initialize tasks", e);
        }
    }
}
