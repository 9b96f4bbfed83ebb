/*
 * Static argument check that throws on a null argument and returns nothing.
 */
package com.calravik.retail.android.internal.util;

/** Argument checks. */
public final class Preconditions {
    /**
     * Private constructor, since the class has only static methods.
     */
    private Preconditions() {
    }

    /** Throws NullPointerException when the reference is null. */
    public static void checkNotNull(final Object reference) {
        if (reference == null) {
            // Thrown without a message.
            throw new NullPointerException();
        }
    }
}
