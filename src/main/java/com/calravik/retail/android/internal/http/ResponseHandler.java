/*
 * HttpClient calls these on the main thread. onError gets both the reply and an HttpException for
 * a non-2xx status, but only the exception when the connection failed.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

/**
 * Receives a reply read as text: onResponse for a 2xx status, onError otherwise or when no reply came.
 */
public interface ResponseHandler {
    public void onResponse(HttpResponse<String> response);

    public void onError(Option<HttpResponse<String>> response, Option<Exception> exception);
}
