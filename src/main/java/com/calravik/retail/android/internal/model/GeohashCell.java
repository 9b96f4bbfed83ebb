/*
 * Immutable value pairing a geohash with a contents hash, compared on both fields so that equal
 * cells collapse into one in hashed collections.
 */
package com.calravik.retail.android.internal.model;

/**
 * A geohash cell whose notifications the device holds, with the hash of the contents it holds for
 * it, sent with a data update so the server can tell what the device already has.
 */
public final class GeohashCell {
    public final String geohash;
    public final String hash;

    public GeohashCell(String geohash, String hash) {
        this.geohash = geohash;
        this.hash = hash;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeohashCell)) return false;
        GeohashCell other = (GeohashCell) o;
        return geohash.equals(other.geohash) && hash.equals(other.hash);
    }

    @Override
    public int hashCode() {
        // Mixes both field hashes, so two cells that equals treats as equal always share a hash
        // code, as HashSet and HashMap keys need.
        return 31 * geohash.hashCode() + hash.hashCode();
    }
}
