/*
 * Stores two values: a service enabled flag, and a location services request date held as a long.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

/**
 * Persisted service flags; an unset value reads as none.
 */
public interface PrefsStore {
    Option<Boolean> getServiceEnabled();

    void setServiceEnabled(boolean isEnabled);

    Option<Long> getLocationServicesRequestDate();

    void setLocationServicesRequestDate(long date);
}
