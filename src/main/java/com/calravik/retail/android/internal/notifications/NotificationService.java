/*
 * Handles five internal broadcast actions: list the nearest notifications and geotriggers, list
 * sent notifications or sent geotriggers, or clear either sent set. Listing the nearest first
 * waits for a location from the LocationRegistrar. It then queries the BeaconRepository for nearby
 * and dwelling geofences, passing DwellStore id sets as filters. Each result becomes a
 * notification or geotrigger Parcelable, and the combined list is broadcast. A list request is
 * answered by a broadcast whose action is the request action plus "_response". A clear request
 * sends no reply.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.DwellStore;
import com.calravik.retail.android.internal.data.SentNotificationStore;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.location.LocationCollector;
import com.calravik.retail.android.internal.location.LocationRegistrar;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.repository.BeaconRepository;
import com.calravik.retail.android.internal.util.GeotriggerFilter;
import com.calravik.retail.android.internal.util.NotificationFilter;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Serves requests to list or clear the nearest and sent notifications and geotriggers.
 */
public final class NotificationService implements IntentReceiver {
  private final SentNotificationStore notificationStore;
  private final Context context;
  private final LocationRegistrar locationRequester;
  final BeaconRepository notificationFinder;
  final DwellStore dwellStore;
  final Settings settings;
  final GeotriggerFilter geotriggerFactory;
  final NotificationFilter notificationFactory;

  public NotificationService(Context context,
      BeaconRepository notificationFinder, Settings settings,
      NotificationFilter notificationFactory,
      GeotriggerFilter geotriggerFactory,
      SentNotificationStore notificationStore,
      LocationRegistrar locationRequester,
      DwellStore dwellStore) {
    this.context = context;
    this.notificationFinder = notificationFinder;
    this.settings = settings;
    this.notificationFactory = notificationFactory;
    this.geotriggerFactory = geotriggerFactory;
    this.notificationStore = notificationStore;
    this.locationRequester = locationRequester;
    this.dwellStore = dwellStore;
  }

  /**
   * Puts the list under the extra "value" and calls setPackage with this app's package name.
   * Android then delivers the broadcast only to receivers in this app. An empty list is still
   * sent, so the requester always gets a reply.
   */
  final void broadcastList(ArrayList<? extends Parcelable> geofences,
      String action) {
    Intent result = new Intent(action);
    result.setPackage(context.getPackageName());
    result.putParcelableArrayListExtra("value", geofences);
    context.sendBroadcast(result);
  }

  @Override
  public Collection<String> getActions() {
    // These are the only actions handled. handleIntent does nothing for any other action.
    return Arrays.asList("com.calravik.internal.list_nearest_notifications",
        "com.calravik.internal.list_sent_notifications", "com.calravik.internal.list_sent_geotriggers",
        "com.calravik.internal.clear_sent_notifications", "com.calravik.internal.clear_sent_geotriggers");
  }

  @Override
  public void handleIntent(Intent intent, CompletionHandler completion) {
    final String action = intent.getAction();
    if ("com.calravik.internal.list_nearest_notifications".equals(action)) {
      // The response is built only when the registrar delivers a location result to this
      // collector.
      locationRequester.register(new LocationCollector() {
        @Override
        public void onLocationResult(final Option<GeoLocation> location) {
          // With no location, no repository query runs and an empty list goes back under the same
          // response action.
          if (location.isAbsent()) {
            broadcastList(new ArrayList<Parcelable>(),
                "com.calravik.internal.list_nearest_notifications_response");
            return;
          }

          // Missing icon and color settings fall back to 0 before they are passed to
          // createNotification.
          int smallIcon = settings.getSmallIcon().orElse(0);
          int accentColor = settings.getAccentColor().orElse(0);

          // The set read with false filters the nearby search; the set read with true filters the
          // dwelling search below.
          Set<String> filter = dwellStore.getIds(false);
          // The no-op callback discards anything the repository reports through it; only the
          // returned collection is used.
          Collection<Geofence> nearestPlots = notificationFinder.findNearby(
                  location.get(), 100, true, filter, Callbacks.getNoOpCallback());

          Set<String> dwellFilter = dwellStore.getIds(true);
          Collection<Geofence> dwellPlots = notificationFinder.findDwelling(
              location.get(), dwellFilter, Callbacks.getNoOpCallback());

          // Holds both notifications and geotriggers
          ArrayList<Parcelable> notifications = new ArrayList<>(nearestPlots.size() + dwellPlots.size());
          // Nearby results come first, then dwelling ones. For example, 3 nearby and 2 dwelling
          // geofences give 5 items in that order. A geofence returned by both searches appears
          // twice, since nothing removes duplicates.
          for (Geofence plot : nearestPlots) {
            // isGeotrigger selects the factory. Geotriggers get no icon or color, while
            // notifications get both. The second argument is null in both cases.
            if (plot.isGeotrigger) {
              notifications.add(geotriggerFactory.createGeotrigger(plot, null));
            } else {
              notifications.add(notificationFactory.createNotification(plot, null, smallIcon, accentColor));
            }
          }

          for (Geofence plot : dwellPlots) {
            if (plot.isGeotrigger) {
              notifications.add(geotriggerFactory.createGeotrigger(plot, null));
            } else {
              notifications.add(notificationFactory.createNotification(plot, null, smallIcon, accentColor));
            }
          }

          broadcastList(notifications, "com.calravik.internal.list_nearest_notifications_response");
        }
      });
    } else if ("com.calravik.internal.list_sent_notifications".equals(action)) {
      // Sent lists come straight from the store, without waiting for a location.
      broadcastList(notificationStore.getSentNotifications(), "com.calravik.internal.list_sent_notifications_response");
    } else if ("com.calravik.internal.list_sent_geotriggers".equals(action)) {
      broadcastList(notificationStore.getSentGeotriggers(), "com.calravik.internal.list_sent_geotriggers_response");
    } else if ("com.calravik.internal.clear_sent_notifications".equals(action)) {
      notificationStore.clearSentNotifications();
    } else if ("com.calravik.internal.clear_sent_geotriggers".equals(action)) {
      notificationStore.clearSentGeotriggers();
    }
  }
}
