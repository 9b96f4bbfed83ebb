/*
 * Builds and caches the Play-services-backed components the location layer asks for: beacon
 * monitor, significant-location trigger, geofence service, job scheduler, push token manager,
 * availability check and location registrar. Each getter creates its component on first use and
 * returns that same instance afterwards. The components that talk to Play services share one
 * lazily created BasicGoogleApiClient and one GoogleThreadRunner, so they reuse a single
 * connection and deliver results through the same dispatcher. getIntentReceivers forces five of
 * them into existence before returning them, so its list never holds null entries.
 */
package com.calravik.retail.android.internal.geofencing;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.location.ComponentFactory;
import com.calravik.retail.android.internal.location.DataStateTracker;
import com.calravik.retail.android.internal.location.JobScheduler;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationMonitor;
import com.calravik.retail.android.internal.location.LocationPermissions;
import com.calravik.retail.android.internal.location.LocationRegistrar;
import com.calravik.retail.android.internal.location.PushTokenSource;
import com.calravik.retail.android.internal.location.TriggerManager;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.Arrays;
import java.util.Collection;

public final class GoogleServicesProvider implements ComponentFactory {

    private final Context context;
    private final DeviceState deviceState;
    private final Clock clock;
    private final Settings settings;
    private final GeofenceMetrics metrics;
    /**
     * Created once here and passed to every component that runs Play services calls, so all of
     * them post results through the same dispatcher.
     */
    private final GoogleThreadRunner threadRunner;
    /**
     * Passed only to the beacon monitoring service.
     */
    private final int batchDelayMs;
    /**
     * Shared by every component that needs a Play services connection and created on first request
     * by getBasicClient.
     */
    private BasicGoogleApiClient basicClient;
    private LocationFilter locationFilter;
    private GoogleGeofenceService geofenceService;
    private GoogleSlcTrigger slcTrigger;
    private GcmTokenManager tokenManager;
    private BeaconMonitoringService beaconService;
    private GoogleJobScheduler jobScheduler;
    private DeviceLocationAvailabilityClient availabilityClient;
    private LocationPermission locationPermission;
    private GoogleLocationDao locationDao;

    public GoogleServicesProvider(Context context, DeviceState deviceState, Settings settings,
                                  Clock clock, LocationFilter locationFilter, GeofenceMetrics metrics,
                                  LocationPermission locationPermission, int batchDelayMs) {
        this.context = context;
        this.metrics = metrics;
        this.threadRunner = new GoogleThreadRunner(context, deviceState);
        this.deviceState = deviceState;
        this.settings = settings;
        this.clock = clock;
        this.locationFilter = locationFilter;
        this.locationPermission = locationPermission;
        this.batchDelayMs = batchDelayMs;
    }

    private BasicGoogleApiClient getBasicClient() {
        if (basicClient == null) {
            basicClient = new BasicGoogleApiClient(this.context, this.deviceState);
        }
        return basicClient;
    }

    @Override
    public Option<Integer> getPlayServicesVersion() {
        // Reports the version constant of the Play services client library the app was built with,
        // not a version read from the device. The option is always present.
        return new Present<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Option<LocationMonitor> getMonitor() {
        if (this.beaconService == null) {
            this.beaconService = new BeaconMonitoringService(this.context, this.threadRunner, this.getBasicClient(), this.deviceState, this.locationPermission, batchDelayMs);
        }
        return new Present<LocationMonitor>(this.beaconService);
    }

    @Override
    public DataStateTracker getDataStateTracker() {
        if (this.jobScheduler == null) {
            this.jobScheduler = new GoogleJobScheduler(this.context, this.settings);
        }
        return this.jobScheduler;
    }

    @Override
    public JobScheduler createTriggerHandler(UpdateListener tracker) {
        // The tracker is bound when the trigger is first created. Trackers passed on later calls
        // are not used.
        if (this.slcTrigger == null) {
            this.slcTrigger = new GoogleSlcTrigger(this.context, this.getBasicClient(), this.settings, this.locationFilter, this.threadRunner, this.clock, this.locationPermission, tracker);
        }
        return this.slcTrigger;
    }

    @Override
    public TriggerManager createLocationHandler(UpdateListener tracker) {
        // As with the trigger, only the tracker from the first call reaches the geofence service.
        if (this.geofenceService == null) {
            this.geofenceService = new GoogleGeofenceService(this.context, this.getBasicClient(), this.settings, this.threadRunner, this.locationPermission, tracker);
        }
        return this.geofenceService;
    }

    @Override
    public Collection<IntentReceiver> getIntentReceivers(UpdateListener tracker) {
        // Each call only makes sure its component exists. The return values are ignored and the
        // cached fields are read below.
        this.getPushTokenSource();
        this.getMonitor();
        this.createTriggerHandler(tracker);
        this.getDataStateTracker();
        this.createLocationHandler(tracker);
        return Arrays.<IntentReceiver>asList(this.tokenManager, this.beaconService, this.slcTrigger, this.jobScheduler, this.geofenceService);
    }

    @Override
    public LocationPermissions getLocationPermissions() {
        if (this.availabilityClient == null) {
            this.availabilityClient = new DeviceLocationAvailabilityClient(this.context, this.getBasicClient(), this.locationPermission);
        }
        return this.availabilityClient;
    }

    @Override
    public Option<PushTokenSource> getPushTokenSource() {
        if (this.tokenManager == null) {
            this.tokenManager = new GcmTokenManager(this.context, this.settings);
        }
        // The cast makes Present hold a PushTokenSource rather than a GcmTokenManager, matching
        // the declared Option type.
        return new Present<>((PushTokenSource) this.tokenManager);
    }

    @Override
    public LocationRegistrar getRegistrar() {
        if (this.locationDao == null) {
            // The registrar is the only component that receives the metrics object.
            this.locationDao = new GoogleLocationDao(this.getBasicClient(), this.deviceState, this.threadRunner, this.locationFilter, this.locationPermission, this.settings, this.context, this.metrics);
        }
        return this.locationDao;
    }
}
