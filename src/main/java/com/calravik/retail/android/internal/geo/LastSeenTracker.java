/*
 * Stores one time against every tag in the given list.
 */
package com.calravik.retail.android.internal.geo;

/** When each tag was last seen on a triggered region. */
public interface LastSeenTracker {
    void record(java.util.List<String> tags, long time);
}
