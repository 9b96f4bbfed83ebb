/*
 * Exception for a failed request: code is absent when no error code came back, and an absent
 * message leaves getMessage null.
 */
package com.calravik.retail.android.internal.exceptions;

import com.calravik.retail.android.internal.util.Option;

/**
 * A failed request: the server's error code when it gave one, and its message.
 */
public final class HttpException extends Exception {
    public final Option<Integer> code;

    public HttpException(Option<Integer> code, Option<String> message) {
        super(message.orElse(null));
        this.code = code;
    }
}
