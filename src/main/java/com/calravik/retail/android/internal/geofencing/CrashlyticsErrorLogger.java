/*
 * Forwards warnings and errors that carry a throwable to Crashlytics through reflection, so the
 * library is called only if it is present at runtime. Debug messages are dropped.
 */
package com.calravik.retail.android.internal.geofencing;

import android.util.Log;

import com.calravik.retail.android.internal.core.LogSink;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.InvocationTargetException;

public final class CrashlyticsErrorLogger implements LogSink {
    // Limit reporting to max 5 errors.
    private int failureCount = 0;

    @Override
    public void logWarning(String label, String message, Option<Throwable> throwable) {
        logToCrashlytics(message, throwable);
    }

    @Override
    public void logError(String label, String message, Option<Throwable> throwable) {
        logToCrashlytics(message, throwable);
    }

    @Override
    public void logDebug(String label, String message, Option<Throwable> throwable) {
        // Do not actually log debug messages.
    }

    private void logToCrashlytics(String message, Option<Throwable> throwable) {
        try {
            // Messages without a throwable are never sent and do not use up the cap of five.
            if (throwable.isAbsent() || failureCount >= 5) return;
            // Counted before the reflective calls, so an attempt that fails still uses one of the
            // five slots.
            failureCount++;

            Throwable t = throwable.get();

            // Reflectively invoke the Crashlytics library.
            Class crashlyticsClazz = Class.forName("com.crashlytics.android.Crashlytics");

            // Add message to log.
            String logMsg = "Plot error: " + message;
            // Static methods are invoked with a null receiver. The message is logged before the
            // exception is reported.
            crashlyticsClazz.getMethod("log", new Class[] {String.class}).invoke(null, logMsg);

            // Report exception.
            crashlyticsClazz.getMethod("logException", new Class[] {Throwable.class}).invoke(null, t);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                InvocationTargetException e) {
            // Library not found or not accessible.
        } catch (Throwable e) {
            // Anything other than the reflective lookup and access failures is written to the
            // Android log instead of being thrown to the caller.
            Log.w("PLOT", "Failed to send message to Crashlytics", e);
        }
    }
}
