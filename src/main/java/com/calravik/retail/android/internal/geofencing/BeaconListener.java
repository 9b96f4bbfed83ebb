/*
 * Single callback that receives, in one call, the beacons entered and exited in a batch, together
 * with the CompletionHandler of the work that produced it.
 */
package com.calravik.retail.android.internal.geofencing;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.BeaconEvent;

import java.util.Collection;

/** Receives one batch of beacon triggers: the beacons found (entered) and lost (exited). */
public interface BeaconListener {
    void onBeaconTriggers(Collection<BeaconEvent> entered, Collection<BeaconEvent> exited, CompletionHandler completion);
}
