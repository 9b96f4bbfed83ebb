package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.Option;

/**
 * Distance and accuracy measured against a geofence location.
 */
public interface LocationProvider {

  public double getDistance(Option<GeoLocation> currentLocation);

  public double getAccuracy();
}
