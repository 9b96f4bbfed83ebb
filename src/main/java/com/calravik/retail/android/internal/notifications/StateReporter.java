/*
 * Folds two callbacks into one. Implementers write only reportState, and by default both refresh
 * and syncRegions forward to it.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.events.RegionSyncer;

/**
 * Reports the phone state when it changed. Settings changes (refresh) and geofence matches
 * (syncRegions) ask for it under their own names.
 */
public interface StateReporter extends SessionRefresher, RegionSyncer {
    void reportState();

    @Override
    default void refresh() {
        reportState();
    }

    @Override
    default void syncRegions() {
        reportState();
    }
}
