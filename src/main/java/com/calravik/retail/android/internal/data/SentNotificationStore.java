/*
 * Declares the persistence for sent notifications and geotriggers, both keyed by match id.
 * recordSent writes a match with its sent time, and recordViewed and recordHandled attach a later
 * time to a match id. The getters read single matches or whole lists per kind, and each kind is
 * cleared on its own.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;

/** Sent notifications and geotriggers by match id, with when they were sent and viewed or handled. */
public interface SentNotificationStore {
    void recordSent(FilterableNotification notification, long sentTime);

    void recordSent(Geotrigger geotrigger, long sentTime);

    void recordViewed(String matchId, long time);

    void recordHandled(String matchId, long time);

    Option<SentNotification> getSent(String matchId);

    /** The last sent match of this notification of this geofence. */
    Option<SentNotification> find(String geofenceId, String notificationId);

    /** Newest first. */
    ArrayList<SentNotification> getSentNotifications();

    ArrayList<SentNotification> getSentGeotriggers();

    void clearSentNotifications();

    void clearSentGeotriggers();
}
