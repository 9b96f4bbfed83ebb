package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Supplies the location components. Optional ones are returned as Option, so callers must handle
 * an absent push token source, monitor or Play services version.
 */
public interface ComponentFactory {
    Option<PushTokenSource> getPushTokenSource();

    Option<LocationMonitor> getMonitor();

    LocationRegistrar getRegistrar();

    Collection<IntentReceiver> getIntentReceivers(UpdateListener settings);

    LocationPermissions getLocationPermissions();

    DataStateTracker getDataStateTracker();

    JobScheduler createTriggerHandler(UpdateListener settings);

    TriggerManager createLocationHandler(UpdateListener settings);

    Option<Integer> getPlayServicesVersion();
}
