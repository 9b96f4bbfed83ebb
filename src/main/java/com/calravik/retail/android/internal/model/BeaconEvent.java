/*
 * A value type for one beacon sighting. Two sightings with the same UUID, major and minor are
 * equal and hash alike, so sets and map keys count them once.
 */
package com.calravik.retail.android.internal.model;

import java.util.UUID;

/** A beacon sighting: proximity UUID with major and minor read as 0..65535. */
public final class BeaconEvent {
    public final UUID uuid;
    public final int major;
    public final int minor;

    public BeaconEvent(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconEvent)) return false;
        BeaconEvent other = (BeaconEvent) o;
        return uuid.equals(other.uuid) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // With a UUID hash of h, major 1 and minor 2, this gives (31h + 1) * 31 + 2 = 961h + 33,
        // computed in int arithmetic that may wrap.
        return (uuid.hashCode() * 31 + major) * 31 + minor;
    }

    @Override
    public String toString() {
        // Prints the UUID's standard text followed by "/1/2" for major 1 and minor 2.
        return uuid + "/" + major + "/" + minor;
    }
}
