/*
 * Holds one region row for the debug console. A row is built either field by field from stored
 * values or from a geofence plus its distance and status. Every field is final except dateSent,
 * which is filled in after loading from sent-notification records. DATE_FORMAT is the one pattern
 * used both to write dateSent and to print the dates appended to status texts.
 */
package com.calravik.retail.android.internal.model;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** One row of the debug console's region table: a region and the status recorded for it. */
public final class NotificationData {
    /**
     * Locale.US keeps digits and separators fixed whatever the device locale, so formatted values
     * look the same on every device.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Row id in the console store; -1 until stored. */
    public final long id;
    public final String geofenceId;
    public final String notificationId;
    public final String name;
    public final double latitude;
    public final double longitude;
    /** Meters from the last location to the region's center. */
    public final Double distance;
    /**
     * A boxed type, so a row built field by field may carry no radius at all.
     */
    public final Integer radius;
    public final String regionType;
    public final String triggerType;
    public final String notificationMessage;
    public final String notificationStatus;
    /** When the notification was last sent, formatted with DATE_FORMAT; "" when never. */
    public String dateSent;

    public NotificationData(long id, String geofenceId, String notificationId, String name, double latitude,
                            double longitude, Double distance, Integer radius, String regionType,
                            String triggerType, String notificationMessage, String notificationStatus,
                            String dateSent) {
        this.id = id;
        this.geofenceId = geofenceId;
        this.notificationId = notificationId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.radius = radius;
        this.regionType = regionType;
        this.triggerType = triggerType;
        this.notificationMessage = notificationMessage;
        this.notificationStatus = notificationStatus;
        this.dateSent = dateSent;
    }

    /**
     * Builds a row that is not yet stored: id is -1 and dateSent is empty. The double distance is
     * boxed into the nullable Double field, so rows made here always carry a distance. Region
     * type, trigger and message are copied straight from the geofence.
     */
    public NotificationData(Geofence geofence, double distance, String status) {
        this(-1, geofence.getId(), geofence.notificationId, geofence.name, geofence.coordinate.getLatitude(),
                geofence.coordinate.getLongitude(), distance, geofence.radius, geofence.getRegionType(),
                geofence.trigger, geofence.message, status, "");
    }
}
