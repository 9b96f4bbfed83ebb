/*
 * Logs a "phone_state" event when any stored app, platform, hardware, framework, SDK version,
 * public token, handler flag or Play services value is missing or differs from the current one. It
 * then writes the current values back to Settings, so a later call logs again only after another
 * change. Current values come from AppDetails and the constructor's plotVersion and
 * playServicesVersion. It separately logs "location_services_state" when the location-enabled
 * state from LocationPermissions differs from the stored one, and then stores it. Both events are
 * stamped with the Clock.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.data.AppDetails;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.EventLogger;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.location.LocationPermissions;
import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;
import java.util.Map;

public final class PhoneStateReporter implements StateReporter {
    private final EventLogger eventLogger;
    private final LocationPermissions locationServices;
    private final AppDetails appInfo;
    private final Settings stateStore;
    private final Clock clock;
    private final String plotVersion;
    /**
     * Fixed at construction, compared with the stored version on each call, and written to
     * Settings after a phone_state log.
     */
    private Option<Integer> playServicesVersion;

    /**
     * Null until the first reportState, which loads it from Settings. It is then compared with the
     * stored token on each call and replaced whenever phone_state is logged.
     */
    private Option<String> lastPublicToken;


    public PhoneStateReporter(
            EventLogger eventLogger,
            LocationPermissions locationServices,
            AppDetails appInfo,
            Settings stateStore,
            Clock clock,
            String plotVersion,
            Option<Integer> playServicesVersion) {
        this.eventLogger = eventLogger;
        this.locationServices = locationServices;
        this.appInfo = appInfo;
        this.stateStore = stateStore;
        this.clock = clock;
        this.plotVersion = plotVersion;
        this.playServicesVersion = playServicesVersion;
    }

    /**
     * Turns the boolean handler flags into the "yes"/"no" strings used in the event data.
     */
    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    @Override
    public void reportState() {
        Option<String> knownAppName = stateStore.getAppName();
        Option<String> knownAppVersion = stateStore.getAppVersion();
        Option<String> knownPlatform = stateStore.getPlatform();
        Option<String> knownPlatformVersion = stateStore.getPlatformVersion();
        Option<String> knownFramework = stateStore.getFramework();
        Option<String> knownFrameworkVersion = stateStore.getFrameworkVersion();
        Option<String> knownHardwareName = stateStore.getHardwareManufacturer();
        Option<String> knownHardware = stateStore.getHardwareModel();
        Option<String> knownPlotVersion = stateStore.getPlotVersion();
        Option<String> knownPublicToken = stateStore.getPublicToken();
        Option<Boolean> knownNotificationFilterState = stateStore.getHasNotificationFilter();
        Option<Boolean> knownNotificationHandlerState = stateStore.getHasCustomNotificationHandler();
        Option<Boolean> knownGeotriggerHandlerState = stateStore.getHasCustomGeotriggerHandler();
        Option<Integer> knownGooglePlayServicesVersion = stateStore.getGooglePlayServicesVersion();

        // On the first call this reads the same getter as knownPublicToken, so the token
        // comparison below only fires once the stored token differs from the one last seen.
        if(lastPublicToken == null) {
            lastPublicToken = stateStore.getPublicToken();
        }

        String currentAppName = appInfo.getAppName();
        String currentAppVersion = appInfo.getAppVersion();
        String currentPlatform = appInfo.getPlatform();
        String currentPlatformVersion = appInfo.getOsVersion();
        String currentFramework = appInfo.getFramework();
        String currentFrameworkVersion = appInfo.getFrameworkVersion();
        String currentHardwareName = appInfo.getManufacturer();
        String currentHardware = appInfo.getModel();
        boolean currentNotificationFilterState = appInfo.isFilterNotificationsEnabled();
        boolean currentNotificationHandlerState = appInfo.hasCustomNotificationHandler();
        boolean currentGeotriggerHandlerState = appInfo.isGeotriggersEnabled();


        // The || chain short-circuits. Every isAbsent test comes before the matching get(), so
        // get() is reached only for present values. Example: stored app version "1.0" and current
        // "1.1" make the condition true, the event is logged, and "1.1" is stored.
        if(knownAppName.isAbsent()
                || knownAppVersion.isAbsent()
                || knownPlatform.isAbsent()
                || knownPlatformVersion.isAbsent()
                || knownHardwareName.isAbsent()
                || knownHardware.isAbsent()
                || knownFramework.isAbsent()
                || knownFrameworkVersion.isAbsent()
                || !(knownAppName.get().equals(currentAppName))
                ||!(knownAppVersion.get().equals(currentAppVersion))
                || !(knownPlatform.get().equals(currentPlatform))
                || !(knownPlatformVersion.get().equals(currentPlatformVersion))
                || !(knownHardwareName.get().equals(currentHardwareName))
                || !(knownHardware.get().equals(currentHardware))
                || knownPlotVersion.isAbsent()
                || !(knownPlotVersion.get().equals(plotVersion))
                || !(lastPublicToken.equals(knownPublicToken))
                || !(knownFramework.get().equals(currentFramework))
                || !(knownFrameworkVersion.get().equals(currentFrameworkVersion))

                || !knownGooglePlayServicesVersion.equals(playServicesVersion)

                || knownNotificationFilterState.isAbsent()
                || knownNotificationFilterState.get() != currentNotificationFilterState

                || knownNotificationHandlerState.isAbsent()
                || knownNotificationHandlerState.get() != currentNotificationHandlerState

                || knownGeotriggerHandlerState.isAbsent()
                || knownGeotriggerHandlerState.get() != currentGeotriggerHandlerState
           ) {
            // Keeps the in-memory token in step with Settings. The token itself is not written
            // back by this class.
            lastPublicToken = knownPublicToken;
            Map<String, String> data = new HashMap<String, String>(14);

            data.put("app_name", currentAppName);
            data.put("app_version", currentAppVersion);
            data.put("platform", currentPlatform);
            data.put("platform_version", currentPlatformVersion);
            data.put("framework", currentFramework);
            data.put("framework_version", currentFrameworkVersion);
            data.put("plot_version", plotVersion);
            data.put("hardware_manufacturer", currentHardwareName);
            data.put("hardware_model", currentHardware);
            data.put(
                    "has_notification_filter",
                    yesNo(currentNotificationFilterState));
            data.put(
                    "has_custom_notification_handler",
                    yesNo(currentNotificationHandlerState));
            data.put(
                    "has_custom_geotrigger_handler",
                    yesNo(currentGeotriggerHandlerState));

            // An absent version is logged as the literal "()". A present one is logged as its
            // decimal string, so 21 becomes "21".
            data.put("google_play_services_version",
                    playServicesVersion.isAbsent() ? "()" : "" + playServicesVersion.get());

            eventLogger.log("phone_state", clock.now(), data);

            // Stores every compared value except the public token, so the next call compares
            // against what was just logged.
            stateStore.setAppName(currentAppName);
            stateStore.setAppVersion(currentAppVersion);
            stateStore.setPlatform(currentPlatform);
            stateStore.setPlatformVersion(currentPlatformVersion);
            stateStore.setFramework(currentFramework);
            stateStore.setFrameworkVersion(currentFrameworkVersion);
            stateStore.setHardwareManufacturer(currentHardwareName);
            stateStore.setHardwareModel(currentHardware);
            stateStore.setPlotVersion(plotVersion);
            stateStore.setHasNotificationFilter(currentNotificationFilterState);
            stateStore.setHasCustomNotificationHandler(currentNotificationHandlerState);
            stateStore.setHasCustomGeotriggerHandler(currentGeotriggerHandlerState);
            stateStore.setGooglePlayServicesVersion(playServicesVersion);
        }

        // Runs on every call, whether or not phone_state was logged.
        Option<Boolean> previousPermissionState = stateStore.getLocationServicesEnabled();
        boolean currentPermissionState = locationServices.isLocationEnabled();

        // With no stored state, as on the first run, this always logs, and "previous" is reported
        // as "unknown".
        if(previousPermissionState.isAbsent()
              || previousPermissionState.get() != currentPermissionState) {
            Map<String, String> permissionData = new HashMap<>(2);

            permissionData.put("current", currentPermissionState?"enabled":"disabled");

            String permissionValue;
            if(previousPermissionState.isAbsent()) {
                permissionValue = "unknown";
            } else if(previousPermissionState.get()) {
                permissionValue = "enabled";
            } else {
                permissionValue = "disabled";
            }

            permissionData.put("previous", permissionValue);
            eventLogger.log("location_services_state", clock.now(), permissionData);
            // Storing the current state means the same state will not be logged again.
            stateStore.setLocationServicesEnabled(currentPermissionState);
        }
    }
}
