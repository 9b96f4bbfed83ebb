/*
 * Declares read-only details about the running app and device as strings and flags, plus a lookup
 * of the app's receiver class for an SDK action suffix.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.util.Option;

/** App, OS, device and framework details, and the app's receivers for the SDK's actions. */
public interface AppDetails {
    String getAppName();

    String getAppVersion();

    String getOsVersion();

    String getFramework();

    String getFrameworkVersion();

    String getManufacturer();

    String getModel();

    boolean isFilterNotificationsEnabled();

    /** Whether the app has a receiver that opens notifications itself. */
    boolean hasCustomNotificationHandler();

    boolean isGeotriggersEnabled();

    /** The app's one receiver class for the action with this suffix, if there is exactly one. */
    Option<Class<?>> getReceiverClass(String suffix);

    String getPlatform();
}
