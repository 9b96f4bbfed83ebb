// Stand-in for Google Play services' Nearby Strategy: how messages are discovered; BLE_ONLY scans for BLE
// beacons only, which is what the stand-in's sightings are.
package com.google.android.gms.nearby.messages;

public final class Strategy {
    public static final Strategy BLE_ONLY = new Strategy("BLE_ONLY");

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
