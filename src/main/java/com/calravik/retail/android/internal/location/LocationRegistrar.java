/*
 * Accepts a LocationCollector that should receive location results.
 */
package com.calravik.retail.android.internal.location;

public interface LocationRegistrar {
    void register(LocationCollector collector);
}
