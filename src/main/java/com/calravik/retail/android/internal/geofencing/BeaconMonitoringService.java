/*
 * Subscribes to Google Nearby iBeacon messages for a set of proximity UUIDs through a broadcast
 * PendingIntent, then batches the found and lost events that arrive through that intent and hands
 * them to the registered BeaconListener. monitorRegions first unsubscribes the PendingIntent and
 * subscribes again with a BLE-only filter once that succeeds, and the subscribing flag drops
 * requests that overlap a running one. handleIntent passes each delivered intent to Nearby, which
 * calls messageListener, and that listener fills foundBeacons and lostBeacons. The first intent of
 * a batch schedules a callback after batchDelayMs that delivers copies of both sets and then
 * clears them. Each completion handler is acquired before asynchronous work starts and released in
 * the matching result callback.
 */
package com.calravik.retail.android.internal.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.location.LocationMonitor;
import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.util.CollectionUtil;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A LocationMonitor which monitors for iBeacons in the background
 * using Google Nearby.
 */
public final class BeaconMonitoringService implements IntentReceiver, LocationMonitor {

	/**
	 * Called from the scheduled batch callback without a null check, so it must be set through
	 * setBeaconListener before a batch is delivered.
	 */
	BeaconListener beaconHandler;

	/**
	 * Runs each Nearby PendingResult and hands its Status to the given callback; the subscribe
	 * chain and the unsubscribe in stopMonitoring both go through it.
	 */
	final GoogleThreadRunner threadRunner;
	private final LocationClientProvider clientProvider;
	/**
	 * Used only to delay batch delivery by batchDelayMs.
	 */
	private final DeviceState scheduler;

	private final LocationPermission locationPermission;
	/**
	 * Length of the window in which repeated beacon intents are merged into one delivery to the
	 * listener.
	 */
	private final int batchDelayMs;
	private Messages messages;

	// Completion handler of the beacon trigger that is currently being handled.
	CompletionHandler pendingCallback = null;

	/**
	 * Sets, so a beacon reported several times within one batch is delivered once, as decided by
	 * BeaconEvent equality; both are shared between messageListener and the batch callback.
	 */
	Set<BeaconEvent> foundBeacons = new HashSet<BeaconEvent>();
	Set<BeaconEvent> lostBeacons = new HashSet<BeaconEvent>();

	// To prevent concurrent monitoring requests.
	boolean subscribing = false;

	/**
	 * Returns the messages field when it is set and the Nearby.Messages API otherwise.
	 */
	final Messages getMessages() {
		return this.messages != null ? this.messages : Nearby.Messages;
	}

	/**
	 * Events come asynchronously from Google and are collected in sets.
	 */
	private final MessageListener messageListener = new MessageListener() {
		@Override
		public void onFound(Message message) {
			// IBeaconId returns major and minor as signed shorts; masking with 0xffff turns them
			// into the unsigned range 0..65535, so a short of -1 becomes 65535.
			final IBeaconId id = IBeaconId.from(message);
			final BeaconEvent beacon = new BeaconEvent(
					id.getProximityUuid(),
					id.getMajor() & 0xffff,
					id.getMinor() & 0xffff);

			// collect all the beacons that were found.
			foundBeacons.add(beacon);
		}

		@Override
		public void onLost(Message message) {
			// Same unsigned conversion as in onFound, so a lost event equals the found event of
			// the same beacon and removeAll can match them.
			final IBeaconId id = IBeaconId.from(message);
			final BeaconEvent beacon = new BeaconEvent(
					id.getProximityUuid(),
					id.getMajor() & 0xffff,
					id.getMinor() & 0xffff);

			// collect all the beacons that were lost.
			lostBeacons.add(beacon);
		}
	};

	Context context;

	public BeaconMonitoringService(Context context, GoogleThreadRunner threadRunner,
								   LocationClientProvider clientProvider,
								   DeviceState scheduler,
								   LocationPermission locationPermission,
								   int batchDelayMs) {
		this.context = context;
		this.threadRunner = threadRunner;
		this.clientProvider = clientProvider;
		this.scheduler = scheduler;

		this.locationPermission = locationPermission;
		this.batchDelayMs = batchDelayMs;
	}

	@Override
	public void monitorRegions(final Collection<UUID> uuids, final CompletionHandler completionHandler) {
		// Returns before completionHandler is acquired, so the caller's handler is left untouched
		// when permission is missing.
		if (!locationPermission.hasLocationPermission()) return; // no permission, don't do anything

		final MessageFilter.Builder messageFilter = new MessageFilter.Builder();

		// Each UUID adds an iBeacon filter with null major and minor, so any major and minor under
		// that UUID matches.
		for (UUID uuid : uuids) {
			messageFilter.includeIBeaconIds(uuid, null, null);
		}

		final SubscribeOptions options = new SubscribeOptions.Builder().setStrategy(Strategy.BLE_ONLY).setFilter(messageFilter.build()).build();
		// The same PendingIntent identity is produced on every call, which lets the unsubscribe
		// below match a subscription made earlier.
		final PendingIntent intent = createPendingIntent();

		// A dropped request neither acquires nor releases completionHandler and leaves the filters
		// of the running request in place.
		if (subscribing) return; // discard when there is already a subscription request in progress

		final Option<GoogleApiClient> maybeClient = clientProvider.getConnectedClient();
		if (maybeClient.isAbsent()) return;

		final GoogleApiClient client = maybeClient.get();
		// Set before any asynchronous call; cleared either in monitorCallback or in the failure
		// branch of subscribeCallback.
		subscribing = true;

		// Final step of the chain, run after subscribe: clears the flag, logs the result and
		// releases the handler acquired before the unsubscribe, in a finally so a logging failure
		// cannot keep it held.
		final GoogleThreadRunner.Callback<Status> monitorCallback = new GoogleThreadRunner.Callback<Status>() {
			@Override
			public void onResult(Status status) {
				subscribing = false;
				try {
					if (status.isSuccess()) {
						Logger.logDebug(context, "BeaconMonitoringService", "Monitoring for " + CollectionUtil.join(uuids) + " started");
					} else {
						// A retryable status is logged at debug level and any other failure as a
						// warning.
						final Failure failure = new Failure(isRetryable(status), status.getStatusMessage());
						if (failure.retryable) {
							Logger.logDebug(context, "BeaconMonitoringService", "Failed to monitor for beacons: %s", failure.message);
						} else {
							Logger.logWarning(context, "BeaconMonitoringService", "Failed to monitor for beacons: %s", failure.message);
						}
					}
				} finally {
					completionHandler.release();
				}
			}
		};

		// unsubscribe from all existing subscriptions, and then subscribe to the new subscription
		// if it succeeded
		final GoogleThreadRunner.Callback<Status> subscribeCallback = new GoogleThreadRunner.Callback<Status>() {
			// On success the handler stays acquired and subscribing stays true until
			// monitorCallback runs; on failure this branch does the single release itself, so each
			// acquire gets exactly one release.
			@Override
			public void onResult(Status status) {
					if (status.isSuccess()) {
						final PendingResult subscribeCall = getMessages().subscribe(client, intent, options);
						threadRunner.execute(subscribeCall, monitorCallback);
					} else {
						try {
							subscribing = false;
							final Failure failure = new Failure(isRetryable(status), status.getStatusMessage());
							if (failure.retryable) {
								Logger.logDebug(context, "BeaconMonitoringService", "Failed to monitor for beacons: %s", failure.message);
							} else {
								Logger.logWarning(context, "BeaconMonitoringService", "Failed to monitor for beacons: %s", failure.message);
							}
						} finally{
							completionHandler.release();
						}
					}
				}
		};

		final PendingResult unsubCall = getMessages().unsubscribe(client, intent);
		// Acquired before execute so the handler is held for the whole unsubscribe-then-subscribe
		// chain.
		completionHandler.acquire();
		threadRunner.execute(unsubCall, subscribeCallback);
	}

	// Failures with these status codes are only logged at debug level.
	private static boolean isRetryable(Status status) {
		// Only these four status codes count as retryable; any other non-success code is logged as
		// a warning.
		final int[] codes = {2822, 2820, 17, 6};
		for (int code : codes) {
			if (status.getStatusCode() == code) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs the retryable flag with the status message so both failure paths choose the log level
	 * the same way.
	 */
	private final class Failure {
		final boolean retryable;
		final String message;

		Failure(boolean retryable, String message) {
			this.retryable = retryable;
			this.message = message;
		}
	}

	@Override
	public void setBeaconListener(BeaconListener listener) {
		// Replaces any earlier listener; the next scheduled batch goes to this one.
		beaconHandler = listener;
	}

	@Override
	public void stopMonitoring(final CompletionHandler completionHandler) {
		// stop the background scanning for beacons
		if (!locationPermission.hasLocationPermission()) return;

		// As in monitorRegions, both early returns happen before acquire, so no release is owed.
		final Option<GoogleApiClient> maybeClient = clientProvider.getConnectedClient();
		if (maybeClient.isAbsent()) return;

		final GoogleApiClient client = maybeClient.get();

		final PendingIntent intent = createPendingIntent();
		final PendingResult unsubscribe = getMessages().unsubscribe(client, intent);
		completionHandler.acquire();
		threadRunner.execute(unsubscribe, new GoogleThreadRunner.Callback<Status>(){
			@Override
			public void onResult(Status status) {
				// Released before the status check, so the handler is freed on both success and
				// failure.
				completionHandler.release();
				if (!status.isSuccess()) {
					Logger.logWarning(context, "BeaconMonitoringService", "Failed to unregister for background monitoring: %s", status.getStatusMessage());
				}
			}
		});
	}

	/**
	 * Request code 0 and the fixed action and receiver class give every call the same
	 * PendingIntent, and FLAG_UPDATE_CURRENT keeps reusing it.
	 */
	private PendingIntent createPendingIntent() {
		// Get PendingIntent to pass to beacon monitoring intent.
		final String action = "com.calravik.internal.BeaconIntentHandler.beaconTrigger";
		final Intent monitorIntent = new Intent(action, null, context, PlotBroadcastHandler.class);
		return PendingIntent.getBroadcast(context, 0, monitorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public Collection<String> getActions() {
		// Must match the action in createPendingIntent and the check in handleIntent, or Nearby
		// deliveries are not routed here.
		return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
	}

	@Override
	public void handleIntent(Intent intent, CompletionHandler completionHandler) {
		// Intents with other actions are ignored and their completionHandler is not acquired.
		if ("com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
			// collect the found and lost beacons
			getMessages().handleIntent(intent, messageListener);

			// Only the first intent of a batch schedules delivery; later intents while
			// pendingCallback is set only add to the sets, so with batchDelayMs 1000, intents at 0
			// ms and 300 ms are delivered together at about 1000 ms.
			if (pendingCallback == null) {
				// Only the first intent's handler is held for the batch; handlers of later intents
				// in the same batch are not acquired.
				pendingCallback = completionHandler;
				completionHandler.acquire();
				final Callback callback = new Callback() {
					@Override
					public void onComplete() {
						// For example, found {A, B} and lost {B, C} reach the listener as found
						// [A, B] and lost [C].
						try {
							// Only fire onLost when the corresponding beacon is not found in foundBeacons.
							lostBeacons.removeAll(foundBeacons);

							// call handler with copies of the collected beacons
							beaconHandler.onBeaconTriggers(new ArrayList<>(foundBeacons), new ArrayList<>(lostBeacons), pendingCallback);
							// The listener received ArrayList copies, so clearing the sets here
							// does not change what it holds.
							foundBeacons.clear();
							lostBeacons.clear();
						} finally {
							// Runs even if the listener throws, so the held handler is released
							// and the next intent starts a new batch.
							pendingCallback.release();
							pendingCallback = null;
						}
					}
				};

				// Delivery happens batchDelayMs after the first intent, not after the last one.
				scheduler.schedule(callback, batchDelayMs);
			}
		}
	}
}
