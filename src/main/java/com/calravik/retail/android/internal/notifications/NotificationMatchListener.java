/*
 * Receives matched beacon events, split into notifications and geotriggers, together with the
 * location they matched at and a CompletionHandler.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.model.GeoLocation;

import java.util.Collection;

public interface NotificationMatchListener {
  void onMatched(Collection<BeaconEvent> notifications, Collection<BeaconEvent> geotriggers, CompletionHandler completion, GeoLocation location);
}
