package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.geofencing.GeofenceSupport;
import com.calravik.retail.android.internal.notifications.LocationProvider;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Holds the dependencies shared by trigger components, all checked for null except metrics. It
 * also holds three fixed settings and a check for Play services geofencing support.
 */
public final class TriggerConfig {
    public final GeofenceMetrics metrics;
    public final Context context;
    public final Clock clock;
    public final AlarmScheduler alarms;
    public final PendingIntentFactory pendingIntents;
    public final Settings settingsStore;
    public final DeviceState scheduler;
    public final LocationFilter locationFilter;
    public final LocationProvider locationProvider;
    public final LocationPermission locationPermission;
    /**
     * These are constant instance fields, not constructor arguments, so every instance carries the
     * same values.
     */
    public final boolean useFallback = false;
    public final int maxAge = 15;
    public final int intervalMs = 2000;

    public TriggerConfig(Context context, Clock clock, AlarmScheduler alarms, PendingIntentFactory pendingIntents, Settings settingsStore, DeviceState scheduler, LocationFilter locationFilter, LocationProvider locationProvider, LocationPermission locationPermission, GeofenceMetrics metrics) {
        // metrics is stored without a null check, unlike the other arguments.
        this.metrics = metrics;
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(alarms);
        Preconditions.checkNotNull(pendingIntents);
        Preconditions.checkNotNull(settingsStore);
        Preconditions.checkNotNull(scheduler);
        Preconditions.checkNotNull(locationFilter);
        Preconditions.checkNotNull(locationProvider);
        Preconditions.checkNotNull(locationPermission);
        this.context = context;
        this.clock = clock;
        this.alarms = alarms;
        this.pendingIntents = pendingIntents;
        this.settingsStore = settingsStore;
        this.scheduler = scheduler;
        this.locationFilter = locationFilter;
        this.locationProvider = locationProvider;
        this.locationPermission = locationPermission;
    }

    /**
     * Returns true only when all four Play services classes can be loaded and GeofenceSupport
     * reports availability. The class probe runs first, so GeofenceSupport is never created when
     * the library is missing.
     */
    public final boolean hasPlayServices() {
        try {
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            Class.forName("com.google.android.gms.gcm.GcmNetworkManager");
            Class.forName("com.google.android.gms.location.LocationServices");
            Class.forName("com.google.android.gms.nearby.Nearby");
        } catch (ClassNotFoundException e) {
            return false;
        }

        GeofenceSupport geofenceSupport = new GeofenceSupport(context);
        return geofenceSupport.isAvailable();
    }
}
