package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.geofencing.BeaconListener;

import java.util.Collection;
import java.util.UUID;

/**
 * Stops monitoring, or monitors regions identified by UUID, reporting completion through
 * callbacks.
 */
public interface LocationMonitor {
    void stopMonitoring(CompletionHandler callback);

    void setBeaconListener(BeaconListener eventListener);

    void monitorRegions(Collection<UUID> regionIds, CompletionHandler callback);
}
