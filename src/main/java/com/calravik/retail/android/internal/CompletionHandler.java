/*
 * Declares a hold-counted handle that work acquires before it starts and releases when it is done.
 */
package com.calravik.retail.android.internal;

/** A hold-counted handle: work in progress holds it, and the last release ends it. */
public interface CompletionHandler {
    void acquire();

    void release();

    int getId();
}
