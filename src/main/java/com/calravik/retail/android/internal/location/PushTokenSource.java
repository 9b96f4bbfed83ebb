/*
 * Interface only: new tokens come in through refreshToken, and pushes leave through the listener.
 */
package com.calravik.retail.android.internal.location;

/** Keeps the push token and hands incoming pushes to its listener. */
public interface PushTokenSource {
    void refreshToken(String token);

    void setListener(TriggerListener listener);
}
