/*
 * Produces random UUID strings that serve as match ids.
 */
package com.calravik.retail.android.internal.core;

import java.util.UUID;

/** Makes the match ids that tell the matches of one notification apart. */
public final class IdGenerator {
    /** A random UUID string, unique per call. */
    public String generate() {
        // A random type 4 UUID, 36 characters long including hyphens.
        return UUID.randomUUID().toString();
    }
}
