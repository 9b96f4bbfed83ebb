/*
 * Contract for building a FilterableNotification from a geofence, capture text, small-icon
 * resource and accent color. It also tests whether a notification is filtered and produces the
 * filtered version.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Geofence;

public interface NotificationFilter {
    public FilterableNotification createNotification(Geofence geofence, String capture, int smallIcon, int accentColor);
    public boolean isFiltered(FilterableNotification notification);
    public FilterableNotification filter(FilterableNotification notification);
}
