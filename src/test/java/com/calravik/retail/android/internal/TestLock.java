/*
 * Counts acquire calls up and release calls down in an atomic counter, so a test can see how many
 * holds are still open, zero when balanced; the id is always 1.
 */
package com.calravik.retail.android.internal;

import java.util.concurrent.atomic.AtomicInteger;

/** A completion handler that counts how often it is held. */
public final class TestLock implements CompletionHandler {
    public final AtomicInteger held = new AtomicInteger();

    @Override
    public void acquire() {
        held.incrementAndGet();
    }

    @Override
    public void release() {
        held.decrementAndGet();
    }

    @Override
    public int getId() {
        return 1;
    }
}
