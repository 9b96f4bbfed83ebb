/*
 * Declares the debug notifications: the fake-location one is shown directly, while the emulator
 * one is returned as a Notification object.
 */
package com.calravik.retail.android.internal.dao;

import android.app.Notification;

/** The ongoing notifications shown while fake-location or emulator testing is on. */
public interface DebugNotificationSource {
    void showFakeLocationNotification();

    Notification createEmulatorNotification();
}
