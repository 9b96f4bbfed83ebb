/*
 * Immutable set of flags and values sent with a data update, carried inside StoreRequest as its
 * notifications field. Every field is final and set once in the constructor.
 */
package com.calravik.retail.android.internal.payload;

/**
 * What a data update asks the server for: wifi beacons, push token for quick sync, what triggered
 * the update, the listing limit and whether location updates are on.
 */
public final class NotificationRequest {
    public final boolean wifiBeacons;
    public final String pushToken;
    public final boolean quickSync;
    /**
     * A plain string; MatchTrigger's trigger texts, such as "geofence", are values of this kind.
     */
    public final String trigger;
    public final int listingLimit;
    public final boolean locationUpdatesEnabled;

    public NotificationRequest(boolean wifiBeacons, String pushToken, boolean quickSync, String trigger,
                               int listingLimit, boolean locationUpdatesEnabled) {
        this.wifiBeacons = wifiBeacons;
        this.pushToken = pushToken;
        this.quickSync = quickSync;
        this.trigger = trigger;
        this.listingLimit = listingLimit;
        this.locationUpdatesEnabled = locationUpdatesEnabled;
    }
}
