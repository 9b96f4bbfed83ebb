/*
 * Singleton empty Option: get throws, or and orElse hand back their argument, and the presence
 * checks report empty. Options.of returns this for null values.
 */
package com.calravik.retail.android.internal.util;

/**
 * The empty option.
 */
public final class NoneOption<T> implements Option<T> {
    /**
     * One shared instance serves every type parameter; getInstance only casts it, which works
     * because it holds no T.
     */
    private static final NoneOption<Object> INSTANCE = new NoneOption<Object>();

    private NoneOption() {
        // Nothing -- this is a singleton class
    }

    @Override
    public final T get() {
        throw new IndexOutOfBoundsException("Option is empty");
    }

    @Override
    public final boolean equals(Object other) {
        // Equal to any object of exactly this class, which matches the single instance and the
        // constant hash code.
        return other != null && other.getClass().equals(this.getClass());
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static <T> NoneOption<T> getInstance() {
        return (NoneOption<T>)INSTANCE;
    }

    @Override
    public final Option<T> or(final Option<T> second) {
        return second;
    }

    @Override
    public final T orElse(final T second) {
        return second;
    }

    @Override
    public final boolean isAbsent() {
        return true;
    }

    @Override
    public final boolean isPresent() {
        return false;
    }

    @Override
    public final String toString() {
        return "None";
    }


}
