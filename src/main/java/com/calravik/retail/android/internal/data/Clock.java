/*
 * Declares the source of the current time, both as a Date and as a Calendar.
 */
package com.calravik.retail.android.internal.data;

import java.util.Calendar;
import java.util.Date;

/** The current time, replaceable in tests. */
public interface Clock {
    Date now();

    Calendar currentCalendar();
}
