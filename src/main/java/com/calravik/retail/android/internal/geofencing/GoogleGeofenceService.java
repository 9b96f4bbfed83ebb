/*
 * Keeps Google Play Services geofences in step with the current anchor location and geofence
 * lists, and turns geofence broadcasts into trigger-listener calls. handleLocations builds the
 * fence list. It then removes every fence registered under the cached PendingIntent and, only
 * after that removal succeeds, adds the new set. Both steps run asynchronously through
 * threadRunner while the CompletionHandler is held. Two extra 'loaded area' fences centred on the
 * anchor are always added, and handleIntent leaves them out of the triggered ids. setCallback
 * removes all fences and drops the cached PendingIntent. handleIntent calls the listener set by
 * setTriggerListener, so that listener must be set first.
 */
package com.calravik.retail.android.internal.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.location.ResultCallback;
import com.calravik.retail.android.internal.location.TriggerManager;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Monitors geofences on devices that have access to Google Play Services.
 */
public final class GoogleGeofenceService implements TriggerManager {

    final Context context;
    private LocationClientProvider clientProvider;
    private Settings settings;
    GoogleThreadRunner threadRunner;
    private LocationPermission locationPermission;
    private final UpdateListener listener;

    private GeofencingApi geofencingApi;
    /**
     * Cached by getPendingIntent so that add and remove requests name the same PendingIntent;
     * setCallback cancels it and sets it back to null.
     */
    private PendingIntent pendingIntent;
    /**
     * Set through setTriggerListener. handleIntent calls it with no null check, so it must be set
     * before any geofence broadcast arrives.
     */
    private ResultCallback triggerListener;

    public GoogleGeofenceService(Context context, LocationClientProvider clientProvider, Settings settings,
            GoogleThreadRunner threadRunner, LocationPermission locationPermission, UpdateListener listener) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.settings = settings;
        this.threadRunner = threadRunner;
        this.locationPermission = locationPermission;
        this.listener = listener;
    }

    /**
     * Uses the geofencingApi field when set and otherwise the Play services
     * LocationServices.GeofencingApi, so add and remove both go through the same API object.
     */
    final GeofencingApi getGeofencingApi() {
        if (geofencingApi != null) {
            return geofencingApi;
        }

        return LocationServices.GeofencingApi;
    }

    /**
     * Returns without touching registered fences if any of the three options is absent, permission
     * is missing or no connected client exists; on those paths the handler is never acquired.
     */
    @Override
    public void handleLocations(
            Option<GeoLocation> anchorLocation,
            Option<List<com.calravik.retail.android.internal.model.Geofence>> geofences,
            Option<List<com.calravik.retail.android.internal.model.Geofence>> geofencesForTriggeringOnly,
            CompletionHandler handler) {

        // Do nothing unless a location and both geofence lists are available.
        if (anchorLocation.isAbsent() || geofences.isAbsent() || geofencesForTriggeringOnly.isAbsent()) {
            return;
        }

        // Build complete list of geofences to monitor.
        List<com.calravik.retail.android.internal.model.Geofence> geofencesToMonitor = new ArrayList<>(geofences.get());
        // Maps each geofence id to its Play services transition mask: monitored fences get 3
        // (ENTER plus EXIT) and triggering-only fences get EXIT alone. The triggering-only loop
        // runs second, so an id present in both lists ends up with EXIT only.
        HashMap<String, Integer> transitions = new HashMap<>();

        // Collect transitions details.
        for (com.calravik.retail.android.internal.model.Geofence geofence : geofences.get()) {
            transitions.put(geofence.getId(), 3);
        }

        for (com.calravik.retail.android.internal.model.Geofence geofence : geofencesForTriggeringOnly.get()) {
            transitions.put(geofence.getId(), Geofence.GEOFENCE_TRANSITION_EXIT);
        }

        // Geofences that don't have explicit transitions will transition on ENTER and EXIT. (value 3 indicates ENTER+EXIT).
        geofencesToMonitor.addAll(geofencesForTriggeringOnly.get());

        // Prevent going over 100 geofence limit.
        int regionLimit = Math.max(settings.getMaxGeofences().orElse(100) - 2, 2);
        // Triggering-only fences sit after the monitored ones, so they are cut first. With the
        // default of 100 the limit is max(98, 2) = 98 regions, which plus the two loaded-area
        // fences from buildGeofences makes 100; a setting of 3 gives max(1, 2) = 2.
        geofencesToMonitor = geofencesToMonitor.subList(0, Math.min(geofencesToMonitor.size(), regionLimit));

        // The anchor is the centre of both loaded-area fences and the origin for the distance used
        // to size them.
        final Coordinate coordinate = anchorLocation.get();

        // Verify that location permission is granted.
        if (!locationPermission.hasLocationPermission()) {
            Logger.logDebug(context, "BasicGoogleMonitoringService",
                    "No permission granted for using location services. Not monitoring geofences.");
            return;
        }

        Option<GoogleApiClient> googleClientOption = clientProvider.getConnectedClient();

        if (googleClientOption.isAbsent()) {
            Logger.logWarning(context, "BasicGoogleMonitoringService",
                    "Failed to monitor geofences. Google Play Services not available");
            return;
        }

        final GoogleApiClient apiClient = googleClientOption.get();
        // buildGeofences always puts the two loaded-area fences first, so this list is never
        // empty; building it also stores the small radius in settings.
        final List<Geofence> googleGeofences = buildGeofences(coordinate, geofencesToMonitor, transitions);

        // Acquired once and released exactly once: by startCallback after the add completes, or by
        // the removal callback when removal fails.
        handler.acquire();

        // Runs after the add request reports. A failure is only logged, with no retry.
        final GoogleThreadRunner.Callback<Status> startCallback = new GoogleThreadRunner.Callback<Status>() {
            @Override
            public void onResult(Status status) {
                handler.release();

                if (!status.isSuccess()) {
                    Logger.logWarning(context, "BasicGoogleMonitoringService",
                            "Failed to start monitoring for geofences: %s", status.getStatusMessage());
                }
            }
        };

        // Removing by PendingIntent clears every fence registered under it, so fences missing from
        // the new lists stop being monitored. The add is issued only inside this callback, after
        // removal has reported.
        removeGeofences(apiClient, new GoogleThreadRunner.Callback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    GoogleGeofenceService.this.addGeofences(apiClient, googleGeofences, startCallback);
                } else {
                    // When removal fails, the new set is not added and the handler is released
                    // here instead of in startCallback.
                    handler.release();
                    Logger.logWarning(context, "BasicGoogleMonitoringService", "Failed to remove geofences: %s",
                            status.getStatusMessage());
                }
            }
        });
    }

    @Override
    public void setTriggerListener(ResultCallback listener) {
        this.triggerListener = listener;
    }

    /**
     * Geofence around the current location that triggers when the device leaves it.
     */
    private static Geofence buildLoadedAreaGeofence(Coordinate coordinate, int radius, boolean big) {
        // handleIntent filters out these fixed ids. EXIT-only means that only leaving the circle
        // around the anchor produces a broadcast.
        String id = big ? "loaded_area_big" : "loaded_area_small";

        return new Geofence.Builder()
            .setRequestId(id)
            .setCircularRegion(coordinate.getLatitude(), coordinate.getLongitude(), radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    private void removeGeofences(
            GoogleApiClient client,
            GoogleThreadRunner.Callback<Status> callback) {

        // Removal is keyed by the PendingIntent, not by ids, so it drops all fences added with it;
        // threadRunner delivers the result to callback.
        PendingResult<Status> status = getGeofencingApi().removeGeofences(client, getPendingIntent());
        threadRunner.execute(status, callback);
    }

    private void addGeofences(
            GoogleApiClient client,
            final List<Geofence> geofences,
            GoogleThreadRunner.Callback<Status> callback) {

        // Do nothing if no geofences exist.
        if (geofences.isEmpty()) {
            // Status code 0 counts as success for isSuccess, so the caller's success path runs
            // without any request to Play services.
            callback.onResult(new Status(0));
            return;
        }

        // Build a request to monitor all specified geofences.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .addGeofences(geofences)
                .setInitialTrigger(0)
                .build();

        PendingResult<Status> status = getGeofencingApi().addGeofences(client, request, getPendingIntent());
        threadRunner.execute(status, callback);
    }

    /**
     * @param coordinate The coordinate at which to center the large 'loaded' regions.
     * @param regions    The regions to monitor.
     * @return List of Geofence objects
     */
    private List<Geofence> buildGeofences(
            Coordinate coordinate,
            List<com.calravik.retail.android.internal.model.Geofence> regions,
            HashMap<String, Integer> transitions) {

        List<Geofence> geofences = new ArrayList<>();

        // The small loaded area covers the farthest region, with a minimum radius.
        int minimumLoadedAreaSmallRadius = 250;
        // Example: if the farthest region is 1,200 m from the anchor, the small radius is 1,200
        // and the big one is max(3,600, 2,000) = 3,600. At 100 m they are 250 and 2,000. An empty
        // region list gives 100,000 and 300,000. setCircularRegion takes these values as meters.
        int loadedAreaSmallRadius = Math.max(minimumLoadedAreaSmallRadius,
                regions.isEmpty() ? 100000 : maxDistance(coordinate, regions));
        // Written each time handleLocations gets past the permission and client checks, before any
        // fence is registered.
        settings.setLoadedAreaRadius(loadedAreaSmallRadius);

        int loadedAreaBigRadius = Math.max(loadedAreaSmallRadius * 3, 2000);

        geofences.add(buildLoadedAreaGeofence(coordinate, loadedAreaSmallRadius, false));
        geofences.add(buildLoadedAreaGeofence(coordinate, loadedAreaBigRadius, true));

        // Build the regions.
        for (com.calravik.retail.android.internal.model.Geofence geofence : regions) {
            // Ids missing from the map fall back to 3 (ENTER plus EXIT). From handleLocations
            // every id is in the map, so the fallback is not reached there.
            int transition = transitions.containsKey(geofence.getId())
                    ? transitions.get(geofence.getId())
                    : 3;

            geofences.add(new Geofence.Builder()
                    .setRequestId(geofence.getId())
                    .setCircularRegion(geofence.coordinate.getLatitude(), geofence.coordinate.getLongitude(),
                            geofence.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transition)
                    .build());
        }

        return geofences;
    }

    /**
     * Linear scan for the largest distance from loc to any geofence centre. The cast truncates
     * toward zero, and an empty list yields 0, which buildGeofences avoids by checking isEmpty
     * first.
     */
    private static int maxDistance(Coordinate loc, List<com.calravik.retail.android.internal.model.Geofence> geofences) {
        double maxDistance = 0;

        for (com.calravik.retail.android.internal.model.Geofence geofence : geofences) {
            double distance = GeoDistance.distanceBetween(loc, geofence.coordinate);

            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }

        return (int) maxDistance;
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services issues
     * the Intent inside this PendingIntent whenever a geofence transition occurs for the current list
     * of geofences.
     *
     * @return A PendingIntent for the broadcast handler that handles geofence transitions.
     */
    final PendingIntent getPendingIntent() {
        // Created once and reused. Request code 0 with FLAG_UPDATE_CURRENT returns any existing
        // PendingIntent matching this intent and updates its extras rather than making a second
        // one.
        if (pendingIntent == null) {
            Intent intent = new Intent("plot.GeofenceIntentHandler.geofenceTrigger", null, context, PlotBroadcastHandler.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    /**
     * Stops monitoring: it removes every fence under the cached PendingIntent and then cancels
     * that PendingIntent. If no connected client exists, it returns before acquiring the handler
     * and leaves both the fences and the cache untouched.
     */
    @Override
    public void setCallback(final CompletionHandler handler) {
        Option<GoogleApiClient> googleClient = clientProvider.getConnectedClient();

        if (googleClient.isAbsent()) {
            Logger.logWarning(context, "BasicGoogleMonitoringService",
                    "Failed to stop monitoring geofences. Google Play Services not available");
            return;
        }

        handler.acquire();

        removeGeofences(googleClient.get(), new GoogleThreadRunner.Callback<Status>() {
            @Override
            public void onResult(Status result) {
                handler.release();

                if (!result.isSuccess()) {
                    Logger.logWarning(context, "BasicGoogleMonitoringService", "Failed to clear geofences: %s",
                            result.getStatusMessage());
                }
            }
        });

        // pendingIntent is non-null here because removeGeofences just obtained it. Clearing the
        // cache makes the next getPendingIntent create a fresh one.
        pendingIntent.cancel();
        pendingIntent = null;
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singleton("plot.GeofenceIntentHandler.geofenceTrigger");
    }

    @Override
    public void handleIntent(Intent intent, CompletionHandler handler) {
        // Only the action built in getPendingIntent is handled; any other broadcast returns at
        // once.
        if (!"plot.GeofenceIntentHandler.geofenceTrigger".equals(intent.getAction())) {
            return;
        }

        listener.getDatabase();

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Errors are only logged. The trigger listener is not called, and the handler is neither
        // acquired nor released.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            String errorMessage;

            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    errorMessage = "Geofence is not available.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    errorMessage = "Monitoring too many geofences with google play services.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    errorMessage = "Too many pending intents for geofencing service.";
                    break;
                default:
                    errorMessage = "Unknown google play services geofencing error.";
                    break;
            }

            Logger.logWarning(context, "BasicGoogleMonitoringService", "%s", errorMessage);
            return;
        }

        // Get transition type
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // On every enter/exit of a geofence, trigger updates.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER
                && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Any other transition type ends here without calling the trigger listener.
            return;
        }

        // One event can carry several fences. Loaded-area ids are kept out of ids, yet the trigger
        // listener still runs even when only a loaded-area fence fired.
        List<Geofence> triggered = geofencingEvent.getTriggeringGeofences();
        Set<String> ids = new HashSet<>();

        // Store which geofences have been triggered.
        for (Geofence geofence : triggered) {
            String id = geofence.getRequestId();

            // Ignore triggers caused by the 'loaded area' geofences.
            if ("loaded_area_small".equals(id)
                    || "loaded_area_big".equals(id)) {

                continue;
            }

            ids.add(id);
        }

        // Trigger location update.
        triggerListener.onResult(handler);
    }
}
