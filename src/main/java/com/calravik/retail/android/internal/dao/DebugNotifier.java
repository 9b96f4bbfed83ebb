/*
 * Builds and posts an ongoing, non-clearable, low-priority notification that warns the user a
 * battery-heavy test mode is active. Both public methods go through buildNotification.
 * showFakeLocationNotification posts the result itself, while createEmulatorNotification only
 * returns it for the caller to post. On API 26 and later, the notification channel is created
 * lazily on the first build, and the channelCreated flag is held per instance.
 */
package com.calravik.retail.android.internal.dao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.internal.util.Logger;

public final class DebugNotifier implements DebugNotificationSource {

    private boolean channelCreated = false;

    private final Context context;
    private final NotificationManager notificationManager;

    public DebugNotifier(Context ctx, NotificationManager notificationManager) {
        this.context = ctx;
        this.notificationManager = notificationManager;
    }

    @Override
    public void showFakeLocationNotification() {
        final Notification notification = buildNotification("You are using fake location testing (uses more battery)");
        // The fixed id means a repeat call replaces the earlier notification instead of stacking a
        // new one.
        notificationManager.notify(10000, notification);
    }

    private Notification buildNotification(String text) {
        // The channel must exist before a notification is posted on API 26+, because the builder
        // below names the same channel id; older versions ignore channels entirely.
        if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelCreated = true;
            final ChannelHelper helper = new ChannelHelper(context, notificationManager);
            final NotificationChannel channel = new NotificationChannel("Plot-sticky-channel", "Plot Debug Information", NotificationManager.IMPORTANCE_LOW);
            helper.notificationManager.createNotificationChannel(channel);
        }

        int icon = context.getApplicationInfo().icon;
        // An icon value of 0 means the app declared no icon, and a notification without a small
        // icon cannot be shown, so a platform drawable is used.
        if (icon == 0) {
            icon = android.R.drawable.star_on;
        }

        final int priority = NotificationCompat.PRIORITY_LOW;
        String title;

        // get app name (ideally)
        try {
            // If labelRes is 0 or the resource is missing, getString throws, which leads to the
            // fixed title.
            title = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
            Logger.logDebug(context, "STICKY_NOTIFICATION", "App name resource not found, setting Plot default");
            title = "Plot Projects";
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "Plot-sticky-channel")
            .setAutoCancel(false)
            .setContentTitle(title)
            .setSmallIcon(icon)
            .setGroup("plot-sticky")
            .setContentText(text)
            .setPriority(priority)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(text)
                            .setSummaryText(null));

        Notification newNotification = notification.build();
        // These flags are added after build so the user cannot swipe the notification away and it
        // shows as ongoing.
        newNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return newNotification;
    }

    @Override
    public Notification createEmulatorNotification() {
        return buildNotification("You are using a emulator test (uses more battery)");
    }
}
