/*
 * Applies plugin settings and lifecycle commands that arrive as intents. It stores configuration
 * keys, enables or disables the plugin, shares log files and injects a test location. Each change
 * is written to Settings first. The change is then forwarded to the pluginService Listener through
 * onStart, onPause, onResume, onFinish or onStop. The settings action records whether anything
 * relevant changed and ends with a session refresh.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.EventLogger;
import com.calravik.retail.android.internal.data.LogFileStore;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.events.Listener;
import com.calravik.retail.android.internal.geofencing.GeofenceMonitor;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.ReceiverUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * A service that serves system level Plot requests, such as enabling/disabling the Plugin, or
 * changing its settings.
 */
public final class SettingsService implements IntentReceiver {
  private final Context context;
  private final Clock clock;
  private final EventLogger eventLogger;
  private final SessionRefresher sessionRefresher;
  private final Settings preferences;
  private final LogFileStore logFiles;
  /**
   * Fallback for getInt when max_geofences_monitored is present but does not hold an int.
   */
  private final int maxGeofencesMonitored = 100;
  private final GeofenceMonitor geofenceMonitor;
  private final EmulatorController emulatorController;
  /**
   * This is constant false, so sendLog(true) never gets a detailed file and always ends at the "No
   * log file is available." toast.
   */
  private final boolean detailedLogEnabled = false;
  /**
   * Public and not set by the constructor. Every lifecycle path calls it, so it must be assigned
   * before handleIntent runs.
   */
  public Listener pluginService;

  public SettingsService(Context context, Clock clock,
      EventLogger eventLogger, SessionRefresher sessionRefresher,
      Settings preferences,
      LogFileStore logFiles,
      GeofenceMonitor geofenceMonitor,
      EmulatorController emulatorController) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(clock);
    Preconditions.checkNotNull(eventLogger);
    Preconditions.checkNotNull(sessionRefresher);
    Preconditions.checkNotNull(preferences);
    Preconditions.checkNotNull(logFiles);
    Preconditions.checkNotNull(geofenceMonitor);
    Preconditions.checkNotNull(emulatorController);
    this.context = context;
    this.clock = clock;
    this.eventLogger = eventLogger;
    this.sessionRefresher = sessionRefresher;
    this.preferences = preferences;
    this.logFiles = logFiles;
    this.geofenceMonitor = geofenceMonitor;
    this.emulatorController = emulatorController;
  }

  @Override
  public Collection<String> getActions() {
    // Only these six actions are handled; handleIntent ignores any other action.
    return Arrays.asList(
        "com.calravik.settings", "com.calravik.sendlog", "com.calravik.sendlog_detailed",
        "com.calravik.internal.stop_service", "com.calravik.internal.start_service",
        "com.calravik.test_location");
  }

  /**
   * The "enable_service" event and onFinish happen only when enabled goes from false or unset to
   * true. onStart runs on every call, after the flag is stored.
   */
  private void startPlugin(CompletionHandler completion) {
    // This is read before the flag is written, because setServiceEnabled(true) below would hide
    // the false-to-true transition.
    final boolean wasEnabled = preferences.getServiceEnabled().orElse(false);
    if (!wasEnabled) {
      Date now = clock.now();
      eventLogger.logEvent("enable_service", now);
    }
    Logger.logDebug(context, "SettingsService", "Enabling Plot plugin.");
    preferences.setServiceEnabled(true);
    pluginService.onStart(completion);
    if (!wasEnabled) {
      pluginService.onFinish(completion);
    }
  }

  /**
   * Shares a log file through an ACTION_SEND activity. If there is no file, or no app to handle
   * the intent, a long toast is shown instead.
   */
  private void sendLog(boolean detailed) {
    File logFile = null;
    if (detailed && detailedLogEnabled) {
      logFile = logFiles.getDetailedLogFile();
    } else if (detailed) {
      // Detailed logging is disabled, so no detailed log file is available
    } else {
      logFile = logFiles.getLogFile();
    }
    if (logFile == null) {
      Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      String authority = ReceiverUtils.fullReceiverAction(context, "plot.debuglogprovider");
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      if (detailed) {
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DetailedLog.log.gz");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the detailed log from your " +
            "Android device.");
      } else {
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DebugLog.log.gz");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the debug log from your " +
            "Android device.\n\nKind Regards,\nPlot Projects");
      }
      sendIntent.putExtra(Intent.EXTRA_STREAM,
          Uri.parse("content://" + authority + "/gzip/" + logFile.getName()));
      // Android requires NEW_TASK when startActivity is called from a Context that is not an
      // Activity.
      sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      sendIntent.setType("application/x-gzip");
      context.startActivity(sendIntent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "Found no application to send file with.", Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  public void handleIntent(Intent intent, CompletionHandler completion) {
    if ("com.calravik.settings".equals(intent.getAction())) {
      // If the intent has no "keys" bundle, the first call on keys throws a NullPointerException,
      // which the catch below absorbs. In that case no setting is applied and
      // sessionRefresher.refresh is skipped.
      Bundle keys = intent.getBundleExtra("keys");
      try {
        // changed decides at the end whether onFinish runs. set_segmentation_properties decides
        // whether the commit and onResume run.
        boolean changed = false;
        boolean set_segmentation_properties = false;
        // Captured before anything is written, so the later checks see the state from before this
        // intent, even after startPlugin stores true.
        Option<Boolean> enabled = preferences.getServiceEnabled();
        // First run means no enabled flag was ever stored and the caller set enable_on_first_run.
        // It starts the plugin immediately and turns off the start_plot and final changed
        // handling.
        boolean firstRun = enabled.isAbsent() && keys.getBoolean("enable_on_first_run", false);
        if (firstRun) {
          startPlugin(completion);
        }

        // Each key is applied only when present, so an intent changes just the settings it
        // carries.
        if (keys.containsKey("small_icon")) {
          int smallIcon = keys.getInt("small_icon", 0);
          preferences.setSmallIcon(smallIcon);
        }

        if (keys.containsKey("accent_color")) {
          int color = keys.getInt("accent_color", 0);
          preferences.setAccentColor(color);
        }

        if (keys.containsKey("max_geofences_monitored")) {
          int maxGeofences = keys.getInt("max_geofences_monitored", this.maxGeofencesMonitored);
          preferences.setMaxGeofencesMonitored(maxGeofences);
        }

        // Three token cases. With no stored token, "x" sets changed, which leads to onFinish at
        // the end if the plugin was enabled. With "a" stored, "b" calls onPause before storing and
        // resets changed to false. An equal token does nothing. A null string always counts as
        // different and is stored.
        if (keys.containsKey("public_token")) {
          Option<String> currentToken = preferences.getPublicToken();
          String token = keys.getString("public_token");
          if (currentToken.isAbsent() || !currentToken.get().equals(token)) {
            changed = true;
            if (!currentToken.isAbsent()) {
              // Token changed
              pluginService.onPause(completion);
              changed = false;
            }

            preferences.setPublicToken(token);
          }
        }

        if (keys.containsKey("notification_channel_name")) {
          String channelName = keys.getString("notification_channel_name");
          if ("*NULL*".equals(channelName)) {
            // "*NULL*" clears the channel name
            channelName = null;
          }

          preferences.setNotificationChannelName(channelName);
        }

        // The advertiser id and opt-out are written only when none is stored or the new value
        // differs.
        if (keys.containsKey("advertiser_id")) {
          Option<String> oldAdvertiserId = preferences.getAdvertiserId();
          String advertiserId = keys.getString("advertiser_id");
          if (oldAdvertiserId.isAbsent() || !oldAdvertiserId.get()
              .equals(advertiserId)) {
            preferences.setAdvertiserId(advertiserId);
          }
        }

        if (keys.containsKey("advertiser_opt_out")) {
          Option<Boolean> oldAdvertiserOptOut = preferences.getAdvertiserOptOut();
          Boolean advertiserOptOut = keys.getBoolean("advertiser_opt_out", false);
          if (oldAdvertiserOptOut.isAbsent() || !oldAdvertiserOptOut.get()
              .equals(advertiserOptOut)) {
            preferences.setAdvertiserOptOut(advertiserOptOut);
          }
        }

        // property must be a string array holding a name and then a value. A missing or shorter
        // array throws, and the remaining keys are skipped. For example, ["segment","gold"] is
        // stored only if segment is unset or not "gold".
        if (keys.containsKey("property")) {
          Map<String, String> segmentationProperties = preferences.getSegmentationProperties();
          String[] property = keys.getStringArray("property");
          String name = property[0];
          String value = property[1];
          Logger.logDebug(context, "SettingsService", "Setting segmentation property: %s:%s", name, value);
          if (!segmentationProperties.containsKey(name) || !value.equals(segmentationProperties.get(name))) {
            changed = true;
            preferences.setSegmentationProperty(name, value);
            set_segmentation_properties = true;
          }
        }

        // Runs only when a property actually changed. It commits, then calls onResume, then marks
        // an update as required.
        if (set_segmentation_properties) {
          preferences.commitSegmentationProperties();
          pluginService.onResume(completion);
          preferences.setUpdateRequired(true);
        }

        // True sets changed. False leaves any earlier change in place because of the OR.
        if (keys.containsKey("force_update")) {
          boolean update = keys.getBoolean("force_update");
          changed |= update;
        }

        if (keys.containsKey("plot.debugEnabled")) {
          boolean debugEnabled = keys.getBoolean("plot.debugEnabled");
          preferences.setDebugMode(debugEnabled);
          // A refresh happens only when debug is switched on and the debug value is stored.
          if (debugEnabled && !preferences.getDebugMode().isAbsent()) {
            geofenceMonitor.refresh();
          }
        }

        if (keys.containsKey("plot.enableBackgroundLocation")) {
          boolean enableBackgroundLocation = keys.getBoolean("plot.enableBackgroundLocation");
          preferences.setBackgroundLocationEnabled(enableBackgroundLocation);
        }

        if (keys.containsKey("plot.emulatorTesting")) {
          boolean emulatorTesting = keys.getBoolean("plot.emulatorTesting");
          preferences.setEmulatorTesting(emulatorTesting);
          // The refresh needs emulator testing turned on in the intent and the stored value
          // reading back as true.
          if (preferences.getEmulatorTesting().orElse(false) && emulatorTesting) {
            emulatorController.refresh();
          }
        }

        if (keys.containsKey("start_plot")) {
          // Ignored on first run, because startPlugin already ran. Otherwise onStart runs only if
          // enabled was stored before this intent and start_plot is true.
          if (!firstRun) {
            boolean startPlot = keys.getBoolean("start_plot");
            if (!enabled.isAbsent() && startPlot) {
              pluginService.onStart(completion);
            }
          }
        }

        if (keys.containsKey("add_main_activity_to_back_stack")) {
          boolean addToBackStack = keys.getBoolean("add_main_activity_to_back_stack");
          preferences.setLaunchWithBackstack(addToBackStack);
        }

        // onFinish runs here only for a plugin that was already enabled and whose token was new,
        // whose property changed, or that got force_update true. On first run, onFinish already
        // ran inside startPlugin.
        if (!firstRun && changed) {
          if (enabled.orElse(false)) {
            pluginService.onFinish(completion);
          }
        }
        // Reached by every settings intent that finishes without an exception, whether or not
        // anything changed.
        sessionRefresher.refresh();
      } catch (Exception e) {
        // Errors while applying settings are swallowed
      }
    } else if ("com.calravik.internal.start_service".equals(intent.getAction())) {
      try {
        startPlugin(completion);
      } catch (Exception e) {
        // Errors while starting are swallowed
      }
    } else if ("com.calravik.internal.stop_service".equals(intent.getAction())) {
      // "disable_service" is logged only when the plugin was enabled. The flag is stored before
      // onStop is called.
      if (this.preferences.getServiceEnabled().orElse(false)) {
        Date now = clock.now();
        eventLogger.logEvent("disable_service", now);
      }
      Logger.logDebug(context, "SettingsService", "Disabling Plot plugin.");
      this.preferences.setServiceEnabled(false);
      // Unlike start_service, this path has no try block, so an exception from onStop reaches the
      // caller.
      pluginService.onStop(completion);
    } else if ("com.calravik.sendlog".equals(intent.getAction())) {
      sendLog(false);
    } else if ("com.calravik.sendlog_detailed".equals(intent.getAction())) {
      sendLog(true);
    } else if ("com.calravik.test_location".equals(intent.getAction())) {
      // The "location" extra is required. Without it testLocation is null and the dereference below throws.
      Location testLocation = intent.getParcelableExtra("location");
      // Only latitude, longitude and accuracy are copied from the Location into the GeoLocation.
      GeoLocation location = new GeoLocation(testLocation.getLatitude(), testLocation.getLongitude(), testLocation.getAccuracy());
      // %.2f rounds each coordinate to two decimals in the log; for example, 52.3731 logs as
      // 52.37.
      Logger.logDebug(context, "SettingsService", "Registering fake location: %.2f,%.2f", testLocation.getLatitude(), testLocation.getLongitude());
      // The test location is stored every time. The geofence refresh and onFinish follow only when
      // emulator testing is on.
      preferences.setTestLocation(location);
      if (preferences.getEmulatorTesting().orElse(false)) {
        geofenceMonitor.refresh();
        pluginService.onFinish(completion);
      }
    }
  }
}
