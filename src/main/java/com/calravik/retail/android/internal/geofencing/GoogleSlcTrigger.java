/*
 * Drives significant-location-change monitoring through the fused location provider.
 * startMonitoring registers a broadcast PendingIntent for sparse, distance-gated updates, and
 * stopMonitoring removes that registration. The resulting broadcasts come back through
 * handleIntent, which picks the best reported location and hands it to the base trigger logic.
 * Start and stop both hold the completion handler until the Play services status has been
 * delivered through the thread runner. When emulator testing is on and a test location is stored,
 * incoming intents skip the real fix and fire the trigger handler directly. Start requests are
 * throttled to one per minute using the injected clock.
 */
package com.calravik.retail.android.internal.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class GoogleSlcTrigger extends SignificantLocationTrigger {
    private static final String TAG = "GoogleSlcTrigger";

    private static final String SLC_ACTION = "com.calravik.google-slc";
    private static final String TEST_LOCATION_ACTION = "plot.testLocation";

    private final BasicGoogleApiClient clientProvider;
    private final LocationFilter locationFilter;
    private final GoogleThreadRunner threadRunner;
    private final LocationPermission locationPermission;
    private final Settings settings;
    private final Clock clock;
    private final UpdateListener tracker;
    /**
     * Clock time in milliseconds of the last update request that was sent; it starts at 0.
     */
    private long lastRequestMs;

    public GoogleSlcTrigger(Context context, BasicGoogleApiClient clientProvider, Settings settings,
                            LocationFilter locationFilter, GoogleThreadRunner threadRunner,
                            Clock clock, LocationPermission locationPermission, UpdateListener tracker) {
        super(context, settings);
        Preconditions.checkNotNull(clientProvider);
        Preconditions.checkNotNull(locationFilter);
        Preconditions.checkNotNull(threadRunner);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(locationPermission);

        this.clientProvider = clientProvider;
        this.locationFilter = locationFilter;
        this.threadRunner = threadRunner;
        this.locationPermission = locationPermission;
        this.settings = settings;
        this.lastRequestMs = 0;
        this.clock = clock;
        this.tracker = tracker;
    }

    @Override
    public void startMonitoring(final int radius, final CompletionHandler completion) {
        // Don't schedule a new check if the last one was too recent.
        if (clock.now().getTime() - this.lastRequestMs < 60000) {
            // A call within 60000 ms of the last sent request returns here without touching
            // completion. For example, a last request at 1,000,000 ms and now at 1,030,000 ms
            // gives 30,000, which is below 60,000.
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();

        // Receive SLC updates at most every few minutes.
        locationRequest.setFastestInterval(360000); // 6 minutes
        locationRequest.setInterval(2 * 3600000); // 2 hours

        // High accuracy is opted into through settings. An absent setting means low-power
        // priority.
        if (settings.highAccuracyEnabled().orElse(false)) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        // Cap the delay between the first update and the latest update to ~ 60 seconds.
        locationRequest.setMaxWaitTime(60000); // 1 minute

        // Calculates the minimum distance in meters, we need to have traveled since the last SLC update.
        final float minimumDistance = Math.max(0.5f * radius, 250);
        // The distance gate is half the radius but at least 250 m. A radius of 200 gives max(100,
        // 250) = 250, and a radius of 1000 gives 500.
        locationRequest.setSmallestDisplacement(minimumDistance);

        // Permission is checked after the request is built but before any client is requested, so
        // without permission nothing connects.
        if (!locationPermission.hasLocationPermission()) {
            Logger.logDebug(this.context, TAG, "Cannot register for location updates, because no permission has been granted");
            return;
        }

        // Can block while the shared client connects. An absent client ends the call without
        // acquiring completion.
        Option<GoogleApiClient> clientOption = this.clientProvider.getConnectedClient();
        if (clientOption.isAbsent()) {
            return;
        }

        PendingResult<Status> result = LocationServices.FusedLocationApi.requestLocationUpdates(clientOption.get(), locationRequest, createPendingIntent());

        // acquire() pairs with the release() in the finally block below, so completion is released
        // whether the request succeeds or not.
        completion.acquire();
        // The returned status is only logged, so a start that fails still updates lastRequestMs
        // below.
        threadRunner.execute(result,
                new GoogleThreadRunner.Callback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        try {
                            if (!status.isSuccess()) {
                                Logger.logWarning(context, TAG, "Failed to start SLC monitoring: %s", status.getStatusMessage());
                            }
                        } finally {
                            completion.release();
                        }
                    }
                }
        );

        // Set only once a request has been sent. Calls that return early for a missing permission
        // or client do not start the one-minute throttle.
        this.lastRequestMs = this.clock.now().getTime();
    }

    @Override
    public void stopMonitoring(final CompletionHandler completion) {
        if (!locationPermission.hasLocationPermission()) {
            return;
        }

        Option<GoogleApiClient> clientOption = this.clientProvider.getConnectedClient();
        if (clientOption.isAbsent()) {
            return;
        }

        // Removal needs a PendingIntent equal to the registered one, and createPendingIntent
        // rebuilds it with the same action, target and request code.
        PendingResult<Status> result = LocationServices.FusedLocationApi.removeLocationUpdates(clientOption.get(), this.createPendingIntent());

        // Acquired only after both early-return checks, so completion is left untouched when
        // permission or the client is missing.
        completion.acquire();
        threadRunner.execute(result,
                new GoogleThreadRunner.Callback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        try {
                            if (!status.isSuccess()) {
                                Logger.logWarning(context, TAG, "Failed to stop SLC monitoring: %s", status.getStatusMessage());
                            }
                        } finally {
                            completion.release();
                        }
                    }
                }
        );
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(SLC_ACTION, null, this.context, PlotBroadcastHandler.class);
        // Request code 0 and a fixed action make every call return the same PendingIntent, with
        // FLAG_UPDATE_CURRENT refreshing its extras. This lets start and stop refer to one
        // registration.
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList(SLC_ACTION, TEST_LOCATION_ACTION);
    }

    private void handleLocationResult(LocationResult result, final CompletionHandler completion) {
        final List<Location> locations = result.getLocations();
        // Float.MAX_VALUE, the largest value a float can hold, is passed as the maximum passive
        // age.
        final float maxPassiveAge = Float.MAX_VALUE;
        Option<GeoLocation> bestLocation = this.locationFilter.findBestLocation(
                locations,
                maxPassiveAge
        );
        // The best-location option is passed on whether it is present or absent.
        this.handleLocationUpdate(
                bestLocation,
                completion);
    }

    @Override
    public void handleIntent(Intent intent, CompletionHandler completion) {
        final String action = intent.getAction();
        // Every incoming intent opens the database, including ones that are ignored below.
        tracker.getDatabase();
        if (SLC_ACTION.equals(action)) {
            // In emulator testing with a stored test location, the real LocationResult in the
            // intent is ignored and the trigger handler runs directly.
            if (this.settings.getEmulatorTesting().orElse(false)) {
                Option<GeoLocation> testLocation = this.settings.testLocation();
                if (!testLocation.isAbsent()) {
                    this.handler.handleTrigger(completion);
                    return;
                }
            }
            // A broadcast without a location result does nothing further.
            if (LocationResult.hasResult(intent)) {
                LocationResult result = LocationResult.extractResult(intent);
                handleLocationResult(result, completion);
            }
        } else if (TEST_LOCATION_ACTION.equals(action) && this.settings.getEmulatorTesting().orElse(false)) {
            // Reached only when emulator testing is on. A test action without a stored test
            // location does nothing.
            Option<GeoLocation> testLocation = this.settings.testLocation();
            if (!testLocation.isAbsent()) {
                this.handler.handleTrigger(completion);
            }
        }
    }
}
