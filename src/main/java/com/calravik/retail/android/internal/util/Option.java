/*
 * Optional value with get, fallbacks through or and orElse, and presence checks; NoneOption is the
 * empty case.
 */
package com.calravik.retail.android.internal.util;

public interface Option<T> {
    public T get();

    public Option<T> or(Option<T> second);

    public boolean isAbsent();

    public boolean isPresent();

    public T orElse(T defaultValue);
}
