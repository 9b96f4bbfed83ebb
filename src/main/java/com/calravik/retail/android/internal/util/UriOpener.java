/*
 * Acts on a tapped notification's data. An empty string starts the app's own launch activity, and
 * anything else is parsed as a URI and handed to AppLauncher as an ACTION_VIEW intent. A null
 * notification or null data is ignored, and any Throwable along the way is logged instead of
 * thrown.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.launcher.AppLauncher;

public final class UriOpener {
    public static void open(Context context, FilterableNotification notification, Settings settings) {
        if (notification == null || notification.getData() == null) {
            return;
        }

        try {
            String notificationData = notification.getData();
            // Empty data means there is no link, only a request to bring up the app.
            if ("".equals(notificationData)) {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);

                // We just want to open the app
                context.startActivity(intent);
            } else {
                Uri uri = Uri.parse(notificationData);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // Open the URI through the app launcher.
                AppLauncher launcher = new AppLauncher(context, settings);

                launcher.launchIntent(intent);
            }
        } catch (Throwable e) {
            // Catching Throwable also covers a missing launch intent or a URI that no activity can
            // handle, so the caller never sees them.
            Logger.logError(context, "OpenUriAction", "Error opening URI: " + notification.getData(), e);
        }
    }
}
