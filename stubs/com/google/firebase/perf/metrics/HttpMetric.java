// Stand-in for Firebase Performance's HttpMetric: records a request's response code and timing, and logs
// them to android.util.Log when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public final class HttpMetric {
    private final String url;
    private final String httpMethod;
    private int responseCode = -1;
    private long startMs = -1;
    private long stopMs = -1;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public synchronized void start() {
        startMs = SystemClock.elapsedRealtime();
        stopMs = -1;
    }

    public synchronized void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Only writes a debug log, while Firebase would send the finished metric to its backend.
     */
    public synchronized void stop() {
        stopMs = SystemClock.elapsedRealtime();
        Log.d("FirebasePerformance", httpMethod + " " + url + ": " + responseCode
                + (startMs < 0 ? "" : ", " + (stopMs - startMs) + " ms"));
    }
}
