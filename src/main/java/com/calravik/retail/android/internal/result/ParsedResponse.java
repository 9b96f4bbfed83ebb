/*
 * Immutable holder for a server status: a success flag, plus a numeric code and a text message
 * that may each be absent.
 */
package com.calravik.retail.android.internal.result;

import com.calravik.retail.android.internal.util.Option;

/**
 * The status object the server answers with: success flag, error code and message.
 */
public final class ParsedResponse {
    public final boolean success;
    /**
     * Options rather than nulls, so callers test isPresent before reading.
     */
    public final Option<Integer> code;
    public final Option<String> message;

    public ParsedResponse(boolean success, Option<Integer> code, Option<String> message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }
}
