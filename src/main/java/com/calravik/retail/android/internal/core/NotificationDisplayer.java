/*
 * Posts status-bar notifications for matched FilterableNotifications and clears them again. show
 * picks a channel id from the sound and vibrate flags and creates that channel on Android O and
 * later. It then builds the notification from the settings' icon, colour and channel name and
 * posts it under a fixed tag, keyed by the notification's internal id. The click PendingIntent
 * comes from clickIntent: a broadcast to PlotBroadcastHandler that carries the notification,
 * optional app-link and landing-page flags, and an optional activity PendingIntent. clear removes
 * only tagged notifications wherever the platform can list them.
 */
package com.calravik.retail.android.internal.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.R;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.ReceiverUtils;

/**
 * Shows matched notifications in the status bar. A click comes back to PlotBroadcastHandler as
 * "com.calravik.internal.clicked" with the notification and how to open it.
 */
public final class NotificationDisplayer {
    /** Tag of every notification shown here, so clear leaves the app's own notifications. */
    private static final String TAG = "plot";

    private final Context context;
    private final Settings settings;

    public NotificationDisplayer(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Shows the notification, alerting with sound and vibration as asked. Each combination has its
     * own channel, since a channel fixes both from Android O on. A launch activity, when set, is
     * what the click opens.
     */
    public void show(FilterableNotification notification, boolean sound, boolean vibrate, Option<String> launchActivity) {
        // Gives four possible ids: sound without vibration gives "plot_sound", both give
        // "plot_sound_vibrate", and neither gives "plot".
        String channelId = "plot" + (sound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = settings.getNotificationChannelName().orElse(context.getString(R.string.notification_channel_name));
            NotificationChannel channel = new NotificationChannel(channelId, name,
                    sound || vibrate ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            if (!sound) {
                // Needed when only vibration is on: that channel has default importance, which
                // would play the default sound unless the sound is removed.
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            // Creating an existing channel again only renames it.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        int icon = settings.getSmallIcon().orElse(context.getApplicationInfo().icon);
        // Before Android O there is no channel, so these default flags are what carry sound and
        // vibration; an icon id of 0 falls back to a platform star.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.star_on)
                .setContentTitle(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()))
                .setContentText(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                .setAutoCancel(true)
                .setDefaults((sound ? NotificationCompat.DEFAULT_SOUND : 0) | (vibrate ? NotificationCompat.DEFAULT_VIBRATE : 0))
                .setContentIntent(clickIntent(notification, launchActivity));
        Option<Integer> color = settings.getAccentColor();
        if (color.isPresent()) {
            builder.setColor(color.get());
        }
        // The tag plus the internal id identify the notification, so showing the same notification
        // again replaces it, and clear can find it by tag.
        NotificationManagerCompat.from(context).notify(TAG, notification.getInternalId(), builder.build());
    }

    /**
     * The click extras MatchingHandler reads. Unless the app opens notifications with its own
     * receiver, a web URL is a landing page and a URI one of the app's activities handles is an app
     * link.
     */
    private PendingIntent clickIntent(FilterableNotification notification, Option<String> launchActivity) {
        Intent intent = new Intent("com.calravik.internal.clicked");
        // An explicit class name, so the click broadcast reaches only the SDK's handler.
        intent.setClassName(context, "com.calravik.retail.android.PlotBroadcastHandler");
        intent.putExtra("notification", notification);
        String data = notification.getData();
        // When data is null or empty, or an app receiver opens notifications, neither flag is put,
        // and readers find both extras absent.
        if (data != null && !data.isEmpty() && ReceiverUtils.countOpenNotificationReceivers(context) == 0) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setPackage(context.getPackageName());
            // setPackage limits the lookup to this app's activities. A URI that only another app
            // handles is therefore not an app link; for example, an https URL with no in-app
            // handler becomes a landing page.
            boolean appLink = !context.getPackageManager().queryIntentActivities(view, 0).isEmpty();
            intent.putExtra("isAppLink", appLink);
            intent.putExtra("isLandingPage", !appLink && (data.startsWith("http://") || data.startsWith("https://")));
        }
        // Distinct request codes keep PendingIntents apart. The intents differ only in extras, so
        // an equal code would share one PendingIntent and FLAG_UPDATE_CURRENT would overwrite its
        // extras. Notifications with a match id use that id's hash; others use their internal id.
        int requestCode = notification.getMatchId() == null ? notification.getInternalId() : notification.getMatchId().hashCode();
        if (launchActivity.isPresent()) {
            Intent launch = new Intent().setClassName(context, launchActivity.get())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("notification", notification);
            // The activity intent travels inside the broadcast, so starting it is left to whatever
            // handles the click.
            intent.putExtra("pendingIntent", PendingIntent.getActivity(context, requestCode, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code and intent.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Removes the notifications shown here. Before Android M they cannot be told apart, so all go. */
    public void clear() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            manager.cancelAll();
            return;
        }
        // Lists this app's posted notifications; those with another tag or with no tag stay,
        // because TAG.equals(null) is false.
        for (StatusBarNotification shown : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (TAG.equals(shown.getTag())) {
                manager.cancel(TAG, shown.getId());
            }
        }
    }
}
