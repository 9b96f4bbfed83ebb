/*
 * Static logging that writes each message to Logcat, under a tag built from the app label plus
 * /Plot, and then forwards it to errorSink. Debug messages are dropped unless debugEnabled is set,
 * while warnings and errors are always written. Each method catches any Throwable from formatting,
 * label lookup or the sink and reports it under the tag PLOT, so logging never throws to its
 * caller.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.calravik.retail.android.internal.core.LogSink;

import java.util.Locale;

/** Logs to the console and to a log sink. */
public final class Logger {
    public static boolean debugEnabled = false;

    /**
     * Must be assigned before anything is logged. While it is null, the Logcat line is still
     * written, and the resulting exception is caught and reported under PLOT.
     */
    public static LogSink errorSink;
    public static LogSink debugSink;

    private static String getAppLabel(Context context) {
        String appName;
        String packageName = context.getPackageName();

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        } catch (Exception ignore) {
            appName = packageName;
        }

        // Example: an app labelled Shop logs under Shop/Plot; if the label lookup fails, the
        // package name takes its place.
        return appName + "/Plot";
    }

    /**
     * Writes a debug message to the console and the sink when debug mode is enabled.
     */
    public static void logDebug(Context context, final String label, final String format, final Object... args) {
        if (debugEnabled) {
            try {
                // Locale.US keeps number formatting the same on every device, and a format that
                // does not fit its args is caught below.
                String message = String.format(Locale.US, format, args);

                Log.d(getAppLabel(context), message);
                // Debug messages also go to errorSink, with an empty throwable option.
                errorSink.logDebug(label, message, NoneOption.<Throwable>getInstance());
            } catch (Throwable exc) {
                Log.e("PLOT", "Error logging developer debug message: " + format, exc);
            }
        }
    }

    public static void logWarning(Context context, final String label, final String format, final Object... args) {
        try {
            String message = String.format(Locale.US, format, args);

            Log.w(getAppLabel(context), message);
            errorSink.logWarning(label, message, NoneOption.<Throwable>getInstance());
        } catch (Throwable exc) {
            Log.e("PLOT", "Error logging developer debug message: " + format, exc);
        }
    }


    public static void logError(Context context, final String label, final String message, final Throwable exception) {
        try {
            Log.e(getAppLabel(context), message, exception);
            // Options.of turns a null exception into NoneOption.
            errorSink.logError(label, message, Options.of(exception));
        } catch (Throwable exc) {
            Log.e("PLOT", "Error logging developer debug message: " + message, exc);
        }
    }
}
