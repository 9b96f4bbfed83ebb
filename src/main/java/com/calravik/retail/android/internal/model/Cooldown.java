/*
 * A value type for a cooldown group. Two groups are equal only when both key and seconds match, so
 * the same key with 60 and with 120 seconds gives two distinct groups.
 */
package com.calravik.retail.android.internal.model;

/** A cooldown group: notifications sharing the key are not sent again within seconds. */
public final class Cooldown {
    public final String key;
    public final int seconds;

    public Cooldown(String key, int seconds) {
        this.key = key;
        this.seconds = seconds;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Cooldown)) return false;
        Cooldown other = (Cooldown) o;
        return key.equals(other.key) && seconds == other.seconds;
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + seconds;
    }

    @Override
    public String toString() {
        // A key "promo" with 300 seconds prints "promo:300s".
        return key + ":" + seconds + "s";
    }
}
