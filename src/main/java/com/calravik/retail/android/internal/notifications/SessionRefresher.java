/*
 * One-method hook; StateReporter supplies refresh by forwarding it to reportState.
 */
package com.calravik.retail.android.internal.notifications;

/** Brings the reported state up to date after a settings change; StateReporter does it. */
public interface SessionRefresher {
    void refresh();
}
