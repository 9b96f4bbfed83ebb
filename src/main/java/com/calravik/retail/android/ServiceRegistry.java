/*
 * Builds and connects the SDK's object graph once per application and keeps it in a static
 * instance. The constructor opens one writable database shared by the SQLite stores and chooses a
 * location component factory by whether Play services are available. It then builds the matching,
 * notification and data update services around a shared settings, clock, DeviceState and lock
 * factory, and links listeners between them. The final receivers list is what PlotBroadcastHandler
 * dispatches to, so a part that handles intents must be added to it here, or no one receives its
 * actions.
 */
package com.calravik.retail.android;

import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.core.IdGenerator;
import com.calravik.retail.android.internal.core.LogSink;
import com.calravik.retail.android.internal.core.NotificationDisplayer;
import com.calravik.retail.android.internal.dao.DebugNotifier;
import com.calravik.retail.android.internal.dao.DeviceInfo;
import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.DefaultClock;
import com.calravik.retail.android.internal.data.EventLogger;
import com.calravik.retail.android.internal.data.LogFileStore;
import com.calravik.retail.android.internal.data.PlotDatabase;
import com.calravik.retail.android.internal.data.PrefsLocationStore;
import com.calravik.retail.android.internal.data.PrefsTimeStore;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.data.SqliteDwellStore;
import com.calravik.retail.android.internal.data.SqliteEventLogger;
import com.calravik.retail.android.internal.data.SqliteNotificationStore;
import com.calravik.retail.android.internal.data.SqliteRegionStore;
import com.calravik.retail.android.internal.data.SqliteSentNotificationStore;
import com.calravik.retail.android.internal.data.UpdateListener;
import com.calravik.retail.android.internal.events.Listener;
import com.calravik.retail.android.internal.geofencing.CrashlyticsErrorLogger;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.geofencing.GeofenceMonitor;
import com.calravik.retail.android.internal.geofencing.GoogleServicesProvider;
import com.calravik.retail.android.internal.http.DataUpdateController;
import com.calravik.retail.android.internal.http.EventSender;
import com.calravik.retail.android.internal.http.HttpClient;
import com.calravik.retail.android.internal.links.AppLinkOpener;
import com.calravik.retail.android.internal.links.LandingPageOpener;
import com.calravik.retail.android.internal.location.ComponentFactory;
import com.calravik.retail.android.internal.location.DataStateTracker;
import com.calravik.retail.android.internal.location.JobListener;
import com.calravik.retail.android.internal.location.JobScheduler;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationMonitor;
import com.calravik.retail.android.internal.location.LocationPermissions;
import com.calravik.retail.android.internal.location.TriggerConfig;
import com.calravik.retail.android.internal.location.TriggerManager;
import com.calravik.retail.android.internal.matching.BeaconMatcher;
import com.calravik.retail.android.internal.matching.BeaconMonitor;
import com.calravik.retail.android.internal.matching.GeofenceMatchService;
import com.calravik.retail.android.internal.matching.GeofenceMatcher;
import com.calravik.retail.android.internal.matching.HeartbeatReporter;
import com.calravik.retail.android.internal.matching.LocationIntervalCalculator;
import com.calravik.retail.android.internal.matching.MatchingHandler;
import com.calravik.retail.android.internal.notifications.EmulatorController;
import com.calravik.retail.android.internal.notifications.GeofenceNotificationHandler;
import com.calravik.retail.android.internal.notifications.NotificationService;
import com.calravik.retail.android.internal.notifications.PhoneStateReporter;
import com.calravik.retail.android.internal.notifications.SettingsService;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.scheduling.SchedulerFactory;
import com.calravik.retail.android.internal.triggers.BeaconEventHandler;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.DebugSettings;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds every part of the SDK once per application and joins them. */
public final class ServiceRegistry {
    /**
     * Replaced, not reused, whenever get sees a different application context.
     */
    private static ServiceRegistry instance;

    final Context context;
    final Settings settings;
    /**
     * Shared by every part built below, and read by Plot.sendAttributionEvent for event times.
     */
    final Clock clock = new DefaultClock();
    final DeviceState deviceState;
    /**
     * Shared by PendingTasks, MatchingHandler, BeaconEventHandler and the dispatch in
     * PlotBroadcastHandler, so all their locks come from one factory.
     */
    final BroadcastLockFactory lockFactory;
    final PendingTasks pendingTasks;
    final LogFileStore logFiles;
    final EventLogger eventLogger;
    private final GeofenceNotificationHandler geofenceNotificationHandler;
    /** The parts PlotBroadcastHandler hands intents to. */
    final List<IntentReceiver> receivers = new ArrayList<>();

    /** One registry per application; a new application (as in tests) gets a new one. */
    public static synchronized ServiceRegistry get(Context context) {
        // The comparison is by identity. A rebuild constructs the whole graph again, including a
        // new database handle.
        final Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ServiceRegistry(app);
        }
        return instance;
    }

    private ServiceRegistry(final Context context) {
        this.context = context;
        this.settings = new SharedPreferencesSettings(context);
        // The one DeviceState that PlotBroadcastHandler posts dispatches to and that
        // Plot.sendAttributionEvent runs events on.
        this.deviceState = new DeviceState(context);
        this.lockFactory = new BroadcastLockFactory(context);
        this.pendingTasks = new PendingTasks(lockFactory);
        this.logFiles = new LogFileStore(context);
        // A stored debug mode overrides the current flag. With none stored, the flag keeps its
        // value. Plot.loadConfiguration sets it again afterwards.
        Logger.debugEnabled = settings.getDebugMode().orElse(Logger.debugEnabled);
        // The log files are written only when the app exports the provider that shares them.
        Logger.errorSink = DebugSettings.isDebugProviderExported(context)
                ? new LogSinks(new CrashlyticsErrorLogger(), logFiles) : new LogSinks(new CrashlyticsErrorLogger());

        // One writable handle, opened here, is shared by every SQLite store and given to the
        // location components through the UpdateListener below.
        final SQLiteDatabase db = new PlotDatabase(context).getWritableDatabase();
        final UpdateListener database = new UpdateListener() {
            @Override
            public SQLiteDatabase getDatabase() {
                return db;
            }
        };
        final SqliteRegionStore regions = new SqliteRegionStore(db);
        final SqliteDwellStore dwell = new SqliteDwellStore(db, clock);
        final SqliteSentNotificationStore sent = new SqliteSentNotificationStore(db);
        final PrefsLocationStore locations = new PrefsLocationStore(context, clock);
        // The same cooldowns store goes to the interval calculator and to MatchingHandler.
        final PrefsTimeStore cooldowns = PrefsTimeStore.cooldowns(context);
        // Shared with Plot.sendAttributionEvent and with phone state, heartbeat, data updates and
        // settings.
        this.eventLogger = new SqliteEventLogger(db);

        final GeofenceMetrics metrics = new GeofenceMetrics(true);
        // Two different LocationPermissions types are in use. This util one goes to the config,
        // both factories, the data update controller and the match service. The one from the
        // location package comes from the factory and feeds the phone state and heartbeat reports.
        final com.calravik.retail.android.internal.util.LocationPermissions permission =
                new com.calravik.retail.android.internal.util.LocationPermissions(context);
        final AlarmScheduler alarms = new AlarmScheduler(context);
        final PendingIntentFactory pendingIntents = new PendingIntentFactory(context);
        // TriggerConfig's maxAge, in seconds.
        final LocationFilter locationFilter = new LocationFilter(clock, 15);
        final LocationIntervalCalculator interval = new LocationIntervalCalculator(locations, regions, dwell, cooldowns, clock, dwell);
        // Built before the factory is chosen, because hasPlayServices, intervalMs and useFallback
        // come from it.
        final TriggerConfig config = new TriggerConfig(context, clock, alarms, pendingIntents, settings, deviceState,
                locationFilter, interval, permission, metrics);
        // The Play services path, or the fallback one: its location requests skip last known fixes and end after 5 updates.
        final ComponentFactory components = config.hasPlayServices()
                ? new GoogleServicesProvider(context, deviceState, settings, clock, locationFilter, metrics, permission, config.intervalMs)
                : new SchedulerFactory(context, clock, alarms, pendingIntents, settings, locationFilter, deviceState, interval,
                        permission, config.useFallback, 5);
        // Every part below comes from the chosen factory, so the rest of the graph is the same
        // whichever path is taken.
        final JobScheduler slcTrigger = components.createTriggerHandler(database);
        final TriggerManager geofenceTrigger = components.createLocationHandler(database);
        final DataStateTracker jobs = components.getDataStateTracker();
        final Option<LocationMonitor> beaconScanner = components.getMonitor();
        final LocationPermissions locationEnabled = components.getLocationPermissions();
        // Added first, so for a shared action they run before the services appended at the end of
        // the constructor.
        receivers.addAll(components.getIntentReceivers(database));
        // The tracker is also added when it handles intents and the factory did not already list
        // it, so it is never dispatched to twice.
        if (jobs instanceof IntentReceiver && !receivers.contains(jobs)) {
            receivers.add((IntentReceiver) jobs);
        }

        // One handler instance is shared by matching, both matchers, the data update controller
        // and the match service, and getGeofenceNotificationHandler exposes it.
        this.geofenceNotificationHandler = new GeofenceNotificationHandler(new SqliteNotificationStore(db, clock), settings,
                regions, sent, clock, deviceState, context, dwell, true);
        final DeviceInfo deviceInfo = new DeviceInfo(context);
        final MatchingHandler matching = new MatchingHandler(new IdGenerator(), regions, dwell, PrefsTimeStore.session(context),
                sent, new LandingPageOpener(context), new AppLinkOpener(context, settings), new NotificationDisplayer(context, settings),
                clock, settings, eventLogger, deviceInfo, cooldowns, new NotificationFactory(), new GeotriggerFactory(),
                lockFactory, context, PrefsTimeStore.lastSeen(context), geofenceNotificationHandler);
        // Wraps matching, so MatchingHandler must exist first. The beacon and geofence matchers
        // both use it.
        final BeaconEventHandler instantRegions = new BeaconEventHandler(matching, lockFactory);
        final BeaconMatcher beaconMatcher = new BeaconMatcher(regions, dwell, matching, context, instantRegions, metrics,
                geofenceNotificationHandler);
        final BeaconMonitor beaconMonitor = new BeaconMonitor(beaconScanner, settings, beaconMatcher, components.getRegistrar(), context);
        // The listener is set only when the factory supplies a monitor. When the Option is absent,
        // beaconMonitor has no scanner to hear from.
        if (!beaconScanner.isAbsent()) {
            beaconScanner.get().setBeaconListener(beaconMonitor);
        }

        final PhoneStateReporter phoneState = new PhoneStateReporter(eventLogger, locationEnabled, deviceInfo, settings, clock,
                Plot.VERSION, components.getPlayServicesVersion());
        // Asks settings on each call rather than capturing the token at construction.
        final AppInfo appInfo = new AppInfo() {
            @Override
            public String getAppId() {
                return settings.getPublicToken().orElse(null);
            }
        };
        // The base URL that Plot.loadConfiguration stored.
        final EventSender server = new EventSender(new HttpClient(metrics), clock, appInfo,
                settings.getBaseUrl().orElse(null), metrics);
        // The data update controller learns whether beacons are available from whether the factory
        // supplied a monitor.
        final GeofenceMatchService matchService = new GeofenceMatchService(
                new GeofenceMatcher(regions, dwell, settings, matching, instantRegions, metrics, geofenceNotificationHandler, context),
                geofenceTrigger, components.getRegistrar(), jobs, dwell, phoneState,
                new DataUpdateController(server, regions, eventLogger, settings, permission, !beaconScanner.isAbsent(),
                        clock, geofenceNotificationHandler),
                settings, clock, eventLogger, locations, components.getPushTokenSource(), beaconScanner, slcTrigger, permission,
                deviceState, context, metrics, geofenceNotificationHandler);
        // These links close cycles that the constructors cannot, so each listener is set only
        // after both ends exist.
        matchService.locationListener = beaconMonitor;
        // matchService listens to geofenceTrigger and slcTrigger and, when the factory has one, to
        // the push token source.
        geofenceTrigger.setTriggerListener(matchService);
        slcTrigger.setHandler(matchService);
        if (!components.getPushTokenSource().isAbsent()) {
            components.getPushTokenSource().get().setListener(matchService);
        }
        final HeartbeatReporter heartbeat = new HeartbeatReporter(eventLogger, clock, NotificationManagerCompat.from(context),
                settings, locationEnabled);
        // A job event reaches matchService, beaconMonitor and heartbeat, in that list order.
        jobs.setListener(new JobListener.JobListenerGroup(Arrays.<JobListener>asList(matchService, beaconMonitor, heartbeat)));

        // One NotificationManager serves both the debug notifier and the emulator controller.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final DebugNotifier debugNotifier = new DebugNotifier(context, notificationManager);
        final SettingsService settingsService = new SettingsService(context, clock, eventLogger, phoneState, settings, logFiles,
                new GeofenceMonitor(settings, debugNotifier), new EmulatorController(settings, debugNotifier, notificationManager));
        // settingsService's pluginService passes its calls on to both matchService and
        // beaconMonitor.
        settingsService.pluginService = new Listener.CompositeListener(Arrays.<Listener>asList(matchService, beaconMonitor));
        // matching is both a receiver here and the MatchingHandler that the matchers call, so
        // intents and matches reach the same instance.
        receivers.addAll(Arrays.<IntentReceiver>asList(matchService, matching, settingsService,
                new NotificationService(context, regions, settings, new NotificationFactory(), new GeotriggerFactory(), sent,
                        components.getRegistrar(), dwell)));
    }

    /**
     * Gives code outside the package the shared handler built in the constructor.
     */
    public GeofenceNotificationHandler getGeofenceNotificationHandler() {
        return geofenceNotificationHandler;
    }

    /** Logger's sink: each line goes to every sink given. */
    private static final class LogSinks implements LogSink {
        private final List<LogSink> sinks;

        LogSinks(LogSink... sinks) {
            // Arrays.asList keeps the varargs order, so sinks are called in the order given, for
            // example the error logger before the log files.
            this.sinks = Arrays.asList(sinks);
        }

        @Override
        public void logDebug(String label, String message, Option<Throwable> throwable) {
            for (LogSink sink : sinks) sink.logDebug(label, message, throwable);
        }

        @Override
        public void logWarning(String label, String message, Option<Throwable> throwable) {
            for (LogSink sink : sinks) sink.logWarning(label, message, throwable);
        }

        @Override
        public void logError(String label, String message, Option<Throwable> throwable) {
            for (LogSink sink : sinks) sink.logError(label, message, throwable);
        }
    }
}
