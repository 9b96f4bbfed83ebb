/*
 * Single callback that brings reported region state up to date.
 */
package com.calravik.retail.android.internal.events;

/** Brings the reported state up to date after a geofence match; StateReporter does it. */
public interface RegionSyncer {
    void syncRegions();
}
