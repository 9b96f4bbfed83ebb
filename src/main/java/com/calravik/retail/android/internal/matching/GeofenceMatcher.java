package com.calravik.retail.android.internal.matching;

import android.content.Context;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.Callbacks;
import com.calravik.retail.android.internal.notifications.NotificationStore;
import com.calravik.retail.android.internal.notifications.ServiceActions;
import com.calravik.retail.android.internal.data.DwellStore;
import com.calravik.retail.android.internal.data.NotificationRepository;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.triggers.BeaconEventHandler;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.RegionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Logic for advanced matching of location updates with geofence regions.
 */
public final class GeofenceMatcher implements MatchingSource {

  private final NotificationRepository regionRepository;
  private final DwellStore geofenceStore;
  private final Settings settings;
  private final NotificationStore notifier;
  private final GeofenceMetrics metrics;
  private final float matchRangeMeters;
  private final BeaconEventHandler geofenceEvents;
  private final ServiceActions geofenceStats;

  private final Context context;

  public GeofenceMatcher(NotificationRepository regionRepository, DwellStore geofenceStore,
      Settings settings, NotificationStore notifier,
      BeaconEventHandler geofenceEvents,
      GeofenceMetrics metrics, ServiceActions geofenceStats, Context context) {
    this.regionRepository = regionRepository;
    this.geofenceStore = geofenceStore;
    this.context = context;
    this.settings = settings;
    this.notifier = notifier;
    // Location accuracy, in meters, up to which a location counts as accurate.
    this.matchRangeMeters = 200;
    this.metrics = metrics;
    this.geofenceEvents = geofenceEvents;
    this.geofenceStats = geofenceStats;
  }

  @Override
  public void reset() {
    notifier.clear();
  }

  /**
   * Returns the enabled regions among the stored pending ones that are no longer within range of
   * the current location, and stores the ids of the regions that still are.
   *
   * @param dwellingRegions Candidate regions near the current location.
   * @param matchedRegions Regions within range that count as still entered.
   * @param location The current location.
   * @return The stored regions that are out of range of {@code location}.
   */
  private List<Geofence> collectExitedGeofences(Collection<Geofence> dwellingRegions,
      Set<? extends Geofence> matchedRegions,
      GeoLocation location) {

    // The ids are copied so that removing matched ids leaves the store's own set untouched.
    Set<String> enteredNotTriggering = new HashSet<>(geofenceStore.getPendingIds(false));
    Set<String> stillEntered = new HashSet<>();

    for (Geofence dwellingRegion : matchedRegions) {
      enteredNotTriggering.remove(dwellingRegion.id());
      stillEntered.add(dwellingRegion.id());
    }

    List<Geofence> expiredRegions = new ArrayList<>();

    // A pending id with no enabled candidate in dwellingRegions is neither reported nor kept, so
    // the pending update below drops it.
    for (String enteredGeofenceId : enteredNotTriggering) {
      for (Geofence dwellingRegion : dwellingRegions) {
        if (dwellingRegion.id().equals(enteredGeofenceId) && dwellingRegion.enabled) {
          boolean isLocationAccurate = isLocationAccurate(location, dwellingRegion);
          // The region is checked as already triggered, so the wider exit radius and margin apply.
          if (!isWithinRange(dwellingRegion, location, true, isLocationAccurate)) {
            // We're not dwelling (anymore) in this region!
            expiredRegions.add(dwellingRegion);
          } else {
            stillEntered.add(enteredGeofenceId);
          }
        }
      }
    }
    // Store the regions we're still dwelling in
    geofenceStore.updatePending(stillEntered, false);
    return expiredRegions;
  }

  @Override
  public void handleMatch(GeoLocation location, CompletionHandler completionHandler) {
    Logger.logDebug(context, "GeofenceMatching", "Checking for geofence matches.");
    geofenceStats.clearAll();
    geofenceStats.onLocation(location);

    // Get all active geofences that are entered
    Set<String> enteredNotMatching = geofenceStore.getEnteredIds(false);
    Set<String> exitedNotMatching = geofenceStore.getDwellingIds(false);

    long matchStartTime = System.currentTimeMillis();
    Set<String> matchFilter = new HashSet<>();
    matchFilter.addAll(enteredNotMatching);
    matchFilter.addAll(exitedNotMatching);

    List<Geofence> checkCandidates =
        regionRepository.findNearestIn(location, matchFilter, notifier.getCallback());

    long findNearestDuration = System.currentTimeMillis() - matchStartTime;
    // Metric failures are swallowed so they never stop the matching.
    try {
      if (metrics.enabled) {
        metrics.trace.putMetric("find_nearest_query_ms", findNearestDuration);
      }
    } catch (Exception e) {
    }

    // Set of regions we will notify for
    // entered regions
    Set<Geofence> matchCandidates = new HashSet<>();
    // Entered regions that should be triggered at a later stage
    HashSet<Geofence> triggerLater = new HashSet<>();
    // Regions that are inactive
    HashSet<Geofence> inactiveRegions = new HashSet<>();

    for (Geofence geofence : checkCandidates) {
      boolean wasEntered = enteredNotMatching.contains(geofence.id());
      boolean wasDwelling = exitedNotMatching.contains(geofence.id());

      boolean isLocationAccurate = isLocationAccurate(location, geofence);
      // Regions that were already entered or dwelling get the exit radius, and they are checked
      // even when the location is inaccurate.
      boolean isWithinRange =
          isWithinRange(geofence, location, wasEntered || wasDwelling,
              isLocationAccurate);

      if (isWithinRange) {
        // Local-only regions go straight to the event handler and never become notification
        // candidates.
        if (geofence.instant) {
          geofenceEvents.handleEvent(geofence);
        } else {
          // Regions put into triggerLater are later passed to collectExitedGeofences as still
          // entered, so they stay pending instead of counting as exited.
          RegionUtils.partitionRegion(geofence, matchCandidates, triggerLater, inactiveRegions);
        }
      }

      geofenceStats
          .handleNotificationDetailed(geofence, isWithinRange, !geofence.enabled,
              isLocationAccurate,
              location);
    }

    // Collect geofences that were entered but are no longer in range as "exited"
    matchCandidates.addAll(collectExitedGeofences(checkCandidates, triggerLater, location));

    // Filter the inactive regions through the notification store
    matchCandidates.addAll(notifier.filter(inactiveRegions, false));

    // Remove suppressed regions
    matchCandidates.removeAll(geofenceStore.findSuppressed(matchCandidates, false));

    // Suppressed regions were removed after the exited and inactive ones were added, so
    // suppression applies to all of them. When nothing is left, completionHandler is not passed on
    // and zero offers are recorded.
    if (matchCandidates.isEmpty()) {
      metrics.putNotificationsOffered(0);
      geofenceStats.reset();
    } else {
      List<Geofence> sortedRegions = RegionUtils.sortRegions(matchCandidates);
      metrics.putNotificationsOffered(sortedRegions.size());
      notifier.deliver(sortedRegions, completionHandler);
    }
    // Stop the metrics trace; failures are ignored.
    try {
      if (metrics.enabled) {
        metrics.trace.stop();
      }
    } catch (Exception e) {
    }
  }

  private boolean isWithinRange(Geofence region, GeoLocation location,
      boolean wasTriggered, boolean isLocationAccurate) {
    // The margin is radius / 10 clamped to 50..250 m. Radius 100 gives 50 and a match radius of
    // 150. Radius 1000 gives 100 and 1100. Radius 5000 gives 250 and 5250.
    double defaultMinRange = Math.max(Math.min(region.radius / 10, 250), 50);
    double matchRadius = region.radius + defaultMinRange;

    // For a triggered region the margin grows to the location accuracy once that exceeds
    // matchRangeMeters (200). Radius 100 with accuracy 300 gives 400, and with accuracy 150 it
    // stays at 150. A poor fix therefore does not count as leaving.
    if (wasTriggered) {
      double maxDelta = Math.max(defaultMinRange,
          location.accuracy <= matchRangeMeters ? 0.0 : location.accuracy);
      matchRadius = region.radius + maxDelta;
    }

    // Without an accurate location only previously triggered regions are checked
    if (!isLocationAccurate && !wasTriggered) {
      Logger.logDebug(context, "GeofenceMatching",
          "Not calculating distance to %s since location is not accurate enough "
              + "compared to the match range: %f (match range: %d)",
          region.id(), location.accuracy, region.radius);

      return false;
    }

    double distance = RegionUtils.distanceToRegion(region, location);

    // Log the distance for debugging
    if (wasTriggered) {
      Logger.logDebug(context, "GeofenceMatching", "Distance to %s: %d (exit match range: %d)",
          region.id(), (int) distance, (int) matchRadius);
    } else {
      Logger.logDebug(context, "GeofenceMatching", "Distance to %s: %d (match range: %d)",
          region.id(), (int) distance, (int) matchRadius);
    }

    // A distance exactly on the boundary counts as within range.
    return distance <= matchRadius;
  }

  private boolean isLocationAccurate(GeoLocation location, Geofence region) {
    // A location is accurate within 200 m, or when its accuracy is below twice the radius.
    // Accuracy 800 is accurate for radius 500, but accuracy 250 is not for radius 100.
    return location.accuracy <= matchRangeMeters || location.accuracy < region.radius * 2;
  }

  @Override
  public Collection<Geofence> findMatches(GeoLocation location, Collection<String> activeRules) {
    // A missing max geofences setting allows up to 100 results.
    int maxResultsSetting = settings.getMaxGeofences().orElse(100);

    return regionRepository
        .findNearest(location, maxResultsSetting, false, activeRules, Callbacks.getNoOpCallback());
  }
}
