/*
 * Sends one HTTP request per call on a background task and reports the outcome on the main thread.
 * Each send builds a Call, whose constructor starts a performance metric when metrics are enabled.
 * doInBackground then opens the connection, writes the basic-auth header, the headers and the JSON
 * body, and records the status, body and any exception in the task's fields. onPostExecute stops
 * the metric and hands those fields to the caller. The two send methods differ only in how the
 * body is read: as text from any reply, or through a ResponseReader from a 2xx reply only.
 */
package com.calravik.retail.android.internal.http;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.response.ResponseCallback;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Performs requests over HttpURLConnection off the main thread and reports the reply on it.
 */
public final class HttpClient {
    /**
     * Used to encode the credentials and the request body, and to decode text replies.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Shared by every call: the metric started for a request is stored here under that request and
     * closed through it after the reply.
     */
    private final GeofenceMetrics metrics;

    public HttpClient(GeofenceMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Reads the reply as text. A status outside 200..299 goes to onError with the reply and an
     * HttpException holding the status.
     */
    public void send(HttpRequest request, final ResponseHandler handler) {
        // No reader is passed, so perform reads the body as text from the input stream and the
        // error stream alike.
        TaskExecutor.executeTask(new Call(request, null) {
            @Override
            protected void onPostExecute(Void unused) {
                // The metric is closed before the handler runs, so it is recorded even if the
                // handler throws.
                stopMetric();
                // An exception in perform wins over any status already read, so a failure while
                // reading the body still ends here, without a response.
                if (error != null) {
                    handler.onError(NoneOption.<HttpResponse<String>>getInstance(), new Present<>(error));
                    return;
                }
                // The body is null when the connection gave no stream, for example an error reply
                // without a body.
                final HttpResponse<String> response = new HttpResponse<>(status, (String) body);
                if (status >= 200 && status < 300) {
                    handler.onResponse(response);
                } else {
                    // The HttpException carries no first value and the status as text, so a 404
                    // reply gives "404".
                    handler.onError(new Present<>(response), new Present<Exception>(new HttpException(
                            NoneOption.<Integer>getInstance(), new Present<>(Integer.toString(status)))));
                }
            }
        });
    }

    /**
     * Reads the body of a 2xx reply with the reader. Every reply goes to onResponse (an error body
     * is not in the reader's format, so it is left null); onError gets failures to connect or read.
     */
    public void send(HttpRequest request, final ResponseCallback callback, ResponseReader reader) {
        // With a reader, perform reads the body only for 2xx; any other status reaches onResponse
        // with a null body.
        TaskExecutor.executeTask(new Call(request, reader) {
            @Override
            protected void onPostExecute(Void unused) {
                stopMetric();
                if (error != null) {
                    callback.onError(NoneOption.<HttpResponse<PushMessage>>getInstance(), new Present<>(error));
                } else {
                    // The reader must return a PushMessage or null; otherwise this cast throws on
                    // the main thread.
                    callback.onResponse(new HttpResponse<>(status, (PushMessage) body));
                }
            }
        });
    }

    private abstract class Call extends AsyncTask<Void, Void, Void> {
        final HttpRequest request;
        final ResponseReader reader;
        /**
         * Stays -1 until getResponseCode returns, and stopMetric reads it to tell whether any
         * reply came.
         */
        int status = -1;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        Object body;
        Exception error;

        /**
         * Runs on the thread that calls send, so the metric also measures the wait before the
         * background step begins. Any exception while starting the metric is dropped, and the
         * request goes on without a metric.
         */
        Call(HttpRequest request, ResponseReader reader) {
            this.request = request;
            this.reader = reader;
            try {
                if (metrics.enabled) {
                    final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(request.uri.toString(), request.method.name());
                    metric.start();
                    metrics.httpMetrics.put(request, metric);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every exception, runtime ones included, is kept in error and delivered by
            // onPostExecute instead of ending the worker thread.
            try {
                perform();
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        private void perform() throws IOException {
            // openConnection does not connect yet, so the method and the properties below can
            // still be set.
            final HttpURLConnection connection = (HttpURLConnection) request.uri.toURL().openConnection();
            try {
                connection.setRequestMethod(request.method.name());
                if (request.auth.isPresent()) {
                    final HttpRequest.Credentials credentials = request.auth.get();
                    // The pair is "username:password" in UTF-8. NO_WRAP keeps the Base64 text on
                    // one line, as a header value needs.
                    final byte[] pair = (credentials.username + ":" + credentials.password).getBytes(UTF_8);
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP));
                }
                // Set after the Authorization header, so a header of that name in request.headers
                // replaces it.
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body.isPresent()) {
                    final byte[] content = request.body.get().getBytes(UTF_8);
                    connection.setDoOutput(true);
                    // Set after the header loop, so it replaces any Content-Type the request
                    // carried.
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The body is written before getResponseCode because HttpURLConnection cannot
                    // open output once the response has been read.
                    final OutputStream out = connection.getOutputStream();
                    try {
                        out.write(content);
                    } finally {
                        out.close();
                    }
                }
                status = connection.getResponseCode();
                final boolean ok = status >= 200 && status < 300;
                // A non-2xx reply is read from the error stream, which may be null when the reply
                // has no body.
                final InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    try {
                        // With no reader, the body is text from either stream. With a reader and a
                        // 2xx status, it is the reader's object. With a reader and any other
                        // status, it is null and nothing is read.
                        body = reader == null ? readText(in) : ok ? reader.read(in) : null;
                    } finally {
                        in.close();
                    }
                }
            } finally {
                // Runs even when writing or reading throws, so no connection stays open.
                connection.disconnect();
            }
        }

        void stopMetric() {
            // A status of -1 means no reply was received, so the metric gets no response.
            // Otherwise it gets the status and whatever body was read, which may be null.
            final Option<HttpResponse> response = status < 0 ? NoneOption.<HttpResponse>getInstance()
                    : new Present<HttpResponse>(new HttpResponse<>(status, body));
            metrics.stopHttpMetric(request, response);
        }
    }

    /**
     * Collects all bytes before decoding, so a multi-byte character split across two 4096-byte
     * reads still decodes whole; an empty stream gives "".
     */
    private static String readText(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), UTF_8);
    }
}
