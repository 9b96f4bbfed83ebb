package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.GeofenceUpdate;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Actions on sent notifications, locations and service state.
 */
public interface ServiceActions {
  void clearAll();

  void onLocation(GeoLocation location);

  void recordSent(Geofence sentGeofence, Date deliveryDate);

  /**
   * The flags decide whether the geofence is shown as a notification and whether SDK messages are
   * sent.
   */
  void handleNotification(Geofence geofence, boolean notificationEnabled, boolean sdkMessagesEnabled, GeoLocation location);

  void handleNotificationDetailed(Geofence geofence, boolean notificationEnabled, boolean receivedNotificationEnabled, boolean sdkMessagesEnabled, GeoLocation location);

  void deliverFiltered(Collection<Geofence> notifications, List<FilterableNotification> geotriggers);

  void setLastUpdate(Date lastUpdate);

  void sendLocations(List<GeofenceUpdate> updates, GeoLocation location);

  /**
   * Replaces the sent state with the currently active geofences and dwell ids.
   */
  void updateSent(Set<Geofence> activeGeofences, Set<String> activeDwells, boolean monitoring);

  void setEnabled(boolean enabled);

  void flush();

  void setLastSync(Date lastSync);

  void setDebug(boolean debug);

  void reset();

  void shutdown();
}
