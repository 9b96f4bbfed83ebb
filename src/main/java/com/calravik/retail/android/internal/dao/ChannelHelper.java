/*
 * Holds a Context and a NotificationManager together; both package-private fields are set once in
 * the constructor for other classes of this package.
 */
package com.calravik.retail.android.internal.dao;

import android.app.NotificationManager;
import android.content.Context;

/** The context and notification manager that notification channels are made with. */
public final class ChannelHelper {
    final Context context;
    final NotificationManager notificationManager;

    public ChannelHelper(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }
}
