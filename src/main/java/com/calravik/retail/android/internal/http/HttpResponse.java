/*
 * Holds one reply's status and body. statusCode and responseCode always hold the same value, and
 * the body is null when nothing was read.
 */
package com.calravik.retail.android.internal.http;

/**
 * A reply from the server: its status and its body as read for the request.
 */
public final class HttpResponse<T> {
    public final int statusCode;
    // The same status under the name the performance metrics read.
    public final int responseCode;
    public final T body;

    public HttpResponse(int statusCode, T body) {
        this.statusCode = statusCode;
        this.responseCode = statusCode;
        this.body = body;
    }
}
