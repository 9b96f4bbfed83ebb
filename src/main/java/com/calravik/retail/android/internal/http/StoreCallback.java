/*
 * Receives the set of events that were stored, or otherwise the exception that stopped the store.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.model.Event;

import java.util.Set;

/**
 * Outcome of storing events on the server.
 */
public interface StoreCallback {
    public void onSuccess(Set<Event> events);

    public void onFailure(Exception exception);
}
