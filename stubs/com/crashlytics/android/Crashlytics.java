// Stand-in for Crashlytics (reached by reflection from CrashlyticsErrorLogger): its log and logException
// go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Only writes to logcat here, unlike Crashlytics, which keeps the exception for its crash
     * reports.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
