/*
 * Provides one shared LocationsCallback that ignores every update and reports itself inactive.
 * Callers that must pass a callback but want nothing back can use it.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeofenceUpdate;

import java.util.List;

public final class Callbacks {
  /**
   * Created once when the class loads; getNoOpCallback returns this same instance on every call.
   */
  private static LocationsCallback noOpCallback = new LocationsCallback() {
    @Override
    public void onLocations(List<GeofenceUpdate> geofenceUpdates, GeoLocation lastKnownLocation) {
    }

    @Override
    public boolean isActive() {
      return false;
    }
  };

  public interface LocationsCallback {
    void onLocations(List<GeofenceUpdate> geofenceUpdates, GeoLocation lastKnownLocation);
    boolean isActive();
  }

  public static LocationsCallback getNoOpCallback() {
    return noOpCallback;
  }

}
