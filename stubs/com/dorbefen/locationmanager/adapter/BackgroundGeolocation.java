// Stand-in for the location manager library's tracking engine (BackgroundGeolocation): keeps the
// tracking state the schedule tells it (isTracking for the host and tests).
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;

public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;

    private final Context context;
    private boolean tracking;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    // One per application.
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    public synchronized void startOnSchedule() {
        tracking = true;
    }

    public synchronized void stopOnSchedule() {
        tracking = false;
    }

    public synchronized boolean isTracking() {
        return tracking;
    }
}
