/*
 * Runs location-based geofence matching in response to lifecycle events (start, stop, pause,
 * resume) and to triggers from geofences, push messages, jobs, SLC and a forced finish. The
 * triggers go through scheduleMatch, which uses matchInProgress to drop new triggers while a run
 * is pending and can delay the run by retryDelayMillis. runMatch checks the enabled and
 * background-location settings and the rate limit, records the match time, and then asks
 * locationProvider for a location. The result is logged and stored, the controller is asked to
 * request a location or to start monitoring, and matchLocation splits nearby regions into new and
 * ongoing candidates for resultSender. status.message keeps the latest outcome, and handleIntent
 * broadcasts it on request.
 */
package com.calravik.retail.android.internal.matching;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.DwellStore;
import com.calravik.retail.android.internal.data.EventLogger;
import com.calravik.retail.android.internal.data.LocationStore;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.events.Listener;
import com.calravik.retail.android.internal.events.RegionSyncer;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.location.DataStateTracker;
import com.calravik.retail.android.internal.location.JobListener;
import com.calravik.retail.android.internal.location.JobScheduler;
import com.calravik.retail.android.internal.location.LocationCollector;
import com.calravik.retail.android.internal.location.LocationMonitor;
import com.calravik.retail.android.internal.location.LocationRegistrar;
import com.calravik.retail.android.internal.location.PushTokenSource;
import com.calravik.retail.android.internal.location.ResultCallback;
import com.calravik.retail.android.internal.location.TriggerHandler;
import com.calravik.retail.android.internal.location.TriggerListener;
import com.calravik.retail.android.internal.location.TriggerManager;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.MatchTrigger;
import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.notifications.GeofenceController;
import com.calravik.retail.android.internal.notifications.ServiceActions;
import com.calravik.retail.android.internal.notifications.Status;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GeofenceMatchService implements IntentReceiver,
                                                   ResultCallback,
                                                   JobListener,
                                                   TriggerListener,
                                                   TriggerHandler,
                                                   Listener {

    /**
     * Reset on pause; matchLocation uses it to handle the location and to find nearby regions.
     */
    final MatchingSource matchFinder;
    final TriggerManager resultSender;
    private final LocationRegistrar locationProvider;
    final DataStateTracker dataState;
    /**
     * Fixed at 30000 ms by the constructor; this is the rate-limit window when fast match is off.
     */
    private final int minIntervalMillis;
    /**
     * Fixed at 5000 ms; this is the delay used by postponed runs in scheduleMatch.
     */
    private final int retryDelayMillis;
    /**
     * Not set by the constructor and dereferenced after a successful startMonitoring result in
     * runMatch, so it must be assigned before any run reaches that point.
     */
    public Dispatcher locationListener;

    final DwellStore monitoredRegions;
    final RegionSyncer regionSync;
    final GeofenceController requestRunner;
    final Settings settings;
    final Clock clock;
    final EventLogger eventTracker;
    final LocationStore lastLocationStore;
    final Option<PushTokenSource> pushToken;
    private final Option<LocationMonitor> scanScheduler;
    private final JobScheduler scheduler;
    final LocationPermission permissions;
    final DeviceState handler;
    final Context context;
    public final GeofenceMetrics triggerLog;
    final ServiceActions locationStatus;
    /**
     * runMatch sets message to LOCATION_UPDATE_FAILED, OK or DATA_UPDATE_FAILED, and handleIntent
     * sends it back to the requester.
     */
    final Status status = new Status();
    /**
     * Set by scheduleMatch and cleared on every early return of runMatch and when onLocationResult
     * finishes.
     */
    boolean matchInProgress = false;

    public GeofenceMatchService(MatchingSource matchFinder,
                                TriggerManager resultSender,
                                LocationRegistrar locationProvider,
                                DataStateTracker dataState,
                                DwellStore monitoredRegions,
                                RegionSyncer regionSync,
                                GeofenceController requestRunner,
                                Settings settingsStore,
                                Clock clock,
                                EventLogger eventLogger,
                                LocationStore lastLocationStore,
                                Option<PushTokenSource> pushToken,
                                Option<LocationMonitor> scanStatus,
                                JobScheduler scheduler,
                                LocationPermission permissions,
                                DeviceState handler,
                                Context context,
                                GeofenceMetrics triggerLog,
                                ServiceActions locationStatus) {
        this.matchFinder = matchFinder;
        this.resultSender = resultSender;
        this.locationProvider = locationProvider;
        this.dataState = dataState;
        this.monitoredRegions = monitoredRegions;
        this.regionSync = regionSync;
        this.requestRunner = requestRunner;
        this.settings = settingsStore;
        this.clock = clock;
        this.eventTracker = eventLogger;
        this.lastLocationStore = lastLocationStore;
        this.pushToken = pushToken;
        this.scanScheduler = scanStatus;
        this.scheduler = scheduler;
        this.permissions = permissions;
        this.handler = handler;
        this.context = context;
        this.minIntervalMillis = 30 * 1000;
        this.retryDelayMillis = 5 * 1000;
        this.triggerLog = triggerLog;
        this.locationStatus = locationStatus;
    }

    @Override
    public void onStop(CompletionHandler callback) {
        // The callback is handed to resultSender before monitoring is stopped, so later result
        // delivery uses the stop callback.
        resultSender.setCallback(callback);
        dataState.cancelAll();
        scheduler.stopMonitoring(callback);
    }

    @Override
    public void onStart(CompletionHandler callback) {
        // Tasks are scheduled before SLC registration, which still depends on the
        // background-location setting.
        dataState.scheduleTasks();
        registerSlc(callback);
    }

    /**
     * Also called after each successful monitoring start in runMatch. An unset delay defaults to
     * 100000 ms, and an unset background flag counts as enabled.
     */
    void registerSlc(CompletionHandler callback) {
        final int slcDelay = settings.getSlcDelay().orElse(100 * 1000);
        final boolean backgroundLocationEnabled = settings.isBackgroundLocationEnabled().orElse(true);

        if (backgroundLocationEnabled) {
            scheduler.startMonitoring(slcDelay, callback);
        } else {
            Logger.logDebug(context, "GeofenceMatchService", "Not registering slc. Background location is not enabled.");
        }
    }

    @Override
    public void onPause(final CompletionHandler callback) {
        // The permission result's success value is ignored, and either outcome schedules a forced
        // match. The callback is acquired here and released only after the delayed onFinish has
        // run.
        requestRunner.requestPermission(new GeofenceController.BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                callback.acquire();

                handler.postDelayed(new Callback() {
                    @Override
                    public void onComplete() {
                        try {
                            GeofenceMatchService.this.onFinish(callback);
                        } finally {
                            callback.release();
                        }
                    }
                }, 1000);
            }
        }, callback);

        // This and the steps below run right away; they do not wait for the permission callback.
        if (!scanScheduler.isAbsent()) {
            // Stops the beacon scanning.
            scanScheduler.get().stopMonitoring(callback);
        }
        matchFinder.reset();
        resultSender.setCallback(callback);

        // All five state groups are cleared before the paused flag is set, and the pause count
        // starts again at 0.
        settings.clearSlcState();
        settings.clearGeofenceState();
        settings.clearBeaconState();
        settings.clearLocationState();
        settings.clearNotificationState();

        settings.setPaused(true);
        settings.setPauseCount(0);
    }

    @Override
    public void onResume(CompletionHandler callback) {
        resultSender.setCallback(callback);
    }

    @Override
    public void onFinish(CompletionHandler callback) {
        triggerLog.startMatchRun();
        triggerLog.putTrigger(GeofenceMetrics.TriggerSource.FORCED);
        // The only trigger that is both forced (skips the rate limit) and postponed by
        // retryDelayMillis.
        scheduleMatch(true, true, false, MatchTrigger.TRIGGER_ACTION, callback);
    }

    @Override
    public void onRefresh(CompletionHandler callback) {
        triggerLog.startMatchRun();
        triggerLog.putTrigger(GeofenceMetrics.TriggerSource.JOB);
        // This differs from onDataUpdate only in refreshRegions, which is false here and true
        // there.
        scheduleMatch(false, false, false, MatchTrigger.TRIGGER_JOB, callback);
    }

    @Override
    public void onDataUpdate(CompletionHandler callback) {
        triggerLog.startMatchRun();
        triggerLog.putTrigger(GeofenceMetrics.TriggerSource.JOB);
        scheduleMatch(false, false, true, MatchTrigger.TRIGGER_JOB, callback);
    }

    private void scheduleMatch (final boolean force,
                                final boolean postpone,
                                final boolean refreshRegions,
                                final MatchTrigger trigger,
                                final CompletionHandler callback) {
        // A trigger that arrives while a run is pending is dropped, not queued, and the callback
        // is never acquired for it.
        if (matchInProgress) {
            return;
        }

        matchInProgress = true;

        if (postpone) {
            // Acquired before posting so the handler stays held until the delayed run finishes;
            // the finally releases it even if runMatch throws.
            callback.acquire();

            handler.postDelayed(new Callback() {
                @Override
                public void onComplete() {
                    try {
                        runMatch(force, refreshRegions, trigger, callback, MatchCallback.DEFAULT);
                    } finally {
                        callback.release();
                    }
                }
            }, retryDelayMillis);
        } else {
            runMatch(force, refreshRegions, trigger, callback, MatchCallback.DEFAULT);
        }
    }

    @Override
    public void onResult(CompletionHandler callback) { // geofence trigger
        triggerLog.startMatchRun();
        triggerLog.putTrigger(GeofenceMetrics.TriggerSource.MONITORED_GEOFENCE);
        scheduleMatch(false, false, false, MatchTrigger.TRIGGER_GEOFENCE, callback);
    }

    @Override
    public void onMessage(PushMessage request, CompletionHandler callback) {
        // Push messages the controller does not accept are ignored and record no trigger metrics.
        if (requestRunner.matches(request)) {
            triggerLog.startMatchRun();
            triggerLog.putTrigger(GeofenceMetrics.TriggerSource.PUSH);
            scheduleMatch(true, false, false, MatchTrigger.TRIGGER_PUSH, callback);
        }
    }

    @Override
    public void handleTrigger(CompletionHandler callback) { // slc trigger
        triggerLog.startMatchRun();
        triggerLog.putTrigger(GeofenceMetrics.TriggerSource.SLC);
        scheduleMatch(false, false, false, MatchTrigger.TRIGGER_SLC, callback);
    }

    @Override
    public Collection<String> getActions() {
        // This is the only action handleIntent responds to.
        return Collections.singletonList("plot.internal.get_status");
    }

    @Override
    public void handleIntent(Intent intent, CompletionHandler callback) {
        final String action = intent.getAction();

        if ("plot.internal.get_status".equals(action)) {
            // The reply is addressed to the class named in the replyToClass extra, resolved
            // against this service's context.
            final String customReceiverClassName = intent.getStringExtra("replyToClass");
            final String statusMessage = status.message;
            final Intent responseIntent = new Intent("plot.internal.get_status_response");
            responseIntent.setComponent(new ComponentName(context, customReceiverClassName));
            responseIntent.putExtra("status", statusMessage);
            context.sendBroadcast(responseIntent);
        }
    }

    /**
     * Public, so it can be called directly with a custom MatchCallback; that skips the
     * matchInProgress check in scheduleMatch but still clears the flag. matchCallback.complete()
     * runs on each early return and, on the location path, at the end of matchLocation.
     */
    public void runMatch(final boolean force,
                             final boolean refreshRegions,
                             final MatchTrigger trigger,
                             final CompletionHandler callback,
                             final MatchCallback matchCallback) {
        // An unset service flag counts as disabled, so no match runs until it is set.
        final boolean isPlotEnabled = settings.getServiceEnabled().orElse(false);

        if (!isPlotEnabled) {
            Logger.logDebug(context, "GeofenceMatchService", "Not performing matches. Plot is disabled.");
            matchInProgress = false;
            matchCallback.complete();
            return;
        }

        final Option<Boolean> backgroundLocationEnabled = settings.isBackgroundLocationEnabled();
        // With background location off, only foreground triggers may run; an unset flag counts as
        // enabled.
        if (!backgroundLocationEnabled.orElse(true) && !trigger.equals(MatchTrigger.TRIGGER_FOREGROUND)) {
            Logger.logDebug(context, "GeofenceMatchService", "Not performing matches. Background location is not enabled.");
            matchInProgress = false;
            matchCallback.complete();
            return;
        }

        boolean fastMatchEnabled = settings.getFastMatch().orElse(false);

        // With fast match on, the window is 1000 ms, otherwise minIntervalMillis. abs also catches a
        // clock that went backwards. Example: fast match on, last match at 10000, now 10600, so
        // 600 < 1000 and the run is skipped.
        if (!force) {
            final Option<Long> lastMatchTime = settings.getLastMatchTime();
            final boolean rateLimited = !lastMatchTime.isAbsent()
                    && Math.abs(lastMatchTime.get() - clock.now().getTime()) < (fastMatchEnabled ? 1000L : minIntervalMillis);

            if (rateLimited) {
                matchInProgress = false;
                matchCallback.complete();
                return;
            }
        }

        // The time is recorded before the location request, so a failed or slow location still
        // starts the rate-limit window.
        settings.setLastMatchTime(clock.now().getTime());

        // Held until the finally at the end of onLocationResult releases it.
        callback.acquire();

        locationProvider.register(new LocationCollector() {
            @Override
            public void onLocationResult(final Option<GeoLocation> result) {
                try {
                    if (result.isAbsent()) {
                        final String message = "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.";
                        Logger.logDebug(context, "GeofenceMatchService", message);

                        final Map<String, String> fields = new HashMap<String, String>(1);
                        // A failed location is still logged as location_acquired, with an empty
                        // location field and no accuracy field.
                        fields.put("location", "");
                        eventTracker.logEvent("location_acquired",
                                              clock.now(),
                                              fields);
                    } else {
                        final GeoLocation location = result.get();

                        Logger.logDebug(context, "GeofenceMatchService", "Got location: %.4f,%.4f (%.1f)",
                                location.getLatitude(), location.getLongitude(), location.accuracy);

                        lastLocationStore.storeLocation(location);

                        final Map<String, String> fields = new HashMap<String, String>(2);
                        fields.put("location", location.getLatitude() + "," + location.getLongitude());
                        fields.put("accuracy", "" + location.accuracy);
                        eventTracker.logEvent("location_acquired",
                                              clock.now(),
                                              fields);
                    }

                    // pass the stored push token on
                    if (!pushToken.isAbsent()) {
                        final Option<String> token = settings.getPushToken();
                        if (!token.isAbsent()) {
                            pushToken.get().refreshToken(token.get());
                        }
                    }

                    // This second hold belongs to the controller callback and is released in that
                    // callback's finally, so the handler stays held until the controller answers.
                    callback.acquire();

                    if (result.isAbsent()) {
                        status.message = "LOCATION_UPDATE_FAILED";

                        // matchLocation runs after the controller answers, whatever the success
                        // value, and receives the absent result.
                        requestRunner.requestLocation(trigger, new GeofenceController.BooleanCallback() {
                            @Override
                            public void onResult(boolean success) {
                                try {
                                    matchLocation(result, callback, matchCallback);
                                } finally {
                                    callback.release();
                                }
                            }
                        });
                    } else {
                        requestRunner.startMonitoring(result.get(), refreshRegions,
                                new GeofenceController.BooleanCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        try {
                                            // Failure schedules a retry. matchLocation runs in
                                            // both cases, but the SLC registration and listener
                                            // dispatch happen only on success.
                                            dataState.scheduleRetry(!success);
                                            matchLocation(result, callback, matchCallback);
                                            if (success) {
                                                status.message = "OK";
                                                registerSlc(callback);
                                                locationListener.dispatch(callback);
                                            } else {
                                                status.message = "DATA_UPDATE_FAILED";
                                            }
                                        } finally {
                                            callback.release();
                                        }
                                    }
                                }, trigger);
                    }
                } finally {
                    // Cleared when onLocationResult returns, which can be before the controller
                    // callback has run matchLocation, so a new trigger may start a run meanwhile.
                    matchInProgress = false;
                    callback.release();
                }
            }});
    }

    private void matchLocation(Option<GeoLocation> location,
                               CompletionHandler callback,
                               MatchCallback matchCallback) {
        final Option<List<Geofence>> newMatches;
        final Option<List<Geofence>> ongoingMatches;

        // Without a location, both match options stay absent, and the permission check decides
        // whether the missing location is reported as a denied permission.
        if (location.isAbsent()) {
            newMatches = NoneOption.getInstance();
            ongoingMatches = NoneOption.getInstance();
            locationStatus.setLocationPermissionDenied(!permissions.hasLocationPermission());
            locationStatus.setLocationUnknown(true);
        } else {
            locationStatus.setLocationPermissionDenied(false);
            locationStatus.setLocationUnknown(false);
            final GeoLocation locationResult = location.get();
            matchFinder.handleMatch(locationResult, callback);

            // Entered and exited ids are read with false here, while the beacon path reads them
            // with true.
            final Set<String> entered = monitoredRegions.getEnteredIds(false);
            Set<String> nearEvents = new HashSet<String>();
            nearEvents.addAll(entered);
            nearEvents.addAll(monitoredRegions.getExitedIds(false));

            final Collection<Geofence> nearbyRegions = matchFinder.findMatches(locationResult, nearEvents);
            final List<Geofence> newMatchCandidates = new ArrayList<Geofence>();
            final List<Geofence> ongoingMatchCandidates = new ArrayList<Geofence>();

            // An already-entered region stays ongoing at its own radius, an expandable region not
            // yet entered becomes ongoing with a larger radius, and every other region is a new
            // candidate.
            for (Geofence region : nearbyRegions) {
                if (entered.contains(region.getId())) {
                    ongoingMatchCandidates.add(region);
                } else if (region.expandable) {
                    // Integer math adds radius/10, kept between 50 and 250. Radius 100 gives
                    // max(50, 10) = 50, so 150. Radius 1000 gives 1100. Radius 5000 is capped at
                    // +250, so 5250.
                    final int outerRadius = region.radius + Math.max(50, Math.min(region.radius / 10, 250));
                    ongoingMatchCandidates.add(region.withRadius(outerRadius));
                } else {
                    newMatchCandidates.add(region);
                }
            }

            // Regions are synced after the candidates are split and before the results are handed
            // over.
            regionSync.syncRegions();

            newMatches = new Present<List<Geofence>>(newMatchCandidates);
            ongoingMatches = new Present<List<Geofence>>(ongoingMatchCandidates);
        }

        // The location is passed on even when absent, alongside absent match lists, and
        // matchCallback is completed only after resultSender has been called.
        resultSender.handleLocations(location, newMatches, ongoingMatches, callback);
        matchCallback.complete();
    }
}
