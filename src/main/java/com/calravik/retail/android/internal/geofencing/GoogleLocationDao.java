/*
 * Gets a device location for a LocationCollector from the Play services fused location provider.
 * register answers right away with an empty result when permission or a connected client is
 * missing, or with the stored test location when debug mode is on. Otherwise it builds a fast,
 * batched request, seeds the collection with the last known location and requests updates on the
 * main looper. Each update batch reaches a LocationUpdates callback, is moved onto
 * deviceState.execute and fed into a LocationCollection, which holds the collector and a Runnable
 * that removes the updates again. A Firebase trace is started in register and stopped after update
 * batches when metrics are enabled.
 */
package com.calravik.retail.android.internal.geofencing;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.location.LocationCollector;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRegistrar;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;

/**
 * Provides locations using the Play services fused location provider.
 */
public final class GoogleLocationDao implements LocationRegistrar {
	private static final String TAG = "GoogleLocationDao";

	private final BasicGoogleApiClient clientProvider;
	GoogleThreadRunner threadRunner;
	DeviceState deviceState;
	LocationFilter locationFilter;
	private LocationPermission locationPermission;
	private Settings dataSettings;
	private Context appContext;
	/**
	 * register and LocationUpdates read and write its locationTrace field directly.
	 */
	final GeofenceMetrics metrics;

	public GoogleLocationDao(BasicGoogleApiClient clientProvider, DeviceState deviceState, GoogleThreadRunner threadRunner, LocationFilter locationFilter, LocationPermission locationPermission, Settings dataSettings, Context appContext, GeofenceMetrics metrics) {
		this.clientProvider = clientProvider;
		this.deviceState = deviceState;
		this.threadRunner = threadRunner;
		this.locationFilter = locationFilter;
		this.locationPermission = locationPermission;
		this.dataSettings = dataSettings;
		this.appContext = appContext;
		this.metrics = metrics;
	}


	@Override
	public void register(LocationCollector collector) {
		// The collector always gets an answer, here an empty Option, so callers waiting on it are
		// not left hanging.
		if (!locationPermission.hasLocationPermission()) {
			collector.onLocationResult(NoneOption.getInstance());
			return;
		}

		final Option<GeoLocation> testLocation = dataSettings.testLocation();

		// A stored test location is used only when debug mode is on; otherwise a warning is logged
		// and the real provider is queried.
		if (!testLocation.isAbsent()) {
			final boolean testMode = dataSettings.getDebugMode().orElse(false);
			if (testMode) {
				collector.onLocationResult(testLocation);
				return;
			} else {
				Logger.logWarning(appContext, TAG, "Ignoring test location. Debug flag not set in plotconfig.json.");
			}
		}

		final Option<GoogleApiClient> optClient = clientProvider.getConnectedClient();

		// Same empty answer as the permission case when no connected client is available.
		if (optClient.isAbsent()) {
			collector.onLocationResult(NoneOption.getInstance());
			return;
		}

		final LocationRequest request = LocationRequest.create();

		// Fastest interval 0 and interval 100 ms ask for updates as often as the provider can give
		// them, while setMaxWaitTime(2500) below lets it batch up to 2.5 s of locations into one
		// callback.
		request.setFastestInterval(0);
		request.setInterval(100);

		// Balanced power accuracy by default; the emulator-testing setting switches to high
		// accuracy.
		int accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

		final boolean emulator = dataSettings.getEmulatorTesting().orElse(false);
		if (emulator) {
			accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
			Logger.logDebug(appContext, TAG, "Running on emulator so using high accuracy location");
		}

		request.setPriority(accuracy);
		request.setMaxWaitTime(2500);

		final LocationUpdates locationUpdates = new LocationUpdates(optClient.get(), request, collector);

		// start the location trace
		try {
			// Overwrites any earlier locationTrace; any Firebase failure is swallowed so location
			// lookup continues.
			if (metrics.enabled) {
				metrics.locationTrace = FirebasePerformance.getInstance().newTrace("get_location_trace");
				metrics.locationTrace.start();
			}
		} catch (Exception e) {
		}

		// The cached location, when there is one, is compared by the filter with the collection's
		// current result, so the collection may already hold a candidate before any update
		// arrives.
		final Location location = LocationServices.FusedLocationApi.getLastLocation(locationUpdates.apiClient);
		if (location != null) {
			final LocationCollector.LocationCollection collection = locationUpdates.collection;
			collection.result = collection.filter.findBestLocation(Collections.singletonList(location), collection.result);
		}

		// Updates are delivered on the main looper and the registration result goes to the
		// runner's default callback.
		final PendingResult<Status> result =
				LocationServices.FusedLocationApi.requestLocationUpdates(locationUpdates.apiClient, locationUpdates.request, locationUpdates, Looper.getMainLooper());

		threadRunner.executeWithDefaultCallback(result);
	}

	/**
	 * One instance per register call; it is both the registered LocationCallback and the key used
	 * to remove the updates.
	 */
	private  final class LocationUpdates extends LocationCallback {
		final GoogleApiClient apiClient;
		final LocationRequest request;
		final LocationCollector.LocationCollection collection;

		/**
		 * Handed to the collection to stop updates; LocationUpdates.this is needed because plain
		 * this would be the Runnable, and removal must name the registered callback.
		 */
		final Runnable removeUpdates = new Runnable() {
			@Override
			public void run() {
				final PendingResult<Status> result = LocationServices.FusedLocationApi
					.removeLocationUpdates(apiClient, LocationUpdates.this);
				threadRunner.executeWithDefaultCallback(result);
			}
		};

		LocationUpdates(GoogleApiClient apiClient, LocationRequest request, LocationCollector collector) {
			this.apiClient = apiClient;
			// Field initializers run before the constructor body, so removeUpdates is already set
			// when it is passed to the collection here.
			collection = new LocationCollector.LocationCollection(locationFilter, deviceState, collector, removeUpdates, 10000);
			this.request = request;
		}

		@Override
		public void onLocationResult(LocationResult locationResult) {
			// Each batch of locations is processed through deviceState.execute rather than directly in the
			// Play services callback.
			deviceState.execute(new Callback() {
				@Override
				public void onComplete() {
					// Every location in the batch goes to the collection in one call.
					collection.onLocations(locationResult.getLocations());

					// stop the location trace
					try {
						// Runs after every batch, not only the first; any exception is swallowed.
						if (metrics.enabled) {
							metrics.locationTrace.stop();
						}
					} catch (Exception e) {
					}
				}
			});

		}
	}
}
