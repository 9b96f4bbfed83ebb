package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.Option;

/**
 * Seconds until the next location update: for the current location, and at most.
 */
public interface LocationProvider {

  public double getInterval(Option<GeoLocation> currentLocation);

  public double getMaxInterval();
}
