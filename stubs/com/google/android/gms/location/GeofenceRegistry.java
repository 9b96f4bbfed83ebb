// Stand-in for Google Play services' geofencing: keeps the added geofences by request id with their
// PendingIntent, follows fused locations and sends each enter/exit through the PendingIntent as an Intent
// that GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class GeofenceRegistry implements GeofencingApi {
    private static final int MAX_GEOFENCES = 100;
    private static final int MAX_PENDING_INTENTS = 5;

    private final Map<String, Entry> geofences = new LinkedHashMap<>();
    // Follows the fused locations while any geofence is watched.
    private final LocationListener tracker = this::check;
    // The application (device) the geofences belong to; another one starts empty.
    private Context context;
    private LocationManager trackingWith;

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        final LocationManager manager = FusedLocationProviderApi.manager(client);
        final Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        final Map<PendingIntent, ArrayList<Geofence>> enter = new LinkedHashMap<>();
        final Map<PendingIntent, ArrayList<Geofence>> exit = new LinkedHashMap<>();
        synchronized (this) {
            attach(client);
            if (!manager.isLocationEnabled()) {
                return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "Location is off"));
            }
            final Set<String> ids = new HashSet<>(geofences.keySet());
            final Set<PendingIntent> intents = new HashSet<>();
            intents.add(pendingIntent);
            for (Entry entry : geofences.values()) {
                intents.add(entry.pendingIntent);
            }
            for (Geofence geofence : request.getGeofences()) {
                ids.add(geofence.getRequestId());
            }
            if (ids.size() > MAX_GEOFENCES) {
                return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES, "Too many geofences"));
            }
            if (intents.size() > MAX_PENDING_INTENTS) {
                return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS, "Too many pending intents"));
            }
            for (Geofence geofence : request.getGeofences()) {
                final Entry entry = new Entry(geofence, pendingIntent, request.getInitialTrigger());
                geofences.put(geofence.getRequestId(), entry);
                if (last != null) {
                    entry.collect(last, enter, exit);
                }
            }
            if (trackingWith == null && !geofences.isEmpty()) {
                trackingWith = manager;
                // Geofence responsiveness 0 ms: every location is checked.
                LocationServices.FusedLocationApi.request(manager, tracker,
                        LocationRequest.create().setInterval(0).setFastestInterval(0), Looper.getMainLooper(), tracker);
            }
        }
        send(Geofence.GEOFENCE_TRANSITION_ENTER, enter);
        send(Geofence.GEOFENCE_TRANSITION_EXIT, exit);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    @Override
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        FusedLocationProviderApi.manager(client); // throws unless connected with LocationServices.API
        attach(client);
        remove(pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** The geofences being watched, by request id: for the host and tests. */
    public synchronized Map<String, Geofence> getGeofences() {
        final Map<String, Geofence> result = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> entry : geofences.entrySet()) {
            result.put(entry.getKey(), entry.getValue().geofence);
        }
        return result;
    }

    private void attach(GoogleApiClient client) {
        final Context app = client.getContext().getApplicationContext();
        if (app != context) {
            geofences.clear();
            trackingWith = null;
            context = app;
        }
    }

    private void remove(PendingIntent pendingIntent) {
        final Iterator<Entry> entries = geofences.values().iterator();
        while (entries.hasNext()) {
            if (entries.next().pendingIntent.equals(pendingIntent)) {
                entries.remove();
            }
        }
        if (geofences.isEmpty() && trackingWith != null) {
            LocationServices.FusedLocationApi.remove(trackingWith, tracker);
            trackingWith = null;
        }
    }

    private void check(Location location) {
        final Map<PendingIntent, ArrayList<Geofence>> enter = new LinkedHashMap<>();
        final Map<PendingIntent, ArrayList<Geofence>> exit = new LinkedHashMap<>();
        synchronized (this) {
            final long now = SystemClock.elapsedRealtime();
            final Iterator<Entry> entries = geofences.values().iterator();
            while (entries.hasNext()) {
                final Entry entry = entries.next();
                if (entry.expiresAt >= 0 && now > entry.expiresAt) {
                    entries.remove();
                } else {
                    entry.collect(location, enter, exit);
                }
            }
        }
        send(Geofence.GEOFENCE_TRANSITION_ENTER, enter);
        send(Geofence.GEOFENCE_TRANSITION_EXIT, exit);
    }

    private void send(int transition, Map<PendingIntent, ArrayList<Geofence>> triggered) {
        for (Map.Entry<PendingIntent, ArrayList<Geofence>> target : triggered.entrySet()) {
            final Intent intent = new Intent();
            GeofencingEvent.write(intent, transition, target.getValue());
            try {
                target.getKey().send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                synchronized (this) {
                    remove(target.getKey());
                }
            }
        }
    }

    private static final class Entry {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;
        // Whether the device was last inside; null until a location is known.
        Boolean inside;

        Entry(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = geofence.getExpirationDuration() < 0 ? -1 : SystemClock.elapsedRealtime() + geofence.getExpirationDuration();
        }

        /** Updates the inside state from the location and files the geofence under the transition it makes. */
        void collect(Location location, Map<PendingIntent, ArrayList<Geofence>> enter, Map<PendingIntent, ArrayList<Geofence>> exit) {
            final float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), distance);
            final boolean now = distance[0] <= geofence.getRadius();
            final Boolean was = inside;
            inside = now;
            // Only enter and exit are ever filed here, so GEOFENCE_TRANSITION_DWELL never reaches
            // a PendingIntent in this stub, although Play services fires it after a geofence's
            // loitering delay.
            final int transition = now ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            // A first known state fires only as the request's initial trigger asks.
            final boolean fires = was == null ? (initialTrigger & transition) != 0 : was != now;
            if (fires && (geofence.getTransitionTypes() & transition) != 0) {
                final Map<PendingIntent, ArrayList<Geofence>> target = now ? enter : exit;
                if (!target.containsKey(pendingIntent)) {
                    target.put(pendingIntent, new ArrayList<Geofence>());
                }
                target.get(pendingIntent).add(geofence);
            }
        }
    }
}
