// Stand-in for Google Play services' GcmNetworkManager: keeps the scheduled tasks of the application by tag
// (getTask for the host and tests); a one-off task is dropped once its service has run it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Map<String, Task> tasks = new LinkedHashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    /** One manager per application; a new application (device) starts with no tasks. */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        final Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        if (task.isUpdateCurrent() || !tasks.containsKey(task.getTag())) {
            // Only stores the task; nothing here runs it, unlike Play services, which starts the
            // service once the task's conditions are met.
            tasks.put(task.getTag(), task);
        }
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        final Task task = tasks.get(tag);
        if (task != null && service.getName().equals(task.getServiceName())) {
            tasks.remove(tag);
        }
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        final Iterator<Task> all = tasks.values().iterator();
        while (all.hasNext()) {
            if (service.getName().equals(all.next().getServiceName())) {
                all.remove();
            }
        }
    }

    /** The task kept under this tag, or null. */
    public synchronized Task getTask(String tag) {
        return tasks.get(tag);
    }

    synchronized void onTaskRun(String tag, int result) {
        if (result != RESULT_RESCHEDULE && tasks.get(tag) instanceof OneoffTask) {
            tasks.remove(tag);
        }
    }
}
