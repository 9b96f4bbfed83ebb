/*
 * Parses a reply body into a ParsedResponse holding a success flag, an optional code and an
 * optional message. A missing "success" counts as false. "code" and "message" are absent when
 * their keys are missing. A body that is not a JSON object, or a "code" that is not a number,
 * throws JSONException to the caller. For {"code":401} the result is false, 401 and no message.
 */
package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.result.ParsedResponse;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's status object, e.g. {"success":false,"code":401,"message":"Unknown app"}.
 */
public final class ResponseParser {
    private ResponseParser() { }

    public static ParsedResponse parse(String body) throws JSONException {
        final JSONObject json = new JSONObject(body);
        final Option<Integer> code = json.has("code") ? new Present<>(json.getInt("code")) : NoneOption.<Integer>getInstance();
        final Option<String> message = json.has("message") ? new Present<>(json.getString("message")) : NoneOption.<String>getInstance();
        return new ParsedResponse(json.optBoolean("success", false), code, message);
    }
}
