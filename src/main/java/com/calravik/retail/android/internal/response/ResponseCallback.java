/*
 * Declares the two outcomes a caller of a request with a PushMessage reply must handle; both hand
 * over the reply wrapped in HttpResponse.
 */
package com.calravik.retail.android.internal.response;

import com.calravik.retail.android.internal.http.HttpResponse;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.util.Option;

/**
 * Receives a reply whose body a ResponseReader decoded: onResponse for every status (the body is
 * null unless the status is 2xx), onError when no reply came or its body could not be read.
 */
public interface ResponseCallback {
    /**
     * Check the status before reading the body, since the body can be null here.
     */
    public void onResponse(HttpResponse<PushMessage> response);

    /**
     * Both arguments are options, so a handler checks each before use.
     */
    public void onError(Option<HttpResponse<PushMessage>> response, Option<Exception> exception);
}
