/*
 * Location source built on LocationManager. register first checks the permission and the enabled
 * providers. When useLastKnown is set, it seeds a Request's collection with the best last known
 * fix, then subscribes that Request to every enabled provider on the main looper. Each update
 * moves to deviceState's thread, goes into the LocationCollection and counts toward maxUpdates.
 * Once the collection is done it runs the Request, which removes the updates. Only the GPS and
 * network providers are ever considered.
 */
package com.calravik.retail.android.internal.scheduling;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.location.LocationCollector;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationPermissions;
import com.calravik.retail.android.internal.location.LocationRegistrar;
import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NoneOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides locations from Android's LocationManager when Play services is missing.
 */
final class LocationService implements LocationPermissions, LocationRegistrar {
    private static final String TAG = "LocationService";
    // As on the Play services path, a request ends after 10 seconds with the best fix it has.
    private static final int TIMEOUT_MS = 10000;
    /**
     * Fixed order, GPS then network; enabledProviders and the last-known list keep this order.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Context context;
    private final LocationFilter locationFilter;
    private final DeviceState deviceState;
    private final LocationPermission locationPermission;
    private final boolean useLastKnown;
    private final int maxUpdates;

    /**
     * @param useLastKnown the providers' last known fixes, if the filter takes them, are the result
     *                     when no update qualifies
     * @param maxUpdates   a request ends with the best fix after this many updates
     */
    LocationService(LocationManager locationManager, Context context, LocationFilter locationFilter,
                    DeviceState deviceState, LocationPermission locationPermission, boolean useLastKnown,
                    int maxUpdates) {
        this.locationManager = locationManager;
        this.context = context;
        this.locationFilter = locationFilter;
        this.deviceState = deviceState;
        this.locationPermission = locationPermission;
        this.useLastKnown = useLastKnown;
        this.maxUpdates = maxUpdates;
    }

    // Enabled when the SDK holds the location permission and a provider is on.
    @Override
    public boolean isLocationEnabled() {
        // Permission is checked first, so providers are queried only when it is held.
        return locationPermission.hasLocationPermission() && !enabledProviders().isEmpty();
    }

    /**
     * Queries isProviderEnabled on every call, so the list follows the current settings; it is
     * empty when both providers are off.
     */
    private List<String> enabledProviders() {
        final List<String> providers = new ArrayList<>(2);
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /**
     * Without permission or an enabled provider the collector gets an empty result right away.
     */
    @Override
    public void register(LocationCollector collector) {
        if (!isLocationEnabled()) {
            Logger.logDebug(context, TAG, "No location: permission missing or providers off");
            // Answering with none here means the collector still gets a result when no request can
            // start.
            collector.onLocationResult(NoneOption.getInstance());
            return;
        }

        final List<String> providers = enabledProviders();
        // The Request is built before the last known fixes are read, so its collection already
        // exists to be seeded.
        final Request request = new Request(collector);
        if (useLastKnown) {
            final List<Location> lastKnown = new ArrayList<>(providers.size());
            for (String provider : providers) {
                // getLastKnownLocation returns null for a provider with no cached fix; the whole
                // list goes to the filter.
                lastKnown.add(locationManager.getLastKnownLocation(provider));
            }
            // The filter weighs these fixes against the collection's current result, and its
            // choice replaces that result before any update arrives.
            request.collection.result = locationFilter.findBestLocation(lastKnown, request.collection.result);
        }
        for (String provider : providers) {
            // Zero minimum time and distance ask for every update. The same listener is registered
            // on all providers, so one removeUpdates call stops them all.
            locationManager.requestLocationUpdates(provider, 0, 0, request, Looper.getMainLooper());
        }
    }

    /**
     * One location request. The collection ends it on an accurate fix, the timeout or the update
     * limit, and then runs this to stop the updates.
     */
    private final class Request implements LocationListener, Runnable {
        /**
         * register writes its result directly before updates start.
         */
        final LocationCollector.LocationCollection collection;
        /**
         * Counts updates from all providers together, and is incremented only inside the callback
         * on deviceState's thread.
         */
        private int updates;

        Request(LocationCollector collector) {
            this.collection = new LocationCollector.LocationCollection(locationFilter, deviceState, collector, this, TIMEOUT_MS);
        }

        @Override
        public void run() {
            // Unsubscribes this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(final Location location) {
            // Each fix is handled on the device state's thread, as on the Play services path.
            deviceState.execute(new Callback() {
                @Override
                public void onComplete() {
                    // Each update is passed as a one-element list.
                    collection.onLocations(Collections.singletonList(location));
                    // Example: with maxUpdates 3 the third update, from any provider, ends the
                    // request; with maxUpdates 0 or 1 the first update does.
                    if (++updates >= maxUpdates) {
                        // finish comes after onLocations, so the last update is weighed before the
                        // request ends.
                        collection.finish();
                    }
                }
            });
        }
    }
}
