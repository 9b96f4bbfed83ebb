/*
 * Declares session view tracking: markViewed stamps a notification id with a time, and
 * isRecentlyViewed compares now against it.
 */
package com.calravik.retail.android.internal.data;

import java.util.Date;

/** The notifications viewed in the current session. */
public interface SessionStore {
    boolean isRecentlyViewed(String notificationId, Date now);

    void markViewed(String notificationId, Date now);

    void clear();
}
