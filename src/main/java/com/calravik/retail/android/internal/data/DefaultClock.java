/*
 * Implements Clock with the system time, building a fresh object on each call.
 */
package com.calravik.retail.android.internal.data;

import java.util.Calendar;
import java.util.Date;

/** The device's wall clock. */
public final class DefaultClock implements Clock {
    @Override
    public Date now() {
        return new Date();
    }

    @Override
    public Calendar currentCalendar() {
        // Uses the device's default time zone and locale.
        return Calendar.getInstance();
    }
}
