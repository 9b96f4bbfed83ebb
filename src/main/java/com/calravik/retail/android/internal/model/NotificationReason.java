/*
 * Fixed status texts for regions and for the console. Two helpers extend a text with either a
 * yes/no expectation or a formatted time.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Locale;

/** Status texts shown for a region or for the whole console. */
public enum NotificationReason {
    DEBUG_MODE_OFF("Debug mode is off"),
    PUBLIC_TOKEN_NOT_SET("Public token is not set"),
    NO_LOCATION_PERMISSION("No location permission"),
    NO_LOCATION_DETERMINED("No location determined yet"),
    NOTIFICATIONS_NOT_LOADED_YET("Notifications not loaded yet"),
    NO_NOTIFICATION_PERMISSIONS("Notifications are not allowed for the app"),
    REJECTED_NOTIFICATION_FILTER("Rejected by the notification filter"),
    ENTER_STILL_IN_GEOFENCE("Entered, still in geofence"),
    EXIT_STILL_IN_GEOFENCE("Exited, still in geofence"),
    ENTER_NOT_IN_GEOFENCE("Entered, not in geofence"),
    EXIT_NOT_IN_GEOFENCE("Exited, not in geofence"),
    INACCURATE_LOCATION("Location not accurate enough"),
    DWELL_SCHEDULLED("Dwell check scheduled at"),
    IN_COOLDOWN_PERIOD("In cooldown period until");

    public final String message;

    NotificationReason(String message) {
        this.message = message;
    }

    /**
     * Appends whether the outcome was expected, e.g. ENTER_STILL_IN_GEOFENCE.withExpected(true)
     * gives "Entered, still in geofence (expected: yes)".
     */
    public String withExpected(boolean expected) {
        return String.format(Locale.US, "%s (expected: %s)", message, expected ? "yes" : "no");
    }

    /**
     * Appends a space and the date in NotificationData.DATE_FORMAT, so IN_COOLDOWN_PERIOD reads
     * "In cooldown period until" followed by the time.
     */
    public String withDate(Date date) {
        return message + " " + NotificationData.DATE_FORMAT.format(date);
    }
}
