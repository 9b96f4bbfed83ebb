/*
 * Declares geofence operations: start monitoring from a raw location, request a location, request
 * permission, and test whether a push message matches. The three requests report their outcome
 * through BooleanCallback, which receives one success flag. matches answers directly with its
 * return value.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.MatchTrigger;
import com.calravik.retail.android.internal.push.PushMessage;

public interface GeofenceController {
  /**
   * Receives the boolean outcome of an operation.
   */
  public interface BooleanCallback {
    public void onResult(boolean success);
  }

  public void startMonitoring(GeoLocation rawLocation, boolean forced, BooleanCallback callback, MatchTrigger trigger);

  public void requestLocation(MatchTrigger trigger, BooleanCallback callback);

  public void requestPermission(BooleanCallback callback, CompletionHandler completion);

  public boolean matches(PushMessage message);
}
