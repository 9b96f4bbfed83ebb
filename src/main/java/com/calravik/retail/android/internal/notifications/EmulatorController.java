/*
 * Keeps one system notification in step with the emulator-testing setting. Each refresh posts the
 * notification when the setting is true and cancels it otherwise, so refresh can run after every
 * settings change without stacking notifications.
 */
package com.calravik.retail.android.internal.notifications;

import android.app.NotificationManager;

import com.calravik.retail.android.internal.dao.DebugNotificationSource;
import com.calravik.retail.android.internal.data.Settings;

/** Shows the emulator-test notification while emulator testing is on, and removes it otherwise. */
public final class EmulatorController {
    /**
     * A fixed id, so a repeated notify replaces the shown notification instead of adding a second
     * one, and cancel removes that same one.
     */
    private static final int NOTIFICATION_ID = 10001;

    private final Settings settings;
    private final DebugNotificationSource debugNotifier;
    private final NotificationManager notificationManager;

    public EmulatorController(Settings settings, DebugNotificationSource debugNotifier,
                              NotificationManager notificationManager) {
        this.settings = settings;
        this.debugNotifier = debugNotifier;
        this.notificationManager = notificationManager;
    }

    public void refresh() {
        // An unset setting counts as off, which cancels the notification.
        if (settings.getEmulatorTesting().orElse(false)) {
            notificationManager.notify(NOTIFICATION_ID, debugNotifier.createEmulatorNotification());
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
