/*
 * Immutable snapshot for the debug console, built in one of two shapes: a message alone, or region
 * data with a location and timestamps. Each public constructor fills the fields of the other shape
 * with none, so a reader can branch on message.isPresent() to tell which shape it holds. The
 * private constructor is the single place where all seven fields are assigned.
 */
package com.calravik.retail.android.internal.result;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;
import java.util.List;

/**
 * What the debug console shows: the checked regions with the last location and update times, or,
 * while there are no regions, the message saying why.
 */
public final class NotificationResult {
    /**
     * Present only in the message shape; none whenever the data constructor was used.
     */
    public final Option<String> message;
    public final Option<List<NotificationData>> regions;
    /**
     * Even in the data shape this and the fields below may be none, because the caller's options
     * are stored as given.
     */
    public final Option<GeoLocation> location;
    /**
     * Times of the last geofence and beacon match runs.
     */
    public final Option<Date> geofenceMatchRun;
    public final Option<Date> beaconMatchRun;
    /**
     * Times of the last full and quick data updates.
     */
    public final Option<Date> fullDataUpdate;
    public final Option<Date> quickDataUpdate;

    /**
     * Message shape: every field except message is none.
     */
    public NotificationResult(String message) {
        this(new Present<>(message), NoneOption.<List<NotificationData>>getInstance(), NoneOption.<GeoLocation>getInstance(),
                NoneOption.<Date>getInstance(), NoneOption.<Date>getInstance(), NoneOption.<Date>getInstance(),
                NoneOption.<Date>getInstance());
    }

    /**
     * Data shape: message is none, and each other option is stored unchanged.
     */
    public NotificationResult(Option<List<NotificationData>> regions, Option<GeoLocation> location,
                              Option<Date> geofenceMatchRun, Option<Date> beaconMatchRun,
                              Option<Date> fullDataUpdate, Option<Date> quickDataUpdate) {
        this(NoneOption.<String>getInstance(), regions, location, geofenceMatchRun, beaconMatchRun, fullDataUpdate,
                quickDataUpdate);
    }

    /**
     * Private so that callers can build only the two shapes above, never a message mixed with
     * region data.
     */
    private NotificationResult(Option<String> message, Option<List<NotificationData>> regions,
                               Option<GeoLocation> location, Option<Date> geofenceMatchRun,
                               Option<Date> beaconMatchRun, Option<Date> fullDataUpdate,
                               Option<Date> quickDataUpdate) {
        this.message = message;
        this.regions = regions;
        this.location = location;
        this.geofenceMatchRun = geofenceMatchRun;
        this.beaconMatchRun = beaconMatchRun;
        this.fullDataUpdate = fullDataUpdate;
        this.quickDataUpdate = quickDataUpdate;
    }
}
