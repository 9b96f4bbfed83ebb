/*
 * Receives the result of storing events and loading nearby notifications: the stored events, the
 * coordinate, and an optional push message and algorithm id, or else the exception.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

/**
 * Outcome of storing events and loading the notifications near a location.
 */
public interface NotificationCallback {
    public void onSuccess(Set<Event> events, Coordinate coordinate, Option<PushMessage> message, Option<String> algorithmId);

    public void onFailure(Exception exception);
}
