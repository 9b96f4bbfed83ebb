/*
 * Option that holds one value, which may be null. get and orElse return that value, or returns
 * this, and equality compares the held values.
 */
package com.calravik.retail.android.internal.util;

/**
 * The option holding a value.
 */
public final class Present<T> implements Option<T> {
    /**
     * May be null; the constructor does not check it.
     */
    private final T value;

    public Present(final T value) {
        this.value = value;
    }

    @Override
    public final T get() {
        return this.value;
    }

    @Override
    public final Option<T> or(final Option<T> second) {
        // A present option wins over any other.
        return this;
    }

    @Override
    public final boolean isAbsent() {
        return false;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override
    public final T orElse(final T defaultValue) {
        // Ignores the default, even when the held value is null.
        return this.value;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Present)) return false;
        final Object otherValue = ((Present<?>) other).value;
        // Equal only to another Present whose value is equal, or to one where both values are
        // null.
        return this.value == null ? otherValue == null : this.value.equals(otherValue);
    }

    @Override
    public final int hashCode() {
        // A held null hashes to 1, any other value to its hash plus 1, so equal instances hash
        // alike.
        return this.value == null ? 1 : this.value.hashCode() + 1;
    }

    @Override
    public final String toString() {
        return "Present(" + this.value + ")";
    }
}
