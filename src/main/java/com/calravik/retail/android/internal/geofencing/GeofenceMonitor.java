/*
 * Shows the fake-location notification only when a test location is stored and debug mode is on; a
 * debug mode that was never set counts as off.
 */
package com.calravik.retail.android.internal.geofencing;

import com.calravik.retail.android.internal.dao.DebugNotificationSource;
import com.calravik.retail.android.internal.data.Settings;

/**
 * Called after debug mode is switched on or a test location is set: while the stored test location
 * is the one used (debug mode), the fake-location notification shows.
 */
public final class GeofenceMonitor {
    private final Settings settings;
    private final DebugNotificationSource debugNotifier;

    public GeofenceMonitor(Settings settings, DebugNotificationSource debugNotifier) {
        this.settings = settings;
        this.debugNotifier = debugNotifier;
    }

    public void refresh() {
        // When either condition fails, refresh does nothing and does not hide a notification
        // already shown.
        if (!settings.testLocation().isAbsent() && settings.getDebugMode().orElse(false)) {
            debugNotifier.showFakeLocationNotification();
        }
    }
}
