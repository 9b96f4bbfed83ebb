package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Supplies the location components. Optional ones are returned as Option, so callers must handle
 * an absent cache, monitor or region limit.
 */
public interface ComponentFactory {
    Option<PushTokenSource> getLocationCache();

    Option<LocationMonitor> getMonitor();

    LocationRegistrar getRegistrar();

    Collection<IntentReceiver> getRegions(UpdateListener settings);

    LocationPermissions getLocationTracker();

    DataStateTracker getSettings();

    JobScheduler createTriggerHandler(UpdateListener settings);

    TriggerManager createLocationHandler(UpdateListener settings);

    Option<Integer> getRegionLimit();
}
