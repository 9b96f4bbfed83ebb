/*
 * Gives tests a Clock fixed at the public now field, in epoch milliseconds; now() and
 * currentCalendar() both read it on every call, so assigning now moves the time.
 */
package com.calravik.retail.android.internal.data;

import java.util.Calendar;
import java.util.Date;

/** A clock that stands at the time the test sets in now. */
public final class TestClock implements Clock {
    public long now;

    public TestClock(long now) {
        this.now = now;
    }

    @Override
    public Date now() {
        return new Date(now);
    }

    @Override
    public Calendar currentCalendar() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        return calendar;
    }
}
