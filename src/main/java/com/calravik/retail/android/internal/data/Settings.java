/*
 * Declares every persisted SDK value as a getter and setter pair, where each getter returns an
 * Option that is absent for a value never set. The values fall into three groups: configuration,
 * runtime state split into groups that each have their own clear method, and the last reported
 * phone state. PrefsStore, which this extends, adds the service enabled flag and the location
 * services request date.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.services.PrefsStore;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's persisted settings and state. Unset values read as none. The enabled flag is the
 * PrefsStore service flag.
 */
public interface Settings extends PrefsStore {
    // Configuration, mostly set through SettingsService.
    Option<String> getPublicToken();
    void setPublicToken(String token);
    Option<Boolean> getDebugMode();
    void setDebugMode(boolean debug);
    Option<Boolean> getEmulatorTesting();
    void setEmulatorTesting(boolean emulatorTesting);
    /**
     * Holds latitude, longitude and accuracy together, and is absent until setTestLocation is
     * called.
     */
    Option<GeoLocation> testLocation();
    void setTestLocation(GeoLocation location);
    Option<Boolean> isBackgroundLocationEnabled();
    /**
     * Takes a boxed Boolean, so null can be passed; SharedPreferencesSettings then removes the
     * value.
     */
    void setBackgroundLocationEnabled(Boolean enabled);
    Option<Integer> getSmallIcon();
    void setSmallIcon(int icon);
    Option<Integer> getAccentColor();
    void setAccentColor(int color);
    Option<Boolean> getLaunchWithBackstack();
    /**
     * The parameter name differs from the getter's, but both address one flag.
     */
    void setLaunchWithBackstack(boolean addMainActivity);
    Option<Integer> getMaxGeofences();
    /**
     * Stores the value that getMaxGeofences returns.
     */
    void setMaxGeofencesMonitored(int maxGeofences);
    /** A null name clears it. */
    void setNotificationChannelName(String name);
    Option<String> getNotificationChannelName();
    Option<String> getAdvertiserId();
    void setAdvertiserId(String advertiserId);
    Option<Boolean> getAdvertiserOptOut();
    /**
     * Boxed like setBackgroundLocationEnabled, so null clears it.
     */
    void setAdvertiserOptOut(Boolean optOut);
    /**
     * Returns only committed properties; values set since the last commitSegmentationProperties
     * are not included.
     */
    Map<String, String> getSegmentationProperties();
    /** Held until commitSegmentationProperties. */
    void setSegmentationProperty(String name, String value);
    /**
     * Writes all held properties at once and empties the held set; committed properties that are
     * not set again keep their values.
     */
    void commitSegmentationProperties();
    void setUpdateRequired(boolean updateRequired);
    Option<Boolean> getUpdateRequired();
    Option<Boolean> getFastMatch();
    Option<Integer> getSlcDelay();
    Option<Boolean> highAccuracyEnabled();
    Option<Boolean> getLocationUpdatesEnabled();
    /** The SDK server's base URL, from the configuration. */
    Option<String> getBaseUrl();
    void setBaseUrl(String url);
    Option<String> getLaunchActivity();
    Option<String> getPushToken();
    void setPushToken(String token);
    /** Empty when none are stored. */
    Set<String> beaconUuids();
    /**
     * In SharedPreferencesSettings the set lives in the beacon group, so clearBeaconState removes
     * it.
     */
    void setBeaconUuids(Set<String> uuids);

    // State, cleared per group.
    Option<Coordinate> getLastLocation();
    /**
     * Takes only a time, which is kept under its own key in the slc group.
     */
    void setLastLocationUpdate(long time);
    Option<Long> getLastMatchTime();
    void setLastMatchTime(long time);
    void setLoadedAreaRadius(int radius);
    Option<Integer> getLoadedAreaRadius();
    /** Where the last data update was loaded. */
    Option<Coordinate> getDataUpdateLocation();
    void setDataUpdateLocation(Coordinate location);
    /** Whether the server answered the last data update with quick sync on. */
    Option<Boolean> getQuickSync();
    /**
     * Kept in the geofence group, so clearGeofenceState resets it together with the data update
     * location.
     */
    void setQuickSync(boolean quickSync);
    Option<Integer> getRetryCount();
    void setRetryCount(int count);
    Option<Boolean> getLocationPermissionDenied();
    void setLocationPermissionDenied(boolean denied);
    Option<Boolean> getLocationUnknown();
    void setLocationUnknown(boolean unknown);
    void setLastNotificationTime(long time);
    Option<Date> getLastHeartbeat();
    void setLastHeartbeat(Date time);
    void setPaused(boolean paused);
    void setPauseCount(int count);
    /**
     * Each clear removes only its own group's state; configuration and phone state stay.
     */
    void clearSlcState();
    void clearGeofenceState();
    void clearBeaconState();
    void clearLocationState();
    void clearNotificationState();
    /** All of the state groups above. */
    void clearPreferences();

    // The phone state last reported.
    Option<String> getAppName();
    /**
     * Phone state sits outside the state groups, so clearPreferences leaves it untouched.
     */
    void setAppName(String value);
    Option<String> getAppVersion();
    void setAppVersion(String value);
    Option<String> getPlatform();
    void setPlatform(String value);
    Option<String> getPlatformVersion();
    void setPlatformVersion(String value);
    Option<String> getFramework();
    void setFramework(String value);
    Option<String> getFrameworkVersion();
    void setFrameworkVersion(String value);
    Option<String> getHardwareManufacturer();
    void setHardwareManufacturer(String value);
    Option<String> getHardwareModel();
    void setHardwareModel(String value);
    Option<String> getPlotVersion();
    void setPlotVersion(String value);
    Option<Boolean> getHasNotificationFilter();
    void setHasNotificationFilter(boolean value);
    Option<Boolean> getHasCustomNotificationHandler();
    void setHasCustomNotificationHandler(boolean value);
    Option<Boolean> getHasCustomGeotriggerHandler();
    void setHasCustomGeotriggerHandler(boolean value);
    Option<Integer> getGooglePlayServicesVersion();
    /**
     * Takes an Option so that an absent version clears the stored one.
     */
    void setGooglePlayServicesVersion(Option<Integer> version);
    Option<Boolean> getLocationServicesEnabled();
    void setLocationServicesEnabled(boolean enabled);
}
