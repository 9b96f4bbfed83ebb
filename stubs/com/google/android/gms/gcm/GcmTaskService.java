// Stand-in for Google Play services' GcmTaskService: an Android Service that runs a task when started with
// SERVICE_ACTION_EXECUTE_TASK (extras "tag", "extras") and re-creates tasks on SERVICE_ACTION_INITIALIZE;
// the host may also call onRunTask directly.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    public abstract int onRunTask(TaskParams params);

    /** Called when scheduled tasks were lost (Play services updated or reinstalled) and must be scheduled again. */
    public abstract void onInitializeTasks();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final String action = intent == null ? null : intent.getAction();
            if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
                final String tag = intent.getStringExtra("tag");
                // Runs the task on the thread that started the service, unlike Play services,
                // which runs onRunTask on a background thread.
                final int result = onRunTask(new TaskParams(tag, intent.getBundleExtra("extras")));
                GcmNetworkManager.getInstance(this).onTaskRun(tag, result);
            } else if (SERVICE_ACTION_INITIALIZE.equals(action)) {
                onInitializeTasks();
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Tasks arrive by startService here, so there is nothing to bind to. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
