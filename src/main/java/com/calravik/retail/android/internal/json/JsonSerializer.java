/*
 * Turns event and store requests into JSON strings with org.json. Both serialize methods share
 * events for the event list and putOption for optional values. An absent optional value is left
 * out entirely rather than written as null. Any JSONException is rethrown as
 * IllegalArgumentException, so callers see an unchecked exception and never a partial body.
 */
package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.payload.EventPayload;
import com.calravik.retail.android.internal.payload.EventRequest;
import com.calravik.retail.android.internal.payload.NotificationRequest;
import com.calravik.retail.android.internal.payload.StoreRequest;
import com.calravik.retail.android.internal.util.Option;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Writes request payloads as the JSON bodies the server reads.
 */
public final class JsonSerializer {
    private JsonSerializer() { }

    public static String serialize(EventRequest request) {
        try {
            final JSONObject json = new JSONObject()
                    .put("appId", request.appId)
                    .put("events", events(request.events))
                    .put("customAttributes", new JSONObject(request.customAttributes));
            // userId is written only for event requests; the store request has no such key.
            putOption(json, "userId", request.userId);
            putOption(json, "appEnabled", request.appEnabled);
            return json.toString();
        } catch (JSONException e) {
            // org.json rejects, for example, NaN or infinite numbers with a JSONException, which
            // arrives here wrapped.
            throw new IllegalArgumentException(e);
        }
    }

    public static String serialize(StoreRequest request) {
        try {
            // Accuracy is widened to a double, so a float such as 0.1f appears as
            // 0.10000000149011612; a NaN latitude, longitude or accuracy throws.
            final JSONObject location = new JSONObject()
                    .put("latitude", request.coordinate.getLatitude())
                    .put("longitude", request.coordinate.getLongitude())
                    .put("accuracy", (double) request.accuracy);
            // A location without a timestamp or speed simply lacks those keys.
            putOption(location, "timestamp", request.locationTimestamp);
            putOption(location, "speed", request.speed);
            final NotificationRequest n = request.notifications;
            // The notification settings nest under "notifications". The field
            // locationUpdatesEnabled is written under the key "locationUpdates".
            final JSONObject notifications = new JSONObject()
                    .put("wifiBeacons", n.wifiBeacons)
                    .put("pushToken", n.pushToken)
                    .put("quickSync", n.quickSync)
                    .put("trigger", n.trigger)
                    .put("listingLimit", n.listingLimit)
                    .put("locationUpdates", n.locationUpdatesEnabled);
            // Each cell becomes {"geohash":..., "hash":...}, in the request's order; no cells give
            // [].
            final JSONArray geohashes = new JSONArray();
            for (GeohashCell geohash : request.geohashes) {
                geohashes.put(new JSONObject().put("geohash", geohash.geohash).put("hash", geohash.hash));
            }
            // new JSONObject(map) and new JSONArray(collection) copy the current contents into the
            // body.
            final JSONObject json = new JSONObject()
                    .put("appId", request.appId)
                    .put("events", events(request.events))
                    .put("location", location)
                    .put("customAttributes", new JSONObject(request.customAttributes))
                    .put("triggerTypes", new JSONArray(request.triggerTypes))
                    .put("notifications", notifications)
                    .put("geohashes", geohashes);
            putOption(json, "appEnabled", request.appEnabled);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Events keep the list's order. offsetSecs is written under "offset", and "value" appears only
     * when present; an empty list gives [].
     */
    private static JSONArray events(List<EventPayload> events) throws JSONException {
        final JSONArray array = new JSONArray();
        for (EventPayload event : events) {
            final JSONObject json = new JSONObject()
                    .put("type", event.type)
                    .put("offset", event.offsetSecs)
                    .put("extras", new JSONObject(event.extras));
            putOption(json, "value", event.value);
            array.put(json);
        }
        return array;
    }

    /**
     * An absent value leaves the key out altogether, so the server never receives null for it.
     */
    private static void putOption(JSONObject json, String key, Option<?> value) throws JSONException {
        if (value.isPresent()) json.put(key, value.get());
    }
}
