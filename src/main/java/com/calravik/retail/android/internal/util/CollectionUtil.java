/*
 * Static helper with a single join method.
 */
package com.calravik.retail.android.internal.util;

import java.util.Collection;

public final class CollectionUtil {
    /**
     * Private, so the class is never instantiated.
     */
    private CollectionUtil() {
    }

    /** The items' strings separated by ", ", e.g. "a, b, c"; "" when empty. */
    public static String join(final Collection<?> items) {
        final StringBuilder builder = new StringBuilder();
        // The separator starts empty and becomes ", " after the first item, so nothing precedes
        // the first item; a null item appends as "null".
        String separator = "";
        for (Object item : items) {
            builder.append(separator).append(item);
            separator = ", ";
        }
        return builder.toString();
    }
}
