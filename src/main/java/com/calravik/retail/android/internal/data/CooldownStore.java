/*
 * Declares a per-key record of last send times: read with getLastSent, written with
 * recordCooldown, emptied with clear.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.util.Option;

/** When a notification of each cooldown group was last sent. */
public interface CooldownStore {
    /**
     * Absent when nothing has been recorded for the key.
     */
    Option<Long> getLastSent(String key);

    void recordCooldown(String key, long sentTime);

    void clear();
}
