// Stand-in for Google Play services' fused location provider: locations come from Android's LocationManager
// (network and passive providers, GPS too for high accuracy), so the device (Robolectric's
// ShadowLocationManager) drives them; updates go to a LocationCallback or, as a LocationResult, a PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FusedLocationProviderApi {
    // LocationManager listeners of each request, by its LocationCallback or PendingIntent.
    private final Map<Object, List<LocationListener>> requests = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        final LocationManager manager = manager(client);
        Location last = null;
        // Picks the newest fix among the platform providers; Play services returns its own fused
        // last location instead.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        final LocationManager manager = manager(client);
        return new LocationAvailability(manager.isLocationEnabled()
                && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationCallback callback, Looper looper) {
        request(manager(client), callback, request, looper,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent pendingIntent) {
        final LocationManager manager = manager(client);
        final Context context = client.getContext().getApplicationContext();
        request(manager, pendingIntent, request, Looper.getMainLooper(), location -> {
            final Intent intent = new Intent();
            LocationResult.create(Collections.singletonList(location)).writeTo(intent);
            try {
                pendingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                remove(manager, pendingIntent);
            }
        });
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        remove(manager(client), callback);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        remove(manager(client), pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    static LocationManager manager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Replaces the request of this key; each location is passed on once, whichever providers report it. */
    void request(LocationManager manager, Object key, LocationRequest request, Looper looper, final LocationListener sink) {
        remove(manager, key);
        final android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.getInterval())
                .setMinUpdateIntervalMillis(request.getFastestInterval())
                .setMinUpdateDistanceMeters(request.getSmallestDisplacement())
                .setQuality(request.getPriority())
                .build();
        final Handler handler = new Handler(looper);
        final Location[] lastDelivered = new Location[1];
        final List<LocationListener> listeners = new ArrayList<>();
        final List<String> providers = new ArrayList<>();
        // Here priority only decides whether GPS is added; Play services fuses its sources into
        // one stream rather than passing on each provider's fixes.
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.add(LocationManager.PASSIVE_PROVIDER);
        for (String provider : providers) {
            final LocationListener listener = location -> {
                synchronized (lastDelivered) {
                    // Only exact repeats are dropped, so GPS and network fixes of the same moment
                    // both pass on; the fused provider delivers one fused fix instead.
                    if (isSame(lastDelivered[0], location)) {
                        return;
                    }
                    lastDelivered[0] = location;
                }
                sink.onLocationChanged(location);
            };
            manager.requestLocationUpdates(provider, platformRequest, handler::post, listener);
            listeners.add(listener);
        }
        synchronized (requests) {
            requests.put(key, listeners);
        }
    }

    void remove(LocationManager manager, Object key) {
        final List<LocationListener> listeners;
        synchronized (requests) {
            listeners = requests.remove(key);
        }
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                manager.removeUpdates(listener);
            }
        }
    }

    private static boolean isSame(Location a, Location b) {
        return a != null && a.getTime() == b.getTime() && a.getLatitude() == b.getLatitude()
                && a.getLongitude() == b.getLongitude() && Objects.equals(a.getProvider(), b.getProvider());
    }
}
