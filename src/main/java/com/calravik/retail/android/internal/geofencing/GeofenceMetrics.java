/*
 * Wraps Firebase Performance traces and HTTP metrics behind an enabled flag that is true only when
 * metrics were requested and the FirebasePerformance class can be loaded. Each recording method
 * checks that flag and swallows any exception, so a missing or unstarted trace never reaches the
 * caller.
 */
package com.calravik.retail.android.internal.geofencing;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;
import com.calravik.retail.android.internal.http.HttpRequest;
import com.calravik.retail.android.internal.http.HttpResponse;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GeofenceMetrics {
	public boolean enabled;

	// Traces
	public Trace offerTrace;
	public Trace matchTrace;
	public Trace trace;
	Trace locationTrace;

	public Map<HttpRequest, HttpMetric> httpMetrics;

	public GeofenceMetrics(boolean enable) {
		// Class.forName probes for the Firebase class so the dependency is optional; httpMetrics
		// is created only on success and stays null otherwise.
		this.enabled = false;
		if (enable) {
			try {
				Class.forName("com.google.firebase.perf.FirebasePerformance");
				this.httpMetrics = Collections.synchronizedMap(new HashMap<HttpRequest, HttpMetric>());
				this.enabled = true;
			} catch(ClassNotFoundException e) {
				this.enabled = false;
			}
		}
	}

	public void startMatchRun() {
		try {
			if (enabled) {
				// Each match run replaces matchTrace with a new started trace.
				matchTrace = FirebasePerformance.getInstance().newTrace("geofence_match_run_trace");
				matchTrace.start();
			}
		} catch (Exception e) {
		}
	}

	public void putTrigger(TriggerSource source) {
		try {
			// Writes to matchTrace, so startMatchRun must come first; before that the call hits
			// null and the catch ignores it.
			if (enabled) matchTrace.putAttribute("trigger", source.toString());
		} catch (Exception e) {
		}
	}

	public void putOfferedCount(int count) {
		try {
			if (enabled) matchTrace.putMetric("notifications_offered_per_matchrun", count);
		} catch(Exception e) {
		}
	}

	public void putNotificationsOffered(int count) {
		try  {
			if (enabled) offerTrace.putMetric("notifications_offered_per_matchrun", count);
		} catch(Exception e) {
		}
	}

	public void putNetworkTime(long time) {
		try {
			if (enabled) trace.putMetric("network_request_time_ms", time);
		} catch(Exception e) {
		}
	}

	public void stopNetworkTrace() {
		try {
			if (enabled) {
				// Cleared after stopping, so later putNetworkTime or stopNetworkTrace calls are
				// silently ignored until a new trace is assigned.
				trace.stop();
				trace = null;
			}
		} catch(Exception e) {
		}
	}

	public void stopHttpMetric(HttpRequest request, Option<HttpResponse> response) {
		try {
			if (enabled) {
				// remove ensures each request's metric is stopped at most once; the response code
				// is set only when a response is present.
				final HttpMetric metric = this.httpMetrics.remove(request);
				if (metric != null) {
					if (response.isPresent()) {
						metric.setHttpResponseCode(response.get().responseCode);
					}
					metric.stop();
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Enum for possible triggers of a matchRun.
	 */
	public enum TriggerSource {
		/**
		 * Each label is returned by toString and stored as the trigger attribute of the match
		 * trace.
		 */
		SLC("slc"),
		JOB("job"),
		MONITORED_GEOFENCE("geofence"),
		PUSH("push"),
		FORCED("forced"),
		FOREGROUND("foreground");

		private final String label;
		TriggerSource(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return this.label;
		}
	}
}
