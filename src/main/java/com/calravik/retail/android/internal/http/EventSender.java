/*
 * Implements EventStore by turning a set of events into a JSON POST request against baseUrl and
 * reporting the outcome through the caller's callback. Both store methods follow the same path.
 * They return early when no algorithm id is given, convert events into aged payloads through
 * convertEvents, build an HttpRequest that carries the algorithm id as credentials, and hand an
 * anonymous handler to the HttpClient. The notification variant also times the request. When the
 * shared GeofenceMetrics tracker is enabled, it records response details on a Firebase Performance
 * trace kept in that tracker.
 */
package com.calravik.retail.android.internal.http;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.core.EventStore;
import com.calravik.retail.android.internal.response.ResponseCallback;
import com.calravik.retail.android.internal.response.ResponseDeserializer;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.json.JsonSerializer;
import com.calravik.retail.android.internal.json.ResponseParser;
import com.calravik.retail.android.internal.geofencing.GeofenceMetrics;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.MatchTrigger;
import com.calravik.retail.android.internal.payload.EventPayload;
import com.calravik.retail.android.internal.payload.EventRequest;
import com.calravik.retail.android.internal.payload.NotificationRequest;
import com.calravik.retail.android.internal.payload.StoreRequest;
import com.calravik.retail.android.internal.result.ParsedResponse;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.push.PushMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends events to the server.
 */
public final class EventSender implements EventStore {

    private final HttpClient httpClient;
    private final Clock clock;
    private final AppInfo appInfo;
    private final String baseUrl;
    /**
     * Always the empty map assigned in the constructor, so every request built here carries only
     * credentials and a body.
     */
    private final Map<String, String> headers;
    /**
     * Shared metrics holder whose trace field is replaced on each notification request and read
     * back in that request's callback, so overlapping calls share one trace slot.
     */
    final GeofenceMetrics tracker;

    public EventSender(HttpClient httpClient, Clock clock, AppInfo appInfo, String baseUrl, GeofenceMetrics tracker) {
        this.httpClient = httpClient;
        this.clock = clock;
        this.appInfo = appInfo;
        this.baseUrl = baseUrl;
        this.tracker = tracker;
        this.headers = Collections.emptyMap();
    }

    /**
     * Puts the algorithm id in the password half of the credentials, with an empty string as
     * username; both store methods authenticate this way.
     */
    private static HttpRequest.Credentials header(String authId) {
        return new HttpRequest.Credentials("", authId);
    }

    /*
    * Sends events and user data to the server.
    * */
    @Override
    public void storeEvents(final Set<Event> events, Option<String> userId, Option<Boolean> appEnabled,
                            Map<String, String> customAttributes,
                            StoreCallback callback,
                            Option<String> algorithmId) {

        // Without an algorithm id no request is built, and the callback receives the same set of
        // events as if it had been sent.
        if (algorithmId.isAbsent()) {
            /* Nothing is sent without an algorithm id. */
            callback.onSuccess(events);
            return;
        }
        try {
            // URI construction is the only source of the checked URISyntaxException caught below,
            // so a malformed baseUrl reaches onFailure before anything is sent.
            final URI uri = new URI(baseUrl + "/storeEvents");

            final List<EventPayload> eventPayloads = convertEvents(events);
            final EventRequest eventRequest = new EventRequest(appInfo.getAppId(), eventPayloads, userId, appEnabled, customAttributes);
            String body = JsonSerializer.serialize(eventRequest);

            HttpRequest request = new HttpRequest(
                    uri,
                    HttpRequest.HttpMethod.POST,
                    new Present<>(header(algorithmId.get())),
                    headers,
                    new Present<>(body));
            final ResponseHandler handler = new ResponseHandler() {
                @Override
                public void onResponse(HttpResponse<String> response) {
                    try {
                        // A missing or empty body counts as success; a non-empty body is parsed
                        // and its success flag decides.
                        if (response.body != null && !response.body.isEmpty()) {

                            final ParsedResponse parsedResponse = ResponseParser.parse(response.body);

                            if (!parsedResponse.success) {
                                throw new HttpException(parsedResponse.code, parsedResponse.message);
                            }
                        }
                        callback.onSuccess(events);
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }

                @Override
                public void onError(Option<HttpResponse<String>> response, Option<Exception> exception) {
                    try {
                        // With no response, the transport exception itself is rethrown into
                        // onFailure; otherwise the error body is parsed into an HttpException
                        // carrying the server's code and message.
                        if (response.isAbsent()) {
                            throw exception.get();
                        }

                        final ParsedResponse parsedResponse = ResponseParser.parse(response.get().body);
                        throw new HttpException(parsedResponse.code, parsedResponse.message);
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            };

            httpClient.send(request, handler);
        } catch (URISyntaxException e) {
            callback.onFailure(e);
    } }

    /**
     * Stores events on the server and loads notifications for the current algorithm/user.
     */
    @Override
    public void storeEventsAndLoadNotifications(final Set<Event> events, final Coordinate coordinate, final float accuracy, Option<Long> locationTimestamp, Option<String> speed, Option<Boolean> appEnabled, Map<String, String> customAttributes, final NotificationCallback callback, Option<String> algorithmId, boolean wifiBeaconsEnabled, MatchTrigger trigger, int listingLimit, boolean quickSync, String pushToken, boolean isIgnoreWifiBeacons, boolean locationUpdatesEnabled, Collection<GeohashCell> geohashes) {

        // As in storeEvents, a missing algorithm id skips the request; the callback gets the
        // events back with no push message.
        if (algorithmId.isAbsent()) {
            /* Nothing is sent without an algorithm id. */
            callback.onSuccess(events, coordinate, NoneOption.getInstance(), algorithmId);
            return;
        }

        try {
            try {
                // A fresh trace is started only when metrics are enabled, and any failure inside
                // the performance library is swallowed so the store request still goes out.
                if (tracker.enabled) {
                    tracker.trace = FirebasePerformance.getInstance().newTrace("dataupdate_trace");
                    tracker.trace.start();
                }
            } catch (Exception e) {
            }

            // Wall-clock start shared by both callbacks below to report network time.
            final long startTime = System.currentTimeMillis();
            final URI uri = new URI(baseUrl + "/storeEventsAndLoadNotifications");

            final List<EventPayload> eventPayloads = convertEvents(events);
            List<String> triggerTypes = StoreRequest.DEFAULT_TYPES;
            // DEFAULT_TYPES is copied before beacon is added, so the shared static list stays
            // unchanged; without wifi beacons the default list is passed as is.
            if (wifiBeaconsEnabled) {
                triggerTypes = new ArrayList<>(StoreRequest.DEFAULT_TYPES);
                triggerTypes.add("beacon");
            }
            // The first argument is the negation of isIgnoreWifiBeacons.
            NotificationRequest notificationRequest = new NotificationRequest(!isIgnoreWifiBeacons, pushToken, quickSync, trigger.trigger, listingLimit, locationUpdatesEnabled);
            final StoreRequest storeRequest = new StoreRequest(appInfo.getAppId(), eventPayloads, coordinate, accuracy, locationTimestamp, speed, appEnabled, customAttributes, triggerTypes, notificationRequest,geohashes);

            final String body = JsonSerializer.serialize(storeRequest);
            HttpRequest request = new HttpRequest(
                    uri,
                    HttpRequest.HttpMethod.POST,
                    new Present<>(header(algorithmId.get())),
                    headers,
                    new Present<>(body));
            ResponseCallback responseCallback = new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse<PushMessage> response) {


                    // Network time is recorded before the status check, so failed responses are
                    // timed too.
                    tracker.putNetworkTime(System.currentTimeMillis() - startTime);

                    int status = response.statusCode;

                    try {
                        if (tracker.enabled) {
                            tracker.trace.putAttribute("response_code", Integer.toString(status));
                        }
                    } catch (Exception e) {
                    }

                    // Only 2xx counts as success: 204 passes, while 304 or 500 becomes an
                    // HttpException whose only detail is the status code as text.
                    if (status < 200 || status >= 300) {
                        callback.onFailure(new HttpException(NoneOption.getInstance(), new Present<>(Integer.toString(response.statusCode))));
                        return;
                    }

                    try {
                        Option<PushMessage> postStoreResponseOption = new Present<>(response.body);

                        // Records the response contents on the performance trace.
                        try {
                            if (tracker.enabled) {
                                if (postStoreResponseOption.isPresent()) {
                                    PushMessage message = postStoreResponseOption.get();
                                    tracker.trace.putAttribute("geohash_count", Integer.toString(message.geohashesLength()));
                                    if (message.quickSync()) {
                                        tracker.trace.putAttribute("quicksync", "true");
                                    }
                                    int notificationCount = 0;
                                    // Sums notifications across all geohash cells, so cells
                                    // holding 3 and 4 give a metric of 7.
                                    for (int i = 0; i < message.geohashesLength(); i++) {
                                        notificationCount += message.geohashes(i).notificationsLength();
                                    }
                                    tracker.trace.putMetric("notification_count", notificationCount);
                                } else {
                                    tracker.trace.putAttribute("empty_response_object", "true");
                                }
                            }
                        } catch (Exception e) {
                        }

                        // Returns the original events, coordinate and algorithm id together with
                        // the decoded message.
                        callback.onSuccess(events, coordinate, postStoreResponseOption, algorithmId);
                    } catch (Exception e) {callback.onFailure(e);
                    }

                }

                @Override
                public void onError(Option<HttpResponse<PushMessage>> response, Option<Exception> exception) {
                    // Errors are timed as well, then only the exception is passed on; the
                    // response, if any, is not inspected here.
                    tracker.putNetworkTime(System.currentTimeMillis() - startTime);
                    callback.onFailure(exception.get());
                }

            };

            // ResponseDeserializer.instance is the reader that turns the raw stream into the
            // PushMessage this callback receives.
            httpClient.send(request, responseCallback, ResponseDeserializer.instance);
        } catch (URISyntaxException e) {
            callback.onFailure(e);

            tracker.stopNetworkTrace();
        }
    }

    /**
     * Converts events to payloads holding their age in seconds.
     * @param events
     * @return eventPayloads
     */
    private List<EventPayload> convertEvents(Set<Event> events) {
        final List<EventPayload> eventPayloads = new ArrayList<EventPayload>(events.size());
        // Read once, so every event in the batch is aged against the same instant.
        final long currentTimestamp = clock.now().getTime();
        for (Event event : events) {
            // Age in whole seconds, truncated: with now at 10,000 ms and an event at 4,500 ms the
            // offset is 5, and a timestamp later than now gives a negative value.
            int offsetSecs = (int) ((currentTimestamp - event.timestamp.getTime()) / 1000L);
            eventPayloads.add(new EventPayload(event.type, event.value, offsetSecs, event.extras));
        }
        return eventPayloads;
    }
}
