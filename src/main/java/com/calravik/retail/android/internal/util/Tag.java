/*
 * Marker interface with an empty default implementation, DefaultTag.
 */
package com.calravik.retail.android.internal.util;

public interface Tag {
    final class DefaultTag implements Tag { }
}
