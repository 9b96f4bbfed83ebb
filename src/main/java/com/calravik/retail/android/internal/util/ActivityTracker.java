/*
 * Turns activity resume and stop callbacks into app-level foreground and background attribution
 * events by tracking which activities are currently resumed. onActivityResumed sends
 * app_in_foreground only when no activity is recorded and the last stop was not a configuration
 * change, and then records the activity. onActivityStopped removes the activity and sends
 * app_in_background once none remain, unless that stop came from a configuration change. The
 * remaining lifecycle callbacks do nothing.
 */
package com.calravik.retail.android.internal.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calravik.retail.android.Plot;

import java.util.HashSet;
import java.util.Set;

/**
 * Sends attribution events when the app moves to the foreground or the background.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ActivityTracker";

    /**
     * Entries are package name plus local class name, so two instances of the same activity class
     * share one entry, and stopping either one removes it.
     */
    private final Set<String> resumedActivities = new HashSet<String>();
    /**
     * Holds the value from the most recent stop until the next stop. Example: on a rotation the
     * stop sets it to true and no background event is sent, and the following resume sees an empty
     * set but skips the foreground event.
     */
    private boolean changingConfigurations = false;

    @Override
    public final void onActivityResumed(final Activity activity) {
        String activityName = new StringBuilder(activity.getPackageName()).append(".").append(activity.getLocalClassName()).toString();
        if (!hasResumedActivities() && !changingConfigurations) {
            Logger.logDebug(activity.getApplicationContext(), TAG, "sending app_in_foreground attribution event with activity: %s", activityName);
            Plot.sendAttributionEvent("app_in_foreground", activityName);
        }
        // Added after the check so that only the resume that takes the set from empty can send the
        // foreground event.
        resumedActivities.add(activityName);

    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        this.changingConfigurations = activity.isChangingConfigurations();
        String activityName = new StringBuilder(activity.getPackageName()).append(".").append(activity.getLocalClassName()).toString();
        resumedActivities.remove(activityName);

        if (!hasResumedActivities() && !changingConfigurations) {
            Logger.logDebug(activity.getApplicationContext(), TAG, "sending app_in_background attribution event with activity: %s", activityName);
            Plot.sendAttributionEvent("app_in_background", activityName);
        }
    }

    private boolean hasResumedActivities() {
        return !resumedActivities.isEmpty();
    }

    // Unused lifecycle callbacks
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }
}
