/*
 * Matches beacon sightings from a scan against stored regions near the current location and
 * decides which regions to offer as notifications. onMatched reads the stored entered and exited
 * ids and asks the repository for nearby regions. It sorts each region into an instant event, the
 * offered/entering/exiting partitions, or the ongoing set. filterNewMatches then adds expandable
 * ongoing regions that were dwelling but are not entering now, and it rewrites the dwelling set.
 * The offered set, less whatever filterRecent returns for it, is sorted and delivered; if nothing
 * is left, the scan status is shut down.
 */
package com.calravik.retail.android.internal.matching;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.triggers.BeaconEventHandler;
import com.calravik.retail.android.internal.repository.BeaconRepository;
import com.calravik.retail.android.internal.data.DwellStore;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.NotificationMatchListener;
import com.calravik.retail.android.internal.notifications.NotificationStore;
import com.calravik.retail.android.internal.notifications.ServiceActions;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.RegionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconMatcher implements NotificationMatchListener {
    private static final String TAG = "BeaconMatcher";

    private final DwellStore regionStore;
    private final Context context;
    private final NotificationStore notifier;
    private final BeaconRepository beaconRepository;
    private final BeaconEventHandler beaconEventHandler;
    /**
     * Flushed at the start of each run, told about every nearby region, and shut down when a run
     * offers nothing.
     */
    private final ServiceActions scanStatus;
    /**
     * onMatched reads its enabled flag and writes a new trace into its trace field on every run,
     * so that trace is shared with whatever else reads the metrics object.
     */
    private final GeofenceMetrics performance;

    public BeaconMatcher(BeaconRepository beaconRepository,
                         DwellStore regions,
                         NotificationStore notifier,
                         Context context,
                         BeaconEventHandler beaconEventHandler,
                         GeofenceMetrics performance,
                         ServiceActions scanStatus) {
        this.beaconRepository = beaconRepository;
        this.regionStore = regions;
        this.context = context;
        this.notifier = notifier;
        this.beaconEventHandler = beaconEventHandler;
        this.performance = performance;
        this.scanStatus = scanStatus;
    }

    // returns the expandable ongoing regions that were stored as dwelling
    // but are not among the entering regions
    private List<Geofence> filterNewMatches(final Set<? extends Geofence> entering,
                                            final Set<? extends Geofence> ongoing) {
        // Copied into a new set because the loop below removes the entering ids from it. Example:
        // dwelling {A,B}, entering {B}, and ongoing holding an expandable A gives [A], after which
        // the dwelling set becomes {B}.
        final Set<String> entered = new HashSet<String>(regionStore.getDwellingIds(true));
        final Set<String> enteringIds = new HashSet<String>();

        for (Geofence region : entering) {
            entered.remove(region.getId());
            enteringIds.add(region.getId());
        }

        final List<Geofence> newMatches = new ArrayList<Geofence>();
        // Each pair of dwelling id and ongoing region is compared, so an id shared by several
        // expandable ongoing regions adds every one of them.
        for (String id : entered) {
            for (final Geofence region : ongoing) {
                if (region.getId().equals(id) && region.expandable) {
                    newMatches.add(region);
                }
            }
        }

        // store the ids of the regions that are entering now
        regionStore.updateDwelling(enteringIds, true);

        return newMatches;
    }

    @Override
    public void onMatched(Collection<BeaconEvent> found,
                          Collection<BeaconEvent> removed,
                          CompletionHandler callback,
                          GeoLocation location) {
        // found holds events that count as entries and removed holds events that count as exits;
        // callback is passed on only when something is delivered.
        Logger.logDebug(context, TAG, "Found %d beacons entered, %d exited", found.size(), removed.size());
        try {
            if (performance.enabled) {
                performance.trace = FirebasePerformance.getInstance().newTrace("beacon_match_run_trace");
                performance.trace.start();
            }
        } catch (Exception ex) {
            // tracing is best effort
        }

        // Flushed before the stored ids are read, so each run starts from fresh scan status.
        scanStatus.flush();
        final Set<String> entered = regionStore.getEnteredIds(true);
        final Set<String> exited = regionStore.getExitedIds(true);
        // The union of entered and exited ids is passed to findNearest together with the location.
        final Set<String> nearbyEvents = new HashSet<String>();

        nearbyEvents.addAll(entered);
        nearbyEvents.addAll(exited);
        Logger.logDebug(context, TAG, "Checking for beacon matches.");

        // Wall-clock timing is used only for the trace metric and does not affect matching.
        final long findNearestStartMs = System.currentTimeMillis();
        final Collection<Geofence> nearbyRegions = beaconRepository.findNearest(location,
                nearbyEvents,
                notifier.getCallback());
        final long matchFindNearestElapsedMs = System.currentTimeMillis() - findNearestStartMs;
        try {
            if (performance.enabled) {
                performance.trace.putMetric("find_nearest_query_ms", matchFindNearestElapsedMs);
            }
        } catch (Exception ex) {
            // tracing is best effort
        }

        final Set<Geofence> offered = new HashSet<Geofence>();
        final Set<Geofence> entering = new HashSet<Geofence>();
        final Set<Geofence> exiting = new HashSet<Geofence>();
        final Set<Geofence> ongoing = new HashSet<Geofence>();

        // A match in found takes precedence over a match in removed, and instant regions go
        // straight to the event handler without being partitioned.
        for (final Geofence region : nearbyRegions) {
            final boolean isEvent = matchesBeaconRegion(region, found);
            if (isEvent) {
                if (region.instant) {
                    beaconEventHandler.handleEvent(region);
                } else {
                    RegionUtils.partitionRegion(region, offered, entering, exiting);
                }
            } else if (matchesBeaconRegion(region, removed)) {
                // A region seen in removed stays ongoing only when it was previously entered
                // (expandable) or previously exited (not expandable).
                if ((region.expandable && entered.contains(region.getId()))
                        || (!region.expandable && exited.contains(region.getId()))) {
                    ongoing.add(region);
                }
            } else if (entered.contains(region.getId()) || exited.contains(region.getId())) {
                // still entered or exited without a new beacon event: keep it as ongoing
                ongoing.add(region);
            }
            // Called for every nearby region, matched or not; the third argument is true exactly
            // when the region is not expandable.
            scanStatus.handleNotification(region, isEvent, !region.expandable, location);
        }

        // The offered set is built in order: the partition, then the dwelling regions from
        // filterNewMatches, then the notifier's filtered exits, and finally the filterRecent
        // result is removed from the whole set.
        offered.addAll(filterNewMatches(entering, ongoing));
        offered.addAll(notifier.filter(exiting, true));
        offered.removeAll(regionStore.filterRecent(offered, true));

        if (!offered.isEmpty()) {
            final List<Geofence> notifyOn = RegionUtils.sortRegions(offered);
            Logger.logDebug(context, TAG, "Offering %s beacon notifications", notifyOn.size());
            performance.putOfferedCount(notifyOn.size());
            notifier.deliver(notifyOn, callback);
        } else {
            // With nothing to offer, deliver is never called, so the callback is not handed to the
            // notifier on this path.
            performance.putOfferedCount(0);
            scanStatus.shutdown();
        }

        try {
            if (performance.enabled) {
                performance.trace.stop();
            }
        } catch (Exception ex) {
            // tracing is best effort
        }
    }

    /**
     * A region must have a major value to match. An absent minor acts as a wildcard: a region with
     * major 5 and no minor matches an event (5, 12), while a region with no major never matches.
     * An empty collection returns false.
     */
    private static boolean matchesBeaconRegion(final Geofence region,
                                               final Collection<BeaconEvent> beaconRegions) {
        for (final BeaconEvent beaconRegion : beaconRegions) {
            final int major = beaconRegion.major;
            final int minor = beaconRegion.minor;

            if (!region.major.isAbsent()
                    && (region.major.get() == major)
                    && (region.minor.isAbsent() || region.minor.get() == minor)) {
                return true;
            }
        }

        return false;
    }
}
