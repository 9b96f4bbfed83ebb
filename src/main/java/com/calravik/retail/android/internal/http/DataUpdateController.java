/*
 * Runs the exchange with the server that keeps the region cache current. startMonitoring uses
 * isDue to decide whether an update is needed, then sends the pending events, the raw location,
 * the held cells and several settings in one request. On success it deletes the accepted events,
 * writes each returned cell to the region store, and saves the update location, quick sync flag
 * and retry count. requestLocation and requestPermission only upload events, while matches turns a
 * quick sync push into the updateRequired flag, which makes the next startMonitoring call due.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.core.EventStore;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.EventLogger;
import com.calravik.retail.android.internal.data.NotificationRepository;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.MatchTrigger;
import com.calravik.retail.android.internal.notifications.GeofenceController;
import com.calravik.retail.android.internal.notifications.ServiceActions;
import com.calravik.retail.android.internal.push.Geohash;
import com.calravik.retail.android.internal.push.Notification;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.LocationPermission;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The data update: pending events go up with the device's location and the cells it holds, and the
 * cells the server sends back replace the stored ones. Without a location only the events go up.
 */
public final class DataUpdateController implements GeofenceController {
    private final EventStore server;
    private final NotificationRepository regions;
    private final EventLogger eventLogger;
    private final Settings settings;
    private final LocationPermission permission;
    /** Beacon regions are asked for only when beacons are monitored. */
    private final boolean beaconsEnabled;
    private final Clock clock;
    /** Keeps the times of the last data update and quick sync for the console. */
    private final ServiceActions actions;

    public DataUpdateController(EventStore server, NotificationRepository regions, EventLogger eventLogger,
                                Settings settings, LocationPermission permission, boolean beaconsEnabled,
                                Clock clock, ServiceActions actions) {
        this.server = server;
        this.regions = regions;
        this.eventLogger = eventLogger;
        this.settings = settings;
        this.permission = permission;
        this.beaconsEnabled = beaconsEnabled;
        this.clock = clock;
        this.actions = actions;
    }

    /**
     * Due when forced (the data update and retry jobs), asked for (settings or a quick sync push),
     * nothing was loaded yet, or the device left the loaded area around the last update.
     */
    private boolean isDue(GeoLocation location, boolean forced) {
        final Option<Coordinate> loadedAt = settings.getDataUpdateLocation();
        final Option<Integer> radius = settings.getLoadedAreaRadius();
        // When a location is stored but no radius is, only forced or updateRequired make the
        // update due. Example: with a radius of 5000, a device 6000 m from loadedAt is due and one
        // 4000 m away is not.
        return forced || settings.getUpdateRequired().orElse(false) || loadedAt.isAbsent()
                || (!radius.isAbsent() && GeoDistance.distanceBetween(location, loadedAt.get()) > radius.get());
    }

    @Override
    public void startMonitoring(final GeoLocation rawLocation, boolean forced, final BooleanCallback callback, MatchTrigger trigger) {
        // A skipped update reports true with no request sent, so callers treat it like a
        // successful one.
        if (!isDue(rawLocation, forced)) {
            callback.onResult(true);
            return;
        }
        // An absent push token becomes an empty string, which is also sent with the has-token flag
        // set to false; an unset max geofences is sent as 100.
        final String pushToken = settings.getPushToken().orElse("");
        // Pending events are read when the request is built, and only the ones onSuccess hands
        // back are deleted, so events logged in the meantime stay pending.
        server.storeEventsAndLoadNotifications(eventLogger.getPendingEvents(), rawLocation, rawLocation.accuracy,
                NoneOption.<Long>getInstance(), NoneOption.<String>getInstance(), settings.getServiceEnabled(),
                settings.getSegmentationProperties(), new NotificationCallback() {
                    @Override
                    public void onSuccess(Set<Event> events, Coordinate coordinate, Option<PushMessage> message, Option<String> algorithmId) {
                        eventLogger.removeEvents(events);
                        actions.setLastUpdate(clock.now());
                        if (!message.isAbsent()) {
                            // Regions are stored before the location and flags are saved, so if
                            // storing throws, the update location, updateRequired and retry count
                            // are not advanced.
                            store(message.get());
                            settings.setQuickSync(message.get().quickSync());
                            // The coordinate in the server's answer, not rawLocation, becomes the
                            // centre of the loaded area that isDue measures from.
                            settings.setDataUpdateLocation(coordinate);
                            settings.setUpdateRequired(false);
                            // The retry jobs count up from here again.
                            settings.setRetryCount(0);
                        }
                        // A success without a message still deletes the events and sets the last
                        // update time, but leaves the update location unchanged, so the next call
                        // can be due again.
                        callback.onResult(true);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // A failure changes no setting and deletes no events, so the next due call
                        // sends them again.
                        callback.onResult(false);
                    }
                }, settings.getPublicToken(), beaconsEnabled, trigger, settings.getMaxGeofences().orElse(100),
                !pushToken.isEmpty(), pushToken, !beaconsEnabled, settings.getLocationUpdatesEnabled().orElse(false),
                regions.getCells());
    }

    /** Each cell sent replaces the regions held for it; the beacon monitor watches their UUIDs. */
    private void store(PushMessage message) {
        // One set of UUIDs is gathered across all cells in the message.
        final Set<String> uuids = new HashSet<>();
        for (int i = 0; i < message.geohashesLength(); i++) {
            final Geohash cell = message.geohashes(i);
            final List<Geofence> cellRegions = new ArrayList<>(cell.notificationsLength());
            for (int j = 0; j < cell.notificationsLength(); j++) {
                final Notification n = cell.notifications(j);
                // A null beacon marks a geographic region, which is stored with a NULL uuid.
                if (n.beacon() != null) uuids.add(n.beacon());
                final List<Cooldown> cooldowns = new ArrayList<>(n.cooldownsLength());
                for (int k = 0; k < n.cooldownsLength(); k++) {
                    cooldowns.add(new Cooldown(n.cooldowns(k).key(), n.cooldowns(k).seconds()));
                }
                final List<String> tags = new ArrayList<>(n.tagsLength());
                for (int k = 0; k < n.tagsLength(); k++) {
                    tags.add(n.tags(k));
                }
                // The internal id is not part of the pushed data; the region store's query reads
                // it back from the stored row.
                cellRegions.add(new Geofence(0, n.id(), n.notificationId(), n.name(),
                        new Coordinate(n.latitude(), n.longitude()), n.radius(),
                        n.beacon() == null ? NoneOption.<UUID>getInstance() : new Present<>(UUID.fromString(n.beacon())),
                        optional(n.major()), optional(n.minor()), n.message(), n.data(), n.trigger(), n.isGeotrigger(),
                        n.enterDelay(), cooldowns, tags, n.sound(), n.vibrate(), n.highPriority(), n.enabled(),
                        n.instant(), n.expandable(), n.suppressed(), n.hidden()));
            }
            // Each cell is written in its own call, so a failure partway leaves the cells before
            // it already replaced.
            regions.store(new GeohashCell(cell.geohash(), cell.hash()), cellRegions);
        }
        // The monitored UUIDs are replaced with only those in this message, so a message with no
        // beacon regions clears them.
        settings.setBeaconUuids(uuids);
    }

    private static Option<Integer> optional(int value) {
        // -1 marks an absent major or minor: -1 gives NoneOption and 5 gives Present(5).
        return value == -1 ? NoneOption.<Integer>getInstance() : new Present<>(value);
    }

    /** Uploads the pending events and removes them once the server has them. */
    private void uploadEvents(final BooleanCallback callback) {
        // An unset opt-out counts as not opted out; an opted-out user's advertiser id is never
        // sent.
        final Option<String> userId = settings.getAdvertiserOptOut().orElse(false)
                ? NoneOption.<String>getInstance() : settings.getAdvertiserId();
        server.storeEvents(eventLogger.getPendingEvents(), userId, settings.getServiceEnabled(),
                settings.getSegmentationProperties(), new StoreCallback() {
                    @Override
                    public void onSuccess(Set<Event> events) {
                        eventLogger.removeEvents(events);
                        callback.onResult(true);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onResult(false);
                    }
                }, settings.getPublicToken());
    }

    /** Without a location no data update can run, so only the events go up. */
    @Override
    public void requestLocation(MatchTrigger trigger, BooleanCallback callback) {
        // The callback receives whether the event upload succeeded.
        uploadEvents(callback);
    }

    /**
     * Runs before the public token is replaced: the events logged so far go up under it, with the
     * handler held until the server answered. Answers whether location permission is granted.
     */
    @Override
    public void requestPermission(final BooleanCallback callback, final CompletionHandler completion) {
        // acquire runs before the upload and release sits in a finally block, so the handler stays
        // held until the server answers and is released even if the callback throws.
        completion.acquire();
        uploadEvents(new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                try {
                    // The answer reports location permission, whatever the upload's outcome.
                    callback.onResult(permission.hasLocationPermission());
                } finally {
                    completion.release();
                }
            }
        });
    }

    /**
     * A quick sync push applies when it names a held cell whose contents changed; the next match
     * then runs the data update.
     */
    @Override
    public boolean matches(PushMessage message) {
        // The quick sync flag is saved by startMonitoring from the last message; when it is off or
        // unset, every push is ignored.
        if (!settings.getQuickSync().orElse(false)) {
            return false;
        }
        final List<GeohashCell> held = regions.getCells();
        for (int i = 0; i < message.geohashesLength(); i++) {
            final Geohash cell = message.geohashes(i);
            for (GeohashCell heldCell : held) {
                // Example: a held cell "abc" with hash "1" and a pushed "abc" with hash "2" match.
                // Cells that are not held, or whose hash is unchanged, are ignored, and the search
                // stops at the first changed cell.
                if (heldCell.geohash.equals(cell.geohash()) && !heldCell.hash.equals(cell.hash())) {
                    settings.setUpdateRequired(true);
                    actions.setLastSync(clock.now());
                    return true;
                }
            }
        }
        return false;
    }
}
