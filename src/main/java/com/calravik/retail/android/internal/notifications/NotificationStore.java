package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.Geofence;

import java.util.List;
import java.util.Set;

/**
 * Filters, delivers and clears notifications. beacon selects the beacon regions' dwell state.
 */
public interface NotificationStore {
  Set<Geofence> filter(Set<Geofence> notifications, boolean beacon);
  void deliver(List<Geofence> notifications, CompletionHandler completion);
  void clear();
  Callbacks.LocationsCallback getCallback();
}
