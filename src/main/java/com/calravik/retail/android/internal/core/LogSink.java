/*
 * Declares the three log levels a sink receives, each with a label, a message and an optional
 * throwable.
 */
package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.util.Option;

/** Receives what Logger logs, beside the console. */
public interface LogSink {
    void logDebug(String label, String message, Option<Throwable> throwable);

    void logWarning(String label, String message, Option<Throwable> throwable);

    void logError(String label, String message, Option<Throwable> throwable);
}
