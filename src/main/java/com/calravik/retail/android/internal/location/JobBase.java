/*
 * Base for data state trackers that stores a non-null job listener for subclasses to notify.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Preconditions;

public abstract class JobBase implements DataStateTracker {
    protected JobListener listener;

    @Override
    public final void setListener(JobListener listener) {
        Preconditions.checkNotNull(listener);
        this.listener = listener;
    }
}
