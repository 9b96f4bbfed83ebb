/*
 * A Serializable holder of app settings with getters and setters. The nullable wrapper types
 * Boolean and Integer mark values the app may leave unset, and Plot.loadConfiguration then leaves
 * those out of its settings bundle. debug and emulatorTesting are primitives that default to false
 * and are always sent. Only the public token is asked for at construction, and it may itself be
 * null.
 */
package com.calravik.retail.android;

import java.io.Serializable;

/**
 * What an app configures: Plot.loadConfiguration hands it to the SDK, and it travels in the config
 * hook's intent. Values left null keep what the SDK has stored.
 */
public final class PlotConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String publicToken;
    /** The SDK server's base URL, without a trailing slash. */
    private String baseUrl;
    /**
     * Always sent, so leaving it false turns debug logging off on each load.
     */
    private boolean debug = false;
    private boolean emulatorTesting = false;
    /**
     * When null, the key is not sent and the stored choice stays.
     */
    private Boolean enableBackgroundLocation;
    /**
     * Sent under "small_icon" only when set. accentColor, maxGeofencesMonitored,
     * notificationChannelName and addMainActivityToBackStack follow the same rule under their own
     * keys.
     */
    private Integer smallIcon;
    private Integer accentColor;
    private Integer maxGeofencesMonitored;
    private String notificationChannelName;
    private Boolean addMainActivityToBackStack;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() { return publicToken; }
    public void setPublicToken(String publicToken) { this.publicToken = publicToken; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public boolean isEmulatorTesting() { return emulatorTesting; }
    public void setEmulatorTesting(boolean emulatorTesting) { this.emulatorTesting = emulatorTesting; }
    public Boolean getEnableBackgroundLocation() { return enableBackgroundLocation; }
    public void setEnableBackgroundLocation(Boolean enable) { this.enableBackgroundLocation = enable; }
    public Integer getSmallIcon() { return smallIcon; }
    public void setSmallIcon(Integer smallIcon) { this.smallIcon = smallIcon; }
    public Integer getAccentColor() { return accentColor; }
    public void setAccentColor(Integer accentColor) { this.accentColor = accentColor; }
    public Integer getMaxGeofencesMonitored() { return maxGeofencesMonitored; }
    public void setMaxGeofencesMonitored(Integer max) { this.maxGeofencesMonitored = max; }
    public String getNotificationChannelName() { return notificationChannelName; }
    public void setNotificationChannelName(String name) { this.notificationChannelName = name; }
    public Boolean getAddMainActivityToBackStack() { return addMainActivityToBackStack; }
    public void setAddMainActivityToBackStack(Boolean add) { this.addMainActivityToBackStack = add; }
}
