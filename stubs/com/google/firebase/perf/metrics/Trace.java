// Stand-in for Firebase Performance's Trace: records its start and stop, attributes and metrics, and logs
// them to android.util.Log when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Trace {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private long startMs = -1;
    private long stopMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    /**
     * Restarts any trace, while Firebase ignores starting a trace twice.
     */
    public synchronized void start() {
        startMs = SystemClock.elapsedRealtime();
        stopMs = -1;
    }

    public synchronized void stop() {
        if (startMs < 0 || stopMs >= 0) {
            Log.w("FirebasePerformance", "Trace " + name + " stopped without running");
            return;
        }
        stopMs = SystemClock.elapsedRealtime();
        Log.d("FirebasePerformance", "Trace " + name + ": " + getDurationMs() + " ms, " + attributes + ", " + metrics);
    }

    /**
     * Accepts any key and value, while Firebase limits attribute names, lengths and count.
     */
    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    /** Milliseconds from start to stop, or -1 until stopped. */
    public synchronized long getDurationMs() {
        return stopMs < 0 ? -1 : stopMs - startMs;
    }
}
