/*
 * Builds package-qualified broadcast actions, and counts this app's own receivers declared for the
 * open-notification action.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

public final class ReceiverUtils {
    public static String fullReceiverAction(Context context, String receiverName) {
        return context.getPackageName() + "." + receiverName;
    }

    public static int countOpenNotificationReceivers(Context context) {
        final String receiverAction = ReceiverUtils.fullReceiverAction(
                context,
                "plot.OpenNotification");

        Intent intent = new Intent(receiverAction);
        // Limiting the intent to this package counts only the app's own manifest receivers;
        // package com.x queries the action com.x.plot.OpenNotification.
        intent.setPackage(context.getPackageName());

        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }
}
