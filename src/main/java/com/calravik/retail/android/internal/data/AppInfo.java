/*
 * Declares the single app id that identifies the app.
 */
package com.calravik.retail.android.internal.data;

/** Identifies the app to the SDK's server. */
public interface AppInfo {
    String getAppId();
}
