package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.Geofence3;

import java.util.List;
import java.util.Set;

/**
 * Filters, delivers and clears notifications. isDwell selects dwell filtering.
 */
public interface NotificationStore {
  Set<Geofence3> filter(Set<Geofence3> notifications, boolean isDwell);
  void deliver(List<Geofence3> notifications, CompletionHandler completion);
  void clear();
  Callbacks.LocationsCallback getCallback();
}
