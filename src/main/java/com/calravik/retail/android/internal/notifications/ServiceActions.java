/*
 * Declares the operations of the notification service. These cover reacting to a new location,
 * handling enter and exit state for a geofence, recording and updating sent notifications, and
 * delivering filtered notifications. They also track last update, sync, unknown-location and
 * permission state, and end with flush, reset and shutdown.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.GeofenceUpdate;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ServiceActions {
  void clearAll();

  void onLocation(GeoLocation location);

  void recordSent(Geofence sentGeofence, Date deliveryDate);

  /**
   * The flags say whether the device was inside the geofence before this location and whether it
   * is inside now.
   */
  void handleNotification(Geofence geofence, boolean wasInside, boolean isInside, GeoLocation location);

  /**
   * Like handleNotification, with an added accurate flag passed alongside the location.
   */
  void handleNotificationDetailed(Geofence geofence, boolean wasInside, boolean isInside, boolean accurate, GeoLocation location);

  void deliverFiltered(Collection<Geofence> notifications, List<FilterableNotification> filtered);

  void setLastUpdate(Date lastUpdate);

  void sendLocations(List<GeofenceUpdate> updates, GeoLocation location);

  void updateSent(Set<Geofence> activeGeofences, Set<String> activeDwells, boolean beacon);

  void setLocationUnknown(boolean locationUnknown);

  void flush();

  void setLastSync(Date lastSync);

  void setLocationPermissionDenied(boolean permissionDenied);

  void reset();

  void shutdown();
}
