/*
 * Implements Settings on three preferences files. plot_settings holds configuration and state,
 * plot_segmentation holds committed segmentation properties, and the service file wrapped by
 * ServicePrefs holds the PrefsStore flags. Every plain value goes through the generic get and put
 * pair: put writes with the matching typed method, and get reads from the getAll map. So each
 * setter's argument type decides the stored type that its getter casts back to. State keys carry a
 * group prefix and the clear methods remove keys by prefix. Locations are stored as comma-joined
 * text and parsed on read, and segmentation properties are buffered in memory until committed.
 */
package com.calravik.retail.android.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.dao.ServicePrefs;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.services.PrefsStore;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;
import com.calravik.retail.android.internal.util.Present;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Settings kept in SharedPreferences: one key per value, state keys prefixed by their group so a
 * group is cleared at once. The service flags are kept by ServicePrefs.
 */
public final class SharedPreferencesSettings implements Settings {
    /**
     * clear matches keys against these prefixes with startsWith, so any key given one joins that
     * group. For example, beacon.uuids is wiped by clearBeaconState, while unprefixed keys such as
     * paused survive every clear. A new prefix must not begin with an existing one, or clearing
     * the shorter group would also clear the longer.
     */
    private static final String SLC = "slc.", GEOFENCE = "geofence.", BEACON = "beacon.",
            LOCATION = "location.", NOTIFICATION = "notification.", PHONE = "phone.";

    private final SharedPreferences prefs;
    /**
     * A separate file, so getSegmentationProperties can return getAll whole without filtering out
     * other keys.
     */
    private final SharedPreferences segments;
    private final PrefsStore servicePrefs;
    /** Segmentation properties set but not yet committed. */
    private final Map<String, String> pendingSegments = new HashMap<>();

    public SharedPreferencesSettings(Context context) {
        this.prefs = context.getSharedPreferences("plot_settings", Context.MODE_PRIVATE);
        this.segments = context.getSharedPreferences("plot_segmentation", Context.MODE_PRIVATE);
        this.servicePrefs = new ServicePrefs(context, "plot_service");
    }

    /**
     * Reading through getAll avoids a typed getter and default per key; a missing key gives a null
     * map value. The cast is unchecked, so a value stored under a different type than the caller
     * expects only fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T> Option<T> get(String key) {
        return Options.of((T) prefs.getAll().get(key));
    }

    /**
     * A null value removes the key, which is how the nullable setters clear a setting. Other
     * values must be Boolean, Integer, Long or String; anything else reaches the String cast and
     * throws ClassCastException.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) editor.remove(key);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put sees the new value.
        editor.apply();
    }

    private void clear(String... groups) {
        SharedPreferences.Editor editor = prefs.edit();
        // Keys come from a getAll snapshot and are removed through one editor, so all matching
        // keys go in a single apply. For example, clear(SLC) removes slc.last_location and
        // slc.last_location_update but keeps geofence.retry_count.
        for (String key : prefs.getAll().keySet()) {
            for (String group : groups) if (key.startsWith(group)) editor.remove(key);
        }
        editor.apply();
    }

    /** A location is stored as "latitude,longitude[,accuracy]"; null when unset. */
    private String[] location(String key) {
        Option<String> value = get(key);
        // Splits on commas: "52.1,4.3,10.0" gives three parts and "52.1,4.3" gives two.
        return value.isAbsent() ? null : value.get().split(",");
    }

    private Option<Coordinate> coordinate(String key) {
        String[] parts = location(key);
        // Uses only the first two parts, so a value stored with an accuracy also reads as a
        // coordinate; a malformed part makes parseDouble throw NumberFormatException.
        return parts == null ? NoneOption.<Coordinate>getInstance()
                : new Present<>(new Coordinate(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
    }

    /**
     * The service flags live in their own file behind ServicePrefs, so the clear methods here
     * never touch them.
     */
    @Override public Option<Boolean> getServiceEnabled() { return servicePrefs.getServiceEnabled(); }
    @Override public void setServiceEnabled(boolean isEnabled) { servicePrefs.setServiceEnabled(isEnabled); }
    @Override public Option<Long> getLocationServicesRequestDate() { return servicePrefs.getLocationServicesRequestDate(); }
    @Override public void setLocationServicesRequestDate(long date) { servicePrefs.setLocationServicesRequestDate(date); }

    @Override public Option<String> getPublicToken() { return get("public_token"); }
    @Override public void setPublicToken(String token) { put("public_token", token); }
    @Override public Option<Boolean> getDebugMode() { return get("debug"); }
    @Override public void setDebugMode(boolean debug) { put("debug", debug); }
    @Override public Option<Boolean> getEmulatorTesting() { return get("emulator_testing"); }
    @Override public void setEmulatorTesting(boolean emulatorTesting) { put("emulator_testing", emulatorTesting); }

    @Override
    public Option<GeoLocation> testLocation() {
        String[] parts = location("test_location");
        // Needs all three parts, and setTestLocation always writes latitude, longitude and
        // accuracy in that order.
        return parts == null ? NoneOption.<GeoLocation>getInstance() : new Present<>(
                new GeoLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Float.parseFloat(parts[2])));
    }

    @Override
    public void setTestLocation(GeoLocation location) {
        // location must not be null; the double and float string forms are what parseDouble and
        // parseFloat read back.
        put("test_location", location.getLatitude() + "," + location.getLongitude() + "," + location.accuracy);
    }

    @Override public Option<Boolean> isBackgroundLocationEnabled() { return get("background_location"); }
    /**
     * A null enabled removes the key, so the getter reads none again.
     */
    @Override public void setBackgroundLocationEnabled(Boolean enabled) { put("background_location", enabled); }
    @Override public Option<Integer> getSmallIcon() { return get("small_icon"); }
    @Override public void setSmallIcon(int icon) { put("small_icon", icon); }
    @Override public Option<Integer> getAccentColor() { return get("accent_color"); }
    @Override public void setAccentColor(int color) { put("accent_color", color); }
    @Override public Option<Boolean> getLaunchWithBackstack() { return get("add_main_activity_to_back_stack"); }
    @Override public void setLaunchWithBackstack(boolean addMainActivity) { put("add_main_activity_to_back_stack", addMainActivity); }
    @Override public Option<Integer> getMaxGeofences() { return get("max_geofences_monitored"); }
    @Override public void setMaxGeofencesMonitored(int maxGeofences) { put("max_geofences_monitored", maxGeofences); }
    @Override public void setNotificationChannelName(String name) { put("notification_channel_name", name); }
    @Override public Option<String> getNotificationChannelName() { return get("notification_channel_name"); }
    @Override public Option<String> getAdvertiserId() { return get("advertiser_id"); }
    @Override public void setAdvertiserId(String advertiserId) { put("advertiser_id", advertiserId); }
    @Override public Option<Boolean> getAdvertiserOptOut() { return get("advertiser_opt_out"); }
    @Override public void setAdvertiserOptOut(Boolean optOut) { put("advertiser_opt_out", optOut); }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getSegmentationProperties() {
        // Returns only committed properties. The unchecked cast holds because this class writes
        // that file only in commitSegmentationProperties, which stores strings.
        return (Map<String, String>) segments.getAll();
    }

    /**
     * Synchronized with the commit, so a property set while a commit runs waits and lands in the
     * next batch instead of being cleared unsent. Setting a name twice before a commit keeps the
     * last value.
     */
    @Override
    public synchronized void setSegmentationProperty(String name, String value) {
        pendingSegments.put(name, value);
    }

    @Override
    public synchronized void commitSegmentationProperties() {
        SharedPreferences.Editor editor = segments.edit();
        // A null value passed to putString removes that property, as the SharedPreferences editor
        // defines.
        for (Map.Entry<String, String> e : pendingSegments.entrySet()) editor.putString(e.getKey(), e.getValue());
        editor.apply();
        // Emptied only after the batch has been handed to the editor; committed values remain in
        // the segments file.
        pendingSegments.clear();
    }

    @Override public void setUpdateRequired(boolean updateRequired) { put("update_required", updateRequired); }
    @Override public Option<Boolean> getUpdateRequired() { return get("update_required"); }
    @Override public Option<String> getBaseUrl() { return get("base_url"); }
    @Override public void setBaseUrl(String url) { put("base_url", url); }
    @Override public Option<Boolean> getFastMatch() { return get("fast_match"); }
    @Override public Option<Integer> getSlcDelay() { return get("slc_delay"); }
    @Override public Option<Boolean> highAccuracyEnabled() { return get("high_accuracy"); }
    @Override public Option<Boolean> getLocationUpdatesEnabled() { return get("location_updates"); }
    @Override public Option<String> getLaunchActivity() { return get("launch_activity"); }
    @Override public Option<String> getPushToken() { return get("push_token"); }
    @Override public void setPushToken(String token) { put("push_token", token); }

    @Override
    public Set<String> beaconUuids() {
        // The UUIDs sit in the beacon group, so clearBeaconState and clearPreferences erase them;
        // an unset value reads as an empty set. SharedPreferences requires callers not to modify
        // the returned set.
        return prefs.getStringSet(BEACON + "uuids", Collections.<String>emptySet());
    }

    @Override
    public void setBeaconUuids(Set<String> uuids) {
        prefs.edit().putStringSet(BEACON + "uuids", uuids).apply();
    }

    @Override public Option<Coordinate> getLastLocation() { return coordinate(SLC + "last_location"); }

    @Override public void setLastLocationUpdate(long time) { put(SLC + "last_location_update", time); }
    @Override public Option<Long> getLastMatchTime() { return get(GEOFENCE + "last_match_time"); }
    @Override public void setLastMatchTime(long time) { put(GEOFENCE + "last_match_time", time); }
    @Override public void setLoadedAreaRadius(int radius) { put(GEOFENCE + "loaded_area_radius", radius); }
    @Override public Option<Integer> getLoadedAreaRadius() { return get(GEOFENCE + "loaded_area_radius"); }

    @Override public Option<Coordinate> getDataUpdateLocation() { return coordinate(GEOFENCE + "data_update_location"); }

    @Override
    public void setDataUpdateLocation(Coordinate location) {
        // Stored without accuracy as "latitude,longitude", and coordinate reads it back; location
        // must not be null.
        put(GEOFENCE + "data_update_location", location.getLatitude() + "," + location.getLongitude());
    }

    @Override public Option<Boolean> getQuickSync() { return get(GEOFENCE + "quick_sync"); }
    @Override public void setQuickSync(boolean quickSync) { put(GEOFENCE + "quick_sync", quickSync); }
    @Override public Option<Integer> getRetryCount() { return get(GEOFENCE + "retry_count"); }
    @Override public void setRetryCount(int count) { put(GEOFENCE + "retry_count", count); }
    @Override public Option<Boolean> getLocationPermissionDenied() { return get(LOCATION + "permission_denied"); }
    @Override public void setLocationPermissionDenied(boolean denied) { put(LOCATION + "permission_denied", denied); }
    @Override public Option<Boolean> getLocationUnknown() { return get(LOCATION + "unknown"); }
    @Override public void setLocationUnknown(boolean unknown) { put(LOCATION + "unknown", unknown); }
    @Override public void setLastNotificationTime(long time) { put(NOTIFICATION + "last_notification_time", time); }

    @Override
    public Option<Date> getLastHeartbeat() {
        // Stored as epoch milliseconds, since preferences have no date type, and wrapped in a Date
        // on read.
        Option<Long> time = get(NOTIFICATION + "last_heartbeat");
        return time.isAbsent() ? NoneOption.<Date>getInstance() : new Present<>(new Date(time.get()));
    }

    @Override public void setLastHeartbeat(Date time) { put(NOTIFICATION + "last_heartbeat", time.getTime()); }
    /**
     * paused and pause_count carry no group prefix, so no clear method removes them.
     */
    @Override public void setPaused(boolean paused) { put("paused", paused); }
    @Override public void setPauseCount(int count) { put("pause_count", count); }
    @Override public void clearSlcState() { clear(SLC); }
    @Override public void clearGeofenceState() { clear(GEOFENCE); }
    @Override public void clearBeaconState() { clear(BEACON); }
    @Override public void clearLocationState() { clear(LOCATION); }
    @Override public void clearNotificationState() { clear(NOTIFICATION); }
    /**
     * Clears all five state groups in one editor. The phone group, configuration keys, paused,
     * pause_count, segmentation properties and service flags stay.
     */
    @Override public void clearPreferences() { clear(SLC, GEOFENCE, BEACON, LOCATION, NOTIFICATION); }

    @Override public Option<String> getAppName() { return get(PHONE + "app_name"); }
    @Override public void setAppName(String value) { put(PHONE + "app_name", value); }
    @Override public Option<String> getAppVersion() { return get(PHONE + "app_version"); }
    @Override public void setAppVersion(String value) { put(PHONE + "app_version", value); }
    @Override public Option<String> getPlatform() { return get(PHONE + "platform"); }
    @Override public void setPlatform(String value) { put(PHONE + "platform", value); }
    @Override public Option<String> getPlatformVersion() { return get(PHONE + "platform_version"); }
    @Override public void setPlatformVersion(String value) { put(PHONE + "platform_version", value); }
    @Override public Option<String> getFramework() { return get(PHONE + "framework"); }
    @Override public void setFramework(String value) { put(PHONE + "framework", value); }
    @Override public Option<String> getFrameworkVersion() { return get(PHONE + "framework_version"); }
    @Override public void setFrameworkVersion(String value) { put(PHONE + "framework_version", value); }
    @Override public Option<String> getHardwareManufacturer() { return get(PHONE + "hardware_manufacturer"); }
    @Override public void setHardwareManufacturer(String value) { put(PHONE + "hardware_manufacturer", value); }
    @Override public Option<String> getHardwareModel() { return get(PHONE + "hardware_model"); }
    @Override public void setHardwareModel(String value) { put(PHONE + "hardware_model", value); }
    @Override public Option<String> getPlotVersion() { return get(PHONE + "plot_version"); }
    @Override public void setPlotVersion(String value) { put(PHONE + "plot_version", value); }
    @Override public Option<Boolean> getHasNotificationFilter() { return get(PHONE + "has_notification_filter"); }
    @Override public void setHasNotificationFilter(boolean value) { put(PHONE + "has_notification_filter", value); }
    @Override public Option<Boolean> getHasCustomNotificationHandler() { return get(PHONE + "has_custom_notification_handler"); }
    @Override public void setHasCustomNotificationHandler(boolean value) { put(PHONE + "has_custom_notification_handler", value); }
    @Override public Option<Boolean> getHasCustomGeotriggerHandler() { return get(PHONE + "has_custom_geotrigger_handler"); }
    @Override public void setHasCustomGeotriggerHandler(boolean value) { put(PHONE + "has_custom_geotrigger_handler", value); }
    @Override public Option<Integer> getGooglePlayServicesVersion() { return get(PHONE + "google_play_services_version"); }
    /**
     * An absent version becomes null, which put turns into removing the key.
     */
    @Override public void setGooglePlayServicesVersion(Option<Integer> version) { put(PHONE + "google_play_services_version", version.orElse(null)); }
    @Override public Option<Boolean> getLocationServicesEnabled() { return get(PHONE + "location_services_enabled"); }
    @Override public void setLocationServicesEnabled(boolean enabled) { put(PHONE + "location_services_enabled", enabled); }
}
