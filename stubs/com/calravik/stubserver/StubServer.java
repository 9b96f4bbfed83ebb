// Stand-in for the SDK's server: a small HTTP server on localhost that answers
// /storeEventsAndLoadNotifications with the geofences and beacon regions of a data file near the posted
// location, encoded as the PushMessage the SDK decodes, and keeps the events posted to /storeEvents.
// Run: java -cp <classes and class path> com.calravik.stubserver.StubServer <port> <data file>
package com.calravik.stubserver;

import com.calravik.retail.android.internal.push.Geohash;
import com.calravik.retail.android.internal.push.Notification;
import com.calravik.retail.android.internal.push.NotificationCooldown;
import com.calravik.retail.android.internal.push.PushMessage;
import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StubServer {
    /** Regions whose center lies within this distance of the posted location are sent. */
    static final double NEARBY_METERS = 25000;
    /** Geohash precision of the cells the regions are grouped in (about 5 km). */
    static final int CELL_PRECISION = 5;

    private final HttpServer server;
    private final JSONArray regions;
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    public static void main(String[] args) throws Exception {
        final StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Stub server on http://localhost:" + server.getPort() + " with " + server.regions.length() + " regions");
    }

    /** Port 0 picks a free port. The data file is a JSON array of regions named as the Notification fields. */
    public StubServer(int port, File dataFile) throws IOException, JSONException {
        this.regions = new JSONArray(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/storeEvents", exchange -> handle(exchange, false));
        server.createContext("/storeEventsAndLoadNotifications", exchange -> handle(exchange, true));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every event posted so far, in arrival order. */
    public List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void handle(HttpExchange exchange, boolean load) throws IOException {
        try {
            // The SDK sends its algorithm id as the password of basic credentials, with an empty user.
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            final String password = auth == null || !auth.startsWith("Basic ") ? ""
                    : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).replaceFirst("^[^:]*:", "");
            if (!"POST".equals(exchange.getRequestMethod())) {
                fail(exchange, 405, "POST only");
                return;
            }
            if (password.isEmpty()) {
                fail(exchange, 401, "Missing algorithm id");
                return;
            }
            final JSONObject request;
            try {
                request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                fail(exchange, 400, "Malformed request: " + e.getMessage());
                return;
            }
            final JSONArray posted = request.optJSONArray("events");
            for (int i = 0; posted != null && i < posted.length(); i++) {
                events.add(posted.getJSONObject(i));
            }
            if (!load) {
                reply(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final JSONObject location = request.optJSONObject("location");
            if (location == null) {
                fail(exchange, 400, "Missing location");
                return;
            }
            reply(exchange, 200, "application/octet-stream", encode(request, location.getDouble("latitude"), location.getDouble("longitude")));
        } catch (Exception e) {
            fail(exchange, 500, String.valueOf(e));
        }
    }

    /** The regions of the requested types near the location, grouped in geohash cells. */
    private byte[] encode(JSONObject request, double latitude, double longitude) throws Exception {
        final JSONArray typeArray = request.optJSONArray("triggerTypes");
        final List<String> types = new ArrayList<>();
        for (int i = 0; typeArray != null && i < typeArray.length(); i++) types.add(typeArray.getString(i));
        final Map<String, List<JSONObject>> cells = new TreeMap<>();
        for (int i = 0; i < regions.length(); i++) {
            final JSONObject region = regions.getJSONObject(i);
            final double lat = region.getDouble("latitude"), lon = region.getDouble("longitude");
            if (types.contains(region.has("beacon") ? "beacon" : "geofence") && distance(latitude, longitude, lat, lon) <= NEARBY_METERS) {
                cells.computeIfAbsent(geohash(lat, lon, CELL_PRECISION), k -> new ArrayList<>()).add(region);
            }
        }
        final FlatBufferBuilder b = new FlatBufferBuilder(1024);
        final int[] geohashes = new int[cells.size()];
        int g = 0;
        for (Map.Entry<String, List<JSONObject>> cell : cells.entrySet()) {
            final int[] notifications = new int[cell.getValue().size()];
            final StringBuilder contents = new StringBuilder();
            for (int i = 0; i < notifications.length; i++) {
                notifications[i] = notification(b, cell.getValue().get(i));
                contents.append(cell.getValue().get(i));
            }
            geohashes[g++] = Geohash.createGeohash(b, b.createString(cell.getKey()), b.createString(md5(contents.toString())),
                    Geohash.createNotificationsVector(b, notifications));
        }
        final JSONObject asked = request.optJSONObject("notifications");
        final boolean quickSync = asked != null && asked.optBoolean("quickSync") && !asked.optString("pushToken").isEmpty();
        PushMessage.finishPushMessageBuffer(b, PushMessage.createPushMessage(b, PushMessage.createGeohashesVector(b, geohashes), quickSync));
        return b.sizedByteArray();
    }

    private static int notification(FlatBufferBuilder b, JSONObject r) throws JSONException {
        final JSONArray cooldownArray = r.optJSONArray("cooldowns"), tagArray = r.optJSONArray("tags");
        final int[] cooldowns = new int[cooldownArray == null ? 0 : cooldownArray.length()];
        for (int i = 0; i < cooldowns.length; i++) {
            final JSONObject c = cooldownArray.getJSONObject(i);
            cooldowns[i] = NotificationCooldown.createNotificationCooldown(b, b.createString(c.getString("key")), c.getInt("seconds"));
        }
        final int[] tags = new int[tagArray == null ? 0 : tagArray.length()];
        for (int i = 0; i < tags.length; i++) tags[i] = b.createString(tagArray.getString(i));
        return Notification.createNotification(b, b.createString(r.getString("id")), b.createString(r.optString("notificationId", r.getString("id"))),
                string(b, r, "name"), r.getDouble("latitude"), r.getDouble("longitude"), r.optInt("radius", 100),
                string(b, r, "beacon"), r.optInt("major", -1), r.optInt("minor", -1), string(b, r, "message"),
                string(b, r, "data"), b.createString(r.optString("trigger", "enter")), r.optBoolean("isGeotrigger"),
                r.optInt("enterDelay"), Notification.createCooldownsVector(b, cooldowns), Notification.createTagsVector(b, tags),
                r.optBoolean("sound"), r.optBoolean("vibrate"), r.optBoolean("highPriority"), r.optBoolean("enabled", true),
                r.optBoolean("instant"), r.optBoolean("expandable"), r.optBoolean("suppressed"), r.optBoolean("hidden"));
    }

    private static int string(FlatBufferBuilder b, JSONObject r, String key) {
        return r.has(key) ? b.createString(r.optString(key)) : 0;
    }

    private static void fail(HttpExchange exchange, int status, String message) throws IOException {
        final String body = "{\"success\":false,\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}";
        reply(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Standard geohash: longitude and latitude bits interleaved, five bits a base-32 character. */
    static String geohash(double latitude, double longitude, int precision) {
        final String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        final double[] lat = {-90, 90}, lon = {-180, 180};
        final StringBuilder hash = new StringBuilder();
        int bits = 0, ch = 0;
        for (boolean even = true; hash.length() < precision; even = !even) {
            final double[] range = even ? lon : lat;
            final double value = even ? longitude : latitude, mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) { ch |= 1; range[0] = mid; } else { range[1] = mid; }
            if (++bits == 5) { hash.append(base32.charAt(ch)); bits = 0; ch = 0; }
        }
        return hash.toString();
    }

    private static String md5(String text) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", x & 0xff));
        return hex.toString();
    }
}
