/*
 * An immutable description of one region and its notification, built from server data. The lists
 * are copied into unmodifiable lists, and delayed is derived from trigger at construction, so a
 * Geofence never changes after it is built. withRadius varies one only by building a copy.
 * Identity rests solely on the local row id plus the region id, so reloads and copies with other
 * field values still count as the same geofence in sets and maps.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A notification region loaded from the server: a circle around a coordinate, or a beacon region
 * (proximity UUID with optional major and minor) placed at that coordinate, with the notification
 * or geotrigger it raises and the rules for raising it.
 */
public final class Geofence {
    /** Row id in the local store. */
    public final int internalId;
    /** Id of the region (geofence or beacon); the key of dwell, cooldown and monitoring state. */
    public final String id;
    public final String notificationId;
    /** The region's label. */
    public final String name;
    public final Coordinate coordinate;
    /** Meters. */
    public final int radius;
    /** The beacon's proximity UUID; absent for a geofence. */
    public final Option<UUID> beacon;
    public final Option<Integer> major;
    public final Option<Integer> minor;
    public final String message;
    /** The notification's action data (URI, landing page or app data). */
    public final String data;
    /** When the region triggers, e.g. "enter" or "exit". */
    public final String trigger;
    public final boolean isGeotrigger;
    /** Exit regions are triggered once the device has left them. */
    public final boolean delayed;
    /** Seconds the device must stay in the region before it is triggered; 0 for none. */
    public final int enterDelay;
    public final List<Cooldown> cooldowns;
    /** Tags recorded as last seen when the region is triggered. */
    public final List<String> tags;
    public final boolean sound;
    public final boolean vibrate;
    public final boolean highPriority;
    public final boolean enabled;
    /** Handled at once by the event handler instead of being offered as a notification. */
    public final boolean instant;
    /** Counts as still entered within a wider radius once entered. */
    public final boolean expandable;
    public final boolean suppressed;
    /** Left out of the debug console. */
    public final boolean hidden;

    public Geofence(int internalId, String id, String notificationId, String name, Coordinate coordinate,
                     int radius, Option<UUID> beacon, Option<Integer> major, Option<Integer> minor,
                     String message, String data, String trigger, boolean isGeotrigger, int enterDelay,
                     List<Cooldown> cooldowns, List<String> tags, boolean sound, boolean vibrate,
                     boolean highPriority, boolean enabled, boolean instant, boolean expandable,
                     boolean suppressed, boolean hidden) {
        this.internalId = internalId;
        this.id = id;
        this.notificationId = notificationId;
        this.name = name;
        this.coordinate = coordinate;
        this.radius = radius;
        this.beacon = beacon;
        this.major = major;
        this.minor = minor;
        this.message = message;
        this.data = data;
        this.trigger = trigger;
        this.isGeotrigger = isGeotrigger;
        // Derived, not passed in: true exactly when trigger is "exit". A null trigger gives false
        // instead of throwing, since equals is called on the constant.
        this.delayed = "exit".equals(trigger);
        this.enterDelay = enterDelay;
        // Both lists are copied and wrapped, so the caller's later changes do not show here and
        // holders cannot modify them; a null list throws NullPointerException.
        this.cooldowns = Collections.unmodifiableList(new ArrayList<>(cooldowns));
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        this.sound = sound;
        this.vibrate = vibrate;
        this.highPriority = highPriority;
        this.enabled = enabled;
        this.instant = instant;
        this.expandable = expandable;
        this.suppressed = suppressed;
        this.hidden = hidden;
    }

    /**
     * getId and id return the same field.
     */
    public String getId() {
        return id;
    }

    public String id() {
        return id;
    }

    /** "beacon" for a beacon region, otherwise "geofence". */
    public String getRegionType() {
        // The beacon UUID alone decides the type: with a UUID present the result is "beacon",
        // whatever the radius.
        return beacon.isAbsent() ? "geofence" : "beacon";
    }

    /** A copy with every field unchanged except the radius. */
    public Geofence withRadius(int newRadius) {
        // The copy keeps internalId and id, so it equals the original; a HashSet already holding
        // the original keeps the original when the copy is added. delayed is recomputed from the
        // unchanged trigger.
        return new Geofence(internalId, id, notificationId, name, coordinate, newRadius, beacon, major, minor,
                message, data, trigger, isGeotrigger, enterDelay, cooldowns, tags, sound, vibrate, highPriority,
                enabled, instant, expandable, suppressed, hidden);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Geofence)) return false;
        Geofence other = (Geofence) o;
        // Only these two fields count: two Geofences with the same internalId and id but a
        // different radius or message are equal.
        return internalId == other.internalId && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal geofences hash alike.
        return 31 * internalId + id.hashCode();
    }

    @Override
    public String toString() {
        // Id "g1" named "Mall" prints "g1 (Mall)".
        return id + " (" + name + ")";
    }
}
