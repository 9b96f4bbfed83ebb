package com.calravik.retail.android.internal.matching;

import android.content.Context;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.events.Listener;
import com.calravik.retail.android.internal.geofencing.BeaconListener;
import com.calravik.retail.android.internal.location.JobListener;
import com.calravik.retail.android.internal.location.LocationCollector;
import com.calravik.retail.android.internal.location.LocationMonitor;
import com.calravik.retail.android.internal.location.LocationRegistrar;
import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.notifications.NotificationMatchListener;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Drives beacon monitoring on the optional LocationMonitor. With configured UUIDs it monitors
 * those regions, otherwise it stops monitoring. Without a monitor every lifecycle call
 * returns at once.
 */
public final class BeaconMonitor implements JobListener, BeaconListener,
    Dispatcher, Listener {

  private static final String TAG = "BeaconService";

  final NotificationMatchListener matcher;

  private final Option<LocationMonitor> monitorProvider;
  private final Settings settings;
  private final LocationRegistrar registrar;
  final Context context;

  public BeaconMonitor(Option<LocationMonitor> monitorProvider, Settings settings,
      NotificationMatchListener matcher, LocationRegistrar registrar, Context context) {
    this.monitorProvider = monitorProvider;
    this.settings = settings;
    this.matcher = matcher;
    this.registrar = registrar;
    this.context = context;
  }

  @Override
  public void onStop(CompletionHandler completion) {
    stopMonitoring(completion);
  }

  @Override
  public void onStart(CompletionHandler completion) {
    startMonitoring(completion);
  }

  @Override
  public void onRefresh(CompletionHandler completion) {
    startMonitoring(completion);
  }

  @Override
  public void onDataUpdate(CompletionHandler completion) {
    // Nothing to do here.
  }

  @Override
  public void onBeaconTriggers(final Collection<BeaconEvent> entered,
      final Collection<BeaconEvent> exited, final CompletionHandler completion) {
    Logger.logDebug(context, TAG,
        "new beacon triggers. Entered: %s, Exited %s", entered.toString(), exited.toString());

    // Without a registrar the triggers are only logged, and the completion handler is never
    // touched.
    if (registrar != null) {
      // This acquire() is paired with the release() in the callback, so the completion stays open until
      // a location result arrives. release() runs whether or not a location was found.
      completion.acquire();
      registrar.register(
          new LocationCollector() {
            @Override
            public void onLocationResult(Option<GeoLocation> location) {
              if (!location.isAbsent()) {
                Logger.logDebug(context, TAG,
                    "running beacon matches for location: %s", location.get().toString());
                matcher.onMatched(entered, exited, completion, location.get());
              } else {
                Logger.logDebug(context, TAG,
                    "skipping beacon match because could not find your location");
              }
              completion.release();
            }
          }
      );
    }
  }

  @Override
  public void onFinish(CompletionHandler completion) {
    // Nothing to do here.
  }

  @Override
  public void dispatch(CompletionHandler completionHandler) {
    startMonitoring(completionHandler);
  }

  private void startMonitoring(CompletionHandler completionHandler) {
    if (monitorProvider.isAbsent()) {
      // There is no support for beacon monitoring with the current configuration.
      return;
    }

    // A missing setting counts as enabled.
    boolean backgroundLocationEnabled = settings.isBackgroundLocationEnabled().orElse(true);
    if (!backgroundLocationEnabled) {
      Logger.logDebug(context, TAG,
          "Not performing beacon monitoring. Background location is not enabled.");
      return;
    }

    Set<String> uuidCodes = settings.beaconUuids();
    // An empty UUID set stops beacon monitoring instead of monitoring no regions.
    if (uuidCodes.isEmpty()) {
      Logger.logDebug(context, TAG, "stop monitoring beacons");
      stopMonitoring(completionHandler);
      return;
    }

    Logger.logDebug(context, TAG, "monitoring beacon UUIDs: %s", uuidCodes);
    Set<UUID> uuids = new HashSet<>(uuidCodes.size());
    for (String code : uuidCodes) {
      // Normalize the code to the dashed UUID format.
      code = code.replace("-", "");
      // Any dash layout is accepted, but exactly 32 other characters must remain. One bad code
      // throws and aborts the whole call before any region is monitored.
      if (code.length() != 32) {
        throw new IllegalArgumentException("Length must be 32");
      }

      // For example, 0123456789abcdef0123456789abcdef becomes
      // 01234567-89ab-cdef-0123-456789abcdef. Non-hex characters make UUID.fromString throw an
      // IllegalArgumentException. Codes that differ only in dashes or letter case collapse to one
      // entry in the set.
      uuids.add(UUID.fromString(
          code.substring(0, 8) + "-" + code.substring(8, 12) + "-" + code.substring(12, 16) + "-"
              + code.substring(16, 20) + "-" + code.substring(20, 32)));
    }

    monitorProvider.get().monitorRegions(uuids, completionHandler);
  }

  private void stopMonitoring(CompletionHandler completionHandler) {
    if (monitorProvider.isAbsent()) {
      // There is no support for beacon monitoring with the current configuration.
      return;
    }

    Logger.logDebug(context, TAG, "stopping beacons monitoring");
    monitorProvider.get().stopMonitoring(completionHandler);
  }

  @Override
  public void onPause(CompletionHandler completion) {
    stopMonitoring(completion);
  }

  @Override
  public void onResume(CompletionHandler completion) {
    stopMonitoring(completion);
  }
}
