/*
 * Runs when loading completes and turns the handler's stored entries into one NotificationResult
 * for the callback. With no entries it reports a single status text. With entries it stamps each
 * one with its sent time and passes the list on, together with the handler's last location and its
 * start, stop, cooldown and silence dates. All of this is read from the handler's package fields
 * at call time.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.model.NotificationReason;
import com.calravik.retail.android.internal.result.NotificationResult;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;
import java.util.List;

/**
 * Builds the notification result once loading completes and hands it to callback.
 */
public final class GeofenceNotificationTask implements Callback {
    /**
     * Package-private handler whose stores, settings and dates are read directly in onComplete.
     */
    final GeofenceNotificationHandler handler;
    final GeofenceNotificationHandler.ResultCallback callback;

    public GeofenceNotificationTask(GeofenceNotificationHandler handler, GeofenceNotificationHandler.ResultCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        // Loaded on the thread that calls onComplete; an absent option selects the status-only
        // path below.
        Option<List<NotificationData>> dataOption = this.handler.notificationStore.loadEntries();
        // With no entries loaded, reports the first reason that applies, checked in this order.
        if(dataOption.isAbsent()) {
            String status;
            // An unset debug mode counts as on, so only an explicit false yields DEBUG_MODE_OFF.
            if(!this.handler.settings.getDebugMode().orElse(true)) {
                status = NotificationReason.DEBUG_MODE_OFF.message;
            } else if(this.handler.settings.getPublicToken().isAbsent()) {
                // Reached only when debug mode is not explicitly off.
                status = NotificationReason.PUBLIC_TOKEN_NOT_SET.message;
            } else if(this.handler.settings.getLocationPermissionDenied().orElse(false)) {
                status = NotificationReason.NO_LOCATION_PERMISSION.message;
            } else if(this.handler.settings.getLocationUnknown().orElse(false)) {
                status = NotificationReason.NO_LOCATION_DETERMINED.message;
            } else {
                // Unset permission and location flags count as false, so with both unset this
                // fallback is the text reported.
                status = NotificationReason.NOTIFICATIONS_NOT_LOADED_YET.message;
            }

            // A result holding only the status string, with no entries, location or dates.
            this.callback.onResult(new NotificationResult(status));
        } else {
            // The same list object held in dataOption is edited in place, so the result built
            // below carries the stamped dates.
            List<NotificationData> data = dataOption.get();

            for (NotificationData datum : data) {
                String geofenceSha1 = datum.geofenceId;
                String notificationId = datum.notificationId;
                // Looks up whether this geofence and notification pair was sent.
                Option<SentNotification> sent = this.handler.sentNotificationStore.find(geofenceSha1, notificationId);
                Option<Date> sentAt;
                if(sent.isAbsent()) {
                    // The shared NoneOption instance stands for "no sent record".
                    sentAt = NoneOption.getInstance();
                } else {
                    // Treated as milliseconds since the epoch, which is what java.util.Date
                    // expects.
                    long ms = sent.get().getDateSent();
                    sentAt = new Present<>(new Date(ms));
                }

                // Writes dateSent onto each loaded entry before the list is passed on. An empty
                // string means no sent record was found.
                datum.dateSent = sentAt.isAbsent()?"":NotificationData.DATE_FORMAT.format(sentAt.get());
            }

            // The location and dates are read from the handler at this moment, not when loading
            // started.
            this.callback.onResult(new NotificationResult(dataOption, this.handler.getLastLocation(), this.handler.lastStartDate, this.handler.lastStopDate, this.handler.cooldownDate, this.handler.silenceDate));
        }

    }
}
