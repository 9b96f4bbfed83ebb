/*
 * Wraps a value in an Option, giving the shared NoneOption for null and a Present for anything
 * else.
 */
package com.calravik.retail.android.internal.util;

public final class Options {
    public static <T> Option<T> of(T data) {
        if (data == null) return NoneOption.getInstance();
        else return new Present<T>(data);
    }
}
