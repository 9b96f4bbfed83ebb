/*
 * Turns matched geofences into shown notifications or handled geotriggers, and processes the
 * intents that come back afterwards. filter compares the incoming geofences with the dwell store's
 * active ids and returns the ones whose ids the store reports as expired. deliver then drops any
 * match still in cooldown. It handles each remaining match in place, or, when the app declares a
 * filter or handler receiver class, locks the matches and sends them to that receiver in one
 * intent. handleIntent takes the receiver's reply, shows or records the selected items and unlocks
 * them; it also handles notification clicks and URI opens. Each show or handle records the event,
 * the sent time, the cooldown start and the last-seen tags, and may call shutdown or reset on
 * locationUpdater.
 */
package com.calravik.retail.android.internal.matching;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.ServiceLauncher;
import com.calravik.retail.android.internal.data.AppDetails;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.CooldownStore;
import com.calravik.retail.android.internal.data.DwellStore;
import com.calravik.retail.android.internal.data.EventLogger;
import com.calravik.retail.android.internal.core.IdGenerator;
import com.calravik.retail.android.internal.core.NotificationDisplayer;
import com.calravik.retail.android.internal.data.NotificationRepository;
import com.calravik.retail.android.internal.data.SentNotificationStore;
import com.calravik.retail.android.internal.data.SessionStore;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.geo.LastSeenTracker;
import com.calravik.retail.android.internal.links.AppLinkOpener;
import com.calravik.retail.android.internal.links.LandingPageOpener;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.GeofenceUpdate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.notifications.Callbacks;
import com.calravik.retail.android.internal.notifications.NotificationStore;
import com.calravik.retail.android.internal.notifications.ServiceActions;
import com.calravik.retail.android.internal.util.GeotriggerFilter;
import com.calravik.retail.android.internal.util.ReceiverUtils;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFilter;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.UriOpener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class MatchingHandler implements IntentReceiver, NotificationStore {

    /**
     * Holds a locked flag per internal id and looks up geofences by internal id, so batched
     * matches can be found again when a receiver replies.
     */
    private final NotificationRepository matchStore;
    /**
     * Keeps separate active, entered and expired id sets for beacon and non-beacon regions, and
     * records which notification ids have been shown.
     */
    private final DwellStore suppressionStore;
    private final SessionStore sessionStore;
    private final SentNotificationStore sentStore;
    private final LandingPageOpener landingPageOpener;
    private final AppLinkOpener appLinkOpener;
    private final NotificationDisplayer notificationDisplayer;
    private final Clock clock;
    private final Context context;
    private final IdGenerator idGenerator;
    /**
     * Resolves the app's receiver class for an action name; an absent result means the matches are
     * handled in this class instead of being batched.
     */
    private final AppDetails actionProvider;
    private final CooldownStore cooldownStore;
    private final EventLogger eventTracker;
    private final GeotriggerFilter geotriggerFilter;
    private final NotificationFilter notificationFilter;
    private final LockFactory lockFactory;
    private final LastSeenTracker lastSeenTracker;
    /**
     * Receives sent, filtered and location reports, and is shut down or reset after delivery when
     * location updates are enabled.
     */
    final ServiceActions locationUpdater;
    final Settings settings;

    public MatchingHandler(IdGenerator idGenerator, NotificationRepository matchStore, DwellStore suppressionStore,
                           SessionStore sessionStore, SentNotificationStore sentStore, LandingPageOpener landingPageOpener, AppLinkOpener appLinkOpener,
                           NotificationDisplayer notificationDisplayer, Clock clock, Settings settings, EventLogger eventTracker, AppDetails actionProvider,
                           CooldownStore cooldownStore, NotificationFilter notificationFilter, GeotriggerFilter geotriggerFilter,
                           LockFactory lockFactory, Context context, LastSeenTracker lastSeenTracker, ServiceActions locationUpdater) {
        this.matchStore = matchStore;
        this.suppressionStore = suppressionStore;
        this.sessionStore = sessionStore;
        this.sentStore = sentStore;
        this.landingPageOpener = landingPageOpener;
        this.appLinkOpener = appLinkOpener;
        this.notificationDisplayer = notificationDisplayer;
        this.clock = clock;
        this.context = context;
        this.eventTracker = eventTracker;
        this.idGenerator = idGenerator;
        this.settings = settings;
        this.actionProvider = actionProvider;
        this.cooldownStore = cooldownStore;
        this.notificationFilter = notificationFilter;
        this.geotriggerFilter = geotriggerFilter;
        this.lockFactory = lockFactory;
        this.lastSeenTracker = lastSeenTracker;
        this.locationUpdater = locationUpdater;
    }

    /**
     * Works out which geofences should fire this round. For example, with active ids {A, B} and
     * geofences {A, C}: C is new and goes to addEntered, B is no longer present and goes to
     * removeActiveIds, and A stays active. The result holds the geofences whose ids appear in
     * getExpiredIds, read afterwards.
     */
    @Override
    public Set<Geofence> filter(Set<Geofence> geofences, boolean beacon) {
        Set<String> activeNotifications = suppressionStore.getActiveIds(beacon);
        // A copy is edited, so the contains checks against activeNotifications see the set exactly
        // as the store returned it. Ids left in the copy are active ids that are absent from this
        // round.
        Set<String> activeIds = new HashSet<>(activeNotifications);

        // split geofences into already active ones and newly entered ones
        Set<Geofence> newGeofences = new HashSet<>();
        for (Geofence geofence : geofences) {
            if (activeNotifications.contains(geofence.getId())) {
                activeIds.remove(geofence.getId());
            } else {
                // add to "entered"
                newGeofences.add(geofence);
            }
        }
        suppressionStore.addEntered(newGeofences);
        suppressionStore.removeActiveIds(activeIds);

        // Expired ids are read only after addEntered and removeActiveIds have stored this round's
        // state.
        Set<String> expiredIdsSet = suppressionStore.getExpiredIds(beacon);
        // map the ids back to their geofences
        Set<Geofence> expiredNotificationsSet = new HashSet<>();
        // Nested scan, ids times geofences. The break keeps one geofence per id, and an expired id
        // with no geofence in the input adds nothing.
        for (String id : expiredIdsSet) {
            for (Geofence geofence : geofences) {
                if (geofence.getId().equals(id)) {
                    expiredNotificationsSet.add(geofence);
                    break;
                }
            }
        }

        // Gets the full expired id set, including ids that mapped to no geofence above.
        locationUpdater.updateSent(geofences, expiredIdsSet, beacon);

        return expiredNotificationsSet;
    }

    /**
     * Receiver classes are looked up once per call. Each geofence is either skipped for cooldown,
     * handled now, or batched for a receiver. Both batches are launched only after the loop,
     * notifications first and geotriggers second, and both share the same completion handler.
     */
    @Override
    public void deliver(List<Geofence> geofences, CompletionHandler intentCompletionHandler) {

        final Option<Class<?>> notificationFilter =
                actionProvider.getReceiverClass("plot.FilterNotifications");
        final Option<Class<?>> geotriggerHandler =
                actionProvider.getReceiverClass("plot.HandleGeotriggers");

        final ArrayList<FilterableNotification> filterableNotifications = new ArrayList<>();
        final ArrayList<Geotrigger> geotriggers = new ArrayList<>();

        // Zero is used when no icon or accent color is configured.
        final int notificationIcon = settings.getSmallIcon().orElse(0);
        final int notificationColor = settings.getAccentColor().orElse(0);

        for (Geofence geofence : geofences) {
            // Besides skipping, isInCooldown reports the cooldown end time to locationUpdater.
            if (isInCooldown(geofence)) {
                String type = "notification";
                if (geofence.isGeotrigger) {
                    type = "geotrigger";
                }
                Logger.logDebug(context, "CommonMatchingService",
                        "Not sending %s %s, because of cooldown period.",
                        type, geofence.getId());
                continue;
            }

            // A new id per delivered match; it becomes match_id in the events and the key used
            // later with sentStore for sent, handled and viewed records.
            String matchID = idGenerator.generate();

            if (geofence.isGeotrigger) {
                Geotrigger geotrigger =
                        geotriggerFilter.createGeotrigger(geofence, matchID);
                Logger.logDebug(context, "CommonMatchingService", "Geotrigger sent %s: %s - %s",
                        geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

                // The sent event and the sent record are written before the handler decision, so a
                // geotrigger sent to the handler receiver is already recorded as sent.
                Date currentTime = clock.now();
                // send geotrigger sent event
                Map<String, String> data = new HashMap<>(2);
                data.put("geotrigger_id", geotrigger.getId());
                data.put("match_id", geotrigger.getMatchId());
                eventTracker.track("geotrigger_sent", currentTime, data);

                long sentTime = currentTime.getTime();
                // record geotrigger in store
                sentStore.recordSent(geotrigger, sentTime);

                // With no handler class the geotrigger is handled at once; otherwise it waits in
                // the batch and is handled when markGeotriggersHandled comes back.
                if (geotriggerHandler.isAbsent()) {
                    handleGeotrigger(geotrigger, geofence.cooldowns,
                            geofence.tags);
                } else {
                    geotriggers.add(geotrigger);
                }
            } else {
                FilterableNotification filterableNotification =
                        this.notificationFilter.createNotification(geofence,
                                matchID, notificationIcon, notificationColor);

                // A notification with sound or vibrate set is shown right away, even when a filter
                // class exists. Notifications that go through the filter are later shown with both
                // flags false in handleIntent.
                if (notificationFilter.isAbsent() ||
                        geofence.sound || geofence.vibrate) {
                    showNotification(filterableNotification,
                            geofence.cooldowns,
                            geofence.tags,
                            geofence.sound,
                            geofence.vibrate,
                            intentCompletionHandler);
                } else {
                    filterableNotifications.add(filterableNotification);
                }
            }
        }

        // updateFromMatches runs here only when no notification was batched; otherwise the
        // showNotifications reply calls updateFromNotifications. The geotrigger batch has no
        // effect on this choice, and the geofences list passed in includes any skipped for
        // cooldown.
        if (!filterableNotifications.isEmpty()) {
            startNotificationService(filterableNotifications, notificationFilter.get(),
                    intentCompletionHandler);
        } else {
            // notification service takes care of updating
            updateFromMatches(geofences);
        }

        // notificationFilter.get() and geotriggerHandler.get() are reached only when a batch is
        // non-empty, which needs the matching Option to be present.
        if (!geotriggers.isEmpty()) {
            startGeotriggerService(geotriggers, geotriggerHandler.get(),
                    intentCompletionHandler);
        }
    }

    /**
     * Steps run in this order: event, dwell record, display, last-seen tags, last notification
     * time, sent record, one cooldown start per key, then the sent broadcast. The completion
     * handler is null when this is called from handleIntent.
     */
    private void showNotification(FilterableNotification filterableNotification,
                                  List<Cooldown> cooldowns, List<String> tags, boolean sound, boolean vibrate, CompletionHandler intentCompletionHandler) {
        Date currentTime = clock.now();
        // send notification shown event
        Map<String, String> data = new HashMap<>(2);
        data.put("notification_id", filterableNotification.getId());
        data.put("match_id", filterableNotification.getMatchId());
        eventTracker.track("notification_sent", currentTime, data);

        // Only triggers other than "exit" are recorded in suppressionStore. A region type of
        // "beacon" selects the beacon set, and any other value, including null, selects the
        // location set.
        if (!"exit".equals(filterableNotification.getTrigger())) {
            String regionType = filterableNotification.getRegionType();
            final boolean isBeacon = "beacon".equals(regionType);
            suppressionStore.recordNotification(filterableNotification.getId(), isBeacon);
        }

        Logger.logDebug(context, "CommonMatchingService",
                "Showing notification %s: %s with action %s",
                filterableNotification.getId(),
                filterableNotification.getMessage(),
                filterableNotification.getData());
        Option<String> launchActivity = settings.getLaunchActivity();

        notificationDisplayer.show(filterableNotification, sound, vibrate, launchActivity);
        if (tags != null) {
            lastSeenTracker.record(tags, currentTime.getTime());
        }

        // The timestamp from clock.now() above is reused for the last notification time, the sent
        // record and every cooldown key, so isInCooldown measures each window from the moment of
        // display.
        long sentTime = currentTime.getTime();
        settings.setLastNotificationTime(sentTime);

        sentStore.recordSent(filterableNotification, sentTime);
        if (cooldowns != null) {
            for (Cooldown cooldown : cooldowns) {
                cooldownStore.recordCooldown(cooldown.key, sentTime);
            }
        }

        // The record is read back after recordSent. If the store has nothing for this match id, no
        // sent broadcast is made.
        final Option<SentNotification> sentOption = sentStore.getSent(
                filterableNotification.getMatchId());
        if (!sentOption.isAbsent()) {
            broadcastNotificationEvent(sentOption.get(), false, intentCompletionHandler);
        }
    }

    /**
     * Same bookkeeping as showNotification, without display or broadcast. It is called from
     * deliver when no handler class exists, and from handleHandledGeotriggers after the handler
     * replies.
     */
    private void handleGeotrigger(Geotrigger geotrigger,
                                  List<Cooldown> cooldowns, List<String> tags) {
        Date currentTime = clock.now();

        Logger.logDebug(context, "CommonMatchingService", "Geotrigger handled %s: %s - %s",
                geotrigger.getId(), geotrigger.getName(), geotrigger.getData());
        // send geotrigger handled event
        Map<String, String> data = new HashMap<>(2);
        data.put("geotrigger_id", geotrigger.getId());
        data.put("match_id", geotrigger.getMatchId());
        eventTracker.track("geotrigger_handled", currentTime, data);

        if (!"exit".equals(geotrigger.getTrigger())) {
            boolean isBeacon = "beacon".equals(geotrigger.getRegionType());
            suppressionStore.recordNotification(geotrigger.getId(), isBeacon);
        }

        if (tags != null) {
            lastSeenTracker.record(tags, currentTime.getTime());
        }

        // A second clock.now(), so the handled time and the cooldown starts can be slightly later
        // than currentTime used for the event and last-seen tags.
        Date sentTime = clock.now();
        settings.setLastNotificationTime(sentTime.getTime());
        sentStore.recordHandled(geotrigger.getMatchId(), sentTime.getTime());
        if (cooldowns != null) {
            for (Cooldown cooldown : cooldowns) {
                cooldownStore.recordCooldown(cooldown.key, sentTime.getTime());
            }
        }
    }

    /**
     * Returns true at the first cooldown key still running, after reporting its end time. For
     * example, last sent at 10:00:00 with 600 seconds gives 10:10:00; at 10:05 the result is true,
     * while at exactly 10:10:00 after() is false. Keys never recorded are skipped, and an empty
     * list gives false.
     */
    private boolean isInCooldown(Geofence geofence) {
        for (Cooldown cooldown : geofence.cooldowns) {
            Option<Long> lastSent = cooldownStore.getLastSent(cooldown.key);

            if (!lastSent.isAbsent()) {
                // The zone only sets how the calendar fields read; the instant built from lastSent
                // plus the seconds is the same in any zone.
                Calendar validUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                validUntil.setTimeInMillis(lastSent.get());
                validUntil.add(Calendar.SECOND, cooldown.seconds);

                Calendar now = clock.currentCalendar();

                if (validUntil.after(now)) {
                    locationUpdater.recordSent(geofence, validUntil.getTime());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The internal ids are locked before the launch; handleIntent unlocks the selected, unfiltered
     * ones when showNotifications comes back. lockIndex carries the completion handler's id in the
     * intent.
     */
    private void startNotificationService(ArrayList<FilterableNotification> filterableNotifications,
                                          Class<?> notificationFilter, CompletionHandler intentCompletionHandler) {
        Intent intent = new Intent(context, notificationFilter);

        Set<Integer> ids = new HashSet<>();
        for (FilterableNotification filterableNotification : filterableNotifications) {
            ids.add(filterableNotification.getInternalId());
        }
        matchStore.setLocked(ids, true);

        intent.putParcelableArrayListExtra("notifications", filterableNotifications);
        intent.putExtra("lockIndex", intentCompletionHandler.getId());
        intent.setAction(ReceiverUtils.fullReceiverAction(context, "plot.FilterNotifications"));
        ServiceLauncher.launch("CommonMatchingService", intentCompletionHandler,
                intent, new Present<>(notificationFilter), context);
    }

    /**
     * Same lock-then-launch pattern as the notification path; handleHandledGeotriggers unlocks the
     * ids on reply.
     */
    private void startGeotriggerService(ArrayList<Geotrigger> geotriggers, Class<?> geotriggerHandler,
                                        CompletionHandler intentCompletionHandler) {
        Intent intent = new Intent(context, geotriggerHandler);

        Set<Integer> ids = new HashSet<>();
        for (Geotrigger geotrigger : geotriggers) {
            ids.add(geotrigger.getInternalId());
        }
        matchStore.setLocked(ids, true);

        intent.putParcelableArrayListExtra("geotriggers", geotriggers);
        intent.putExtra("lockIndex", intentCompletionHandler.getId());
        intent.setAction(ReceiverUtils.fullReceiverAction(context, "plot.HandleGeotriggers"));

        // The receiver class is looked up again by action name here, rather than wrapping the
        // geotriggerHandler parameter.
        ServiceLauncher.launch("CommonMatchingService", intentCompletionHandler,
                intent, actionProvider.getReceiverClass("plot.HandleGeotriggers"), context);
    }

    /**
     * Maps the selected geotriggers by internal id and handles only those that matchStore still
     * finds, using the stored geofence's cooldowns and tags. Afterwards it unlocks the selected
     * geotriggers that geotriggerFilter.matchesGeotrigger rejects.
     */
    private void handleHandledGeotriggers(List<Geotrigger> geotriggersSelected,
                                          List<Geotrigger> geotriggersAll) {
        Map<Integer, Geotrigger> geotriggerMap = new HashMap<>(geotriggersSelected.size());
        for (Geotrigger geotrigger : geotriggersSelected) {
            geotriggerMap.put(geotrigger.getInternalId(), geotrigger);
        }

        Collection<Geofence> matches = matchStore.findByIds(geotriggerMap.keySet());

        for (Geofence geofence : matches) {
            // The lookup works because findByIds was given this map's keys, so each returned
            // geofence's internalId is expected to be a key here.
            handleGeotrigger(geotriggerMap.get(geofence.internalId),
                    geofence.cooldowns, geofence.tags);
        }

        // only update lock status for geotriggers that were selected
        if (!geotriggersSelected.isEmpty()) {
            Set<Integer> ids = new HashSet<>(geotriggersAll.size());
            for (Geotrigger geotrigger : geotriggersAll) {
                // contains relies on Geotrigger equality between the two parcel lists.
                if (geotriggersSelected.contains(geotrigger)) {
                    if (!geotriggerFilter.matchesGeotrigger(geotrigger)) {
                        ids.add(geotrigger.getInternalId());
                    }
                }
            }
            matchStore.setLocked(ids, false);
        }
    }

    /**
     * opened selects the opened or sent action name. The intent is limited to this app's package,
     * and in both cases the receiver class comes from the "plot.SentNotification" lookup.
     */
    private void broadcastNotificationEvent(SentNotification sentNotification,
                                            Boolean opened, CompletionHandler intentCompletionHandler) {
        final String action;
        if (opened) {
            action = ReceiverUtils.fullReceiverAction(context, "plot.OpenedNotification");
        } else {
            action = ReceiverUtils.fullReceiverAction(context, "plot.SentNotification");
        }

        Intent sendIntent = new Intent(action);
        sendIntent.setPackage(context.getPackageName());
        sendIntent.putExtra("notification", sentNotification);

        ServiceLauncher.launch("CommonMatchingService", intentCompletionHandler,
                sendIntent, actionProvider.getReceiverClass("plot.SentNotification"),
                context);
    }

    /**
     * Clears sessions, displayed notifications, cooldowns and preferences; the dwell, sent and
     * match stores are not cleared here.
     */
    @Override
    public void clear() {
        sessionStore.clear();
        notificationDisplayer.clear();
        cooldownStore.clear();
        settings.clearPreferences();
    }

    /**
     * These are exactly the four action strings handleIntent branches on.
     */
    @Override
    public Collection<String> getActions() {
        return Arrays.asList(
                "com.calravik.internal.showNotifications",
                "com.calravik.internal.markGeotriggersHandled",
                "com.calravik.internal.clicked",
                "com.calravik.internal.openUriReceiver"
        );
    }

    /**
     * Dispatches on the action string; any other action does nothing.
     */
    @Override
    public void handleIntent(Intent intent, CompletionHandler completionHandler) {
        String action = intent.getAction();

        if ("com.calravik.internal.showNotifications".equals(action)) {
            List<FilterableNotification> selected =
                    intent.getParcelableArrayListExtra("notificationsSelected");

            List<FilterableNotification> all =
                    intent.getParcelableArrayListExtra("notificationsAll");

            // An empty immutable map is used when nothing was selected; the loop below then has
            // nothing to put, so the map is never written.
            Map<Integer, FilterableNotification>
                    selectedNotifications = selected.isEmpty() ?
                    Collections.<Integer, FilterableNotification>emptyMap() :
                    new HashMap<Integer, FilterableNotification>(selected.size());

            for (FilterableNotification filterableNotification : selected) {
                // Notifications rejected here are neither shown below nor unlocked later.
                if (notificationFilter.isFiltered(filterableNotification)) {
                    continue;
                } else {
                    selectedNotifications.put(filterableNotification.getInternalId(),
                            filterableNotification);
                }
            }

            // Only selected ids still in matchStore are shown, and cooldown is checked again
            // because time has passed while the filter receiver ran.
            Collection<Geofence> matches = matchStore.findByIds(selectedNotifications.keySet());

            for (Geofence geofence : matches) {
                if (isInCooldown(geofence)) {
                    Logger.logDebug(context, "CommonMatchingService",
                            "Not showing notification %s, because of cooldown period.",
                            geofence.getId());
                } else {
                    FilterableNotification filterableNotification =
                            selectedNotifications.get(geofence.internalId);
                    // Filtered notifications are always shown silently, and with a null completion
                    // handler, so the sent broadcast is launched without one.
                    showNotification(filterableNotification,
                            geofence.cooldowns,
                            geofence.tags,
                            false, // No sound or vibration
                            false,
                            null);
                }

            }
            // Receives the shown matches together with the full list sent to the filter.
            locationUpdater.deliverFiltered(matches, all);

            // unlock notifications that were selected
            if (!selected.isEmpty()) {
                // Unlocks only notifications that were both selected and not filtered, matched by
                // equality against all. Unselected ones keep their lock, and none are unlocked
                // when nothing was selected.
                Set<Integer> ids = new HashSet<>(all.size());
                for (FilterableNotification filterableNotification : all) {
                    if (selected.contains(filterableNotification) &&
                            !notificationFilter.isFiltered(filterableNotification)) {
                        ids.add(filterableNotification.getInternalId());
                    }
                }
                matchStore.setLocked(ids, false);
            }

            // Runs over all notifications, selected or not.
            updateFromNotifications(all);
        } else if ("com.calravik.internal.markGeotriggersHandled".equals(action)) {
            handleHandledGeotriggers(
                    intent.<Geotrigger>getParcelableArrayListExtra("geotriggersHandled"),
                    intent.<Geotrigger>getParcelableArrayListExtra("geotriggersAll"));
        } else if ("com.calravik.internal.clicked".equals(action)) {
            // A click records a view at most once while sessionStore treats the notification as
            // recently viewed. The open action still runs on every click: landing page, app link,
            // broadcast to a user receiver, direct URI open, or the given PendingIntent, in that
            // order of precedence.
            FilterableNotification notification =
                    intent.getParcelableExtra("notification");
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("pendingIntent");
            boolean isLandingPageNotification = intent.getBooleanExtra("isLandingPage", false);
            boolean isAppLinkNotification = intent.getBooleanExtra("isAppLink", false);

            if (notification != null) {
                Date currentTime = clock.now();

                // Repeated clicks inside the recent window skip the view event, the viewed record
                // and the opened broadcast.
                if (!sessionStore.isRecentlyViewed(notification.getId(), currentTime)) {
                    sessionStore.markViewed(notification.getId(), currentTime);

                    Map<String, String> data = new HashMap<>(2);
                    data.put("notification_id", notification.getId());
                    data.put("match_id", notification.getMatchId());
                    eventTracker.track("notification_viewed", currentTime, data);

                    sentStore.recordViewed(notification.getMatchId(), currentTime.getTime());

                    final Option<SentNotification> sentOption = sentStore.getSent(notification.getMatchId());
                    if (!sentOption.isAbsent()) {
                        broadcastNotificationEvent(sentOption.get(), true, null);
                    }
                }

                if (isLandingPageNotification) {
                    // For landing-page and app-link notifications, getData is the target URI.
                    Uri uri = Uri.parse(notification.getData());

                    landingPageOpener.open(uri);

                } else if (isAppLinkNotification) {
                    String uri = notification.getData();
                    appLinkOpener.open(uri);

                } else if (pendingIntent == null) {
                    // No custom pending intent

                    if (ReceiverUtils.countOpenNotificationReceivers(context) > 0) {
                        // We have a user receiver. Broadcast the notification action.
                        String action2 = ReceiverUtils.fullReceiverAction(context, "plot.OpenNotification");

                        // The broadcast carries the notification to the app's own OpenNotification
                        // receivers.
                        Intent sendIntent = new Intent(action2);
                        sendIntent.setPackage(context.getPackageName());
                        sendIntent.putExtra("notification", notification);

                        // The lock is created just before the broadcast, so work is not tied to a
                        // completion handler.
                        lockFactory.createUntrackedLock("NotificationHandler");

                        context.sendBroadcast(sendIntent);
                    } else {
                        // No user receiver, open the notification directly.
                        UriOpener.open(context, notification, settings);
                    }

                } else {
                    try {
                        // Any failure while sending is logged and not rethrown.
                        pendingIntent.send();
                    } catch (Exception e) {
                        Logger.logError(context, "CommonMatchingService", "Failed to send PendingIntent.", e);
                    }
                }
            }
        } else if ("com.calravik.internal.openUriReceiver".equals(action)) {
            // Opens the notification's URI without recording a view.
            FilterableNotification notification =
                    intent.getParcelableExtra("notification");
            UriOpener.open(context, notification, settings);
        }
    }

    /**
     * Each call returns a new callback, and isActive caches the setting in that instance, so a
     * later settings change is not seen by a callback that has already answered.
     */
    @Override
    public Callbacks.LocationsCallback getCallback() {
        return new Callbacks.LocationsCallback() {
            Boolean active = null;

            @Override
            public void onLocations(List<GeofenceUpdate> locations, GeoLocation location) {

                // Forwards every batch as received, without checking isActive.
                locationUpdater.sendLocations(locations, location);
            }

            @Override
            public boolean isActive() {
                // read lazily from the settings and cached afterwards
                if (active == null) {
                    active = settings.getLocationUpdatesEnabled().orElse(false);
                }
                return active;
            }
        };
    }

    /**
     * A "beacon" region type calls shutdown and any other type calls reset. For example, [beacon,
     * geo] triggers both, shutdown first; an empty collection triggers neither.
     */
    private void updateFromNotifications(Collection<FilterableNotification> notifications) {

        if (!settings.getLocationUpdatesEnabled().orElse(false)) {
            // Not enabled, nothing to do
            return;
        }

        boolean sendBeaconUpdate = false;
        boolean sendLocationUpdates = false;
        for (FilterableNotification filterableNotification : notifications) {
            if (filterableNotification.getRegionType().equals("beacon")) {
                sendBeaconUpdate = true;
            } else {
                sendLocationUpdates = true;
            }
        }

        updateLocation(sendBeaconUpdate, sendLocationUpdates);
    }

    /**
     * Same decision as updateFromNotifications, but it uses whether geofence.beacon is present
     * instead of the region type string.
     */
    private void updateFromMatches(Collection<Geofence> matches) {
        if (!settings.getLocationUpdatesEnabled().orElse(false)) {
            // Not enabled, nothing to do
            return;
        }

        boolean sendBeaconUpdate = false;
        boolean sendLocationUpdates = false;
        for (Geofence geofence : matches) {
            if (!geofence.beacon.isAbsent()) {
                sendBeaconUpdate = true;
            } else {
                sendLocationUpdates = true;
            }
        }

        updateLocation(sendBeaconUpdate, sendLocationUpdates);
    }

    /**
     * When both flags are set, shutdown runs before reset.
     */
    private void updateLocation(boolean sendBeaconUpdate, boolean sendLocationUpdates) {
        if (sendBeaconUpdate) {
            locationUpdater.shutdown();
        }
        if (sendLocationUpdates) {
            locationUpdater.reset();
        }
    }
}
