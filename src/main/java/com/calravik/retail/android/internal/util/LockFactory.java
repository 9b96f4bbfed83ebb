package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.CompletionHandler;

public interface LockFactory {
    /** Creates a lock that is not registered for lookup by id. */
    public CompletionHandler createUntrackedLock(final String tag);

    /**
     * Creates a lock that getLock can return later by its id.
     */
    public CompletionHandler createLock(final String tag);

    /**
     * Looks up a lock made by createLock.
     */
    public CompletionHandler getLock(final int lockId);
}
