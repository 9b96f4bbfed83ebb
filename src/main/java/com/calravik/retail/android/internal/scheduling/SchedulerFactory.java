/*
 * Supplies the alarm-based scheduling components for the ComponentFactory interface, with no Play
 * services monitor, version or push token source. Each component is built on first request and
 * cached in a field, so repeated calls return the same object. One LocationService backs the
 * fallback location scheduler, the permissions role and the registrar role. getIntentReceivers
 * creates the two location schedulers if needed and returns them for broadcast dispatch.
 */
package com.calravik.retail.android.internal.scheduling;

import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.IntentReceiver;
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
import com.calravik.retail.android.internal.notifications.LocationProvider;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;

/**
 * Factory for the scheduling components. Creates each component lazily so it is only initialized once.
 */
public final class SchedulerFactory implements ComponentFactory {
    private final Context context;
    private final Clock clock;
    private final AlarmScheduler alarms;
    private final PendingIntentFactory pendingIntents;
    private final Settings settings;
    private final LocationFilter locationFilter;
    private final DeviceState deviceState;
    private final LocationProvider locationProvider;
    private FallbackJobScheduler fallbackScheduler;
    private LocationScheduler locationScheduler;
    private FallbackLocationScheduler fallbackLocationScheduler;
    private final LocationPermission locationPermission;
    /**
     * enabled and maxRetries are only passed through to the LocationService constructor.
     */
    private final boolean enabled;
    private final int maxRetries;
    private LocationService locationService;

    public SchedulerFactory(
            Context context,
            Clock clock,
            AlarmScheduler alarms,
            PendingIntentFactory pendingIntents,
            Settings settings,
            LocationFilter locationFilter,
            DeviceState deviceState,
            LocationProvider locationProvider,
            LocationPermission locationPermission,
            boolean enabled,
            int maxRetries) {

        this.context = context;
        this.clock = clock;
        this.alarms = alarms;
        this.pendingIntents = pendingIntents;
        this.settings = settings;
        this.locationFilter = locationFilter;
        this.deviceState = deviceState;
        this.locationProvider = locationProvider;
        this.locationPermission = locationPermission;
        this.enabled = enabled;
        this.maxRetries = maxRetries;
    }

    /**
     * One LocationService is shared by the fallback location scheduler, getLocationPermissions and
     * getRegistrar, so all three act on the same instance.
     */
    private LocationService getLocationService() {
        if (locationService == null) {
            // The system LocationManager is looked up only when the shared service is first built.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationService = new LocationService(
                locationManager,
                context,
                locationFilter,
                deviceState,
                locationPermission,
                enabled,
                maxRetries);
        }

        return locationService;
    }

    /**
     * This factory has no Play services version, so it returns the shared empty option.
     */
    @Override
    public final Option<Integer> getPlayServicesVersion() {
        return NoneOption.getInstance();
    }

    /**
     * No LocationMonitor exists in this configuration, so callers always get an absent option.
     */
    @Override
    public final Option<LocationMonitor> getMonitor() {
        return NoneOption.getInstance();
    }

    @Override
    public final DataStateTracker getDataStateTracker() {
        if (fallbackScheduler == null) {
            // Built from just the context and the alarm scheduler, and cached for later calls.
            fallbackScheduler = new FallbackJobScheduler(context, alarms);
        }

        return fallbackScheduler;
    }

    @Override
    public final JobScheduler createTriggerHandler(UpdateListener listener) {
        // The listener given on the first call is the one kept. Later calls return the cached
        // scheduler even if they pass a different listener.
        if (fallbackLocationScheduler == null) {
            fallbackLocationScheduler = new FallbackLocationScheduler(
                context,
                pendingIntents,
                settings,
                alarms,
                listener,
                getLocationService());
        }

        return fallbackLocationScheduler;
    }

    @Override
    public final TriggerManager createLocationHandler(UpdateListener listener) {
        // As with createTriggerHandler, only the first call's listener is used to build the
        // scheduler.
        if (locationScheduler == null) {
            locationScheduler = new LocationScheduler(
                clock,
                settings,
                alarms,
                pendingIntents,
                locationProvider,
                context,
                listener);
        }

        return locationScheduler;
    }

    @Override
    public final Option<PushTokenSource> getPushTokenSource() {
        return NoneOption.getInstance();
    }

    /**
     * getLocationPermissions and getRegistrar return the same LocationService object in two roles.
     */
    @Override
    public final LocationPermissions getLocationPermissions() {
        return getLocationService();
    }

    @Override
    public final LocationRegistrar getRegistrar() {
        return getLocationService();
    }

    @Override
    public final Collection<IntentReceiver> getIntentReceivers(final UpdateListener listener) {
        // Both calls run for their caching side effect, so neither field is null in the returned
        // list. The listener matters only if a scheduler has not been built yet.
        createTriggerHandler(listener);
        createLocationHandler(listener);

        return Arrays.asList(fallbackLocationScheduler, locationScheduler);
    }
}
