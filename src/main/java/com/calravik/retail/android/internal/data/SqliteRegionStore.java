/*
 * Caches the regions the server sent, grouped by geohash cell, and answers the proximity lookups
 * made on each location or beacon match. store replaces one cell's regions and its content hash
 * inside a transaction, and getCells reports the held cells with their hashes. Every lookup goes
 * through query, which rebuilds Geofence objects from rows, including the JSON-encoded cooldowns
 * and tags. The results are then filtered by kind, with a NULL uuid for geographic regions and a
 * non-NULL one for beacons, and by the locked flag that setLocked writes. Finally they are sorted
 * by distance to the region edge.
 */
package com.calravik.retail.android.internal.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeohashCell;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.notifications.Callbacks;
import com.calravik.retail.android.internal.repository.BeaconRepository;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The regions and cells tables. A region is in range when its edge is within the location's
 * accuracy, and at least REACH meters, of the location; lookups order by distance to the edge.
 */
public final class SqliteRegionStore implements NotificationRepository, BeaconRepository {
    /** Meters beyond a region's edge that still count as in range. */
    public static final double REACH = 250;
    private final SQLiteDatabase db;

    public SqliteRegionStore(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void store(GeohashCell cell, Collection<Geofence> regions) {
        // If any statement throws, endTransaction runs without setTransactionSuccessful and rolls
        // everything back, so the cell keeps its earlier regions and hash instead of being left
        // half replaced.
        db.beginTransaction();
        try {
            // The old rows go first so that regions dropped from the cell do not linger; an empty
            // collection leaves the cell held but with no regions.
            db.execSQL("DELETE FROM regions WHERE geohash = ?", new Object[]{cell.geohash});
            // This hash is what DataUpdateController.matches compares against a quick sync push to
            // decide whether the cell changed.
            db.execSQL("INSERT OR REPLACE INTO cells (geohash, hash) VALUES (?, ?)", new Object[]{cell.geohash, cell.hash});
            for (Geofence r : regions) {
                ContentValues v = new ContentValues();
                v.put("geohash", cell.geohash);
                v.put("id", r.id);
                v.put("notification_id", r.notificationId);
                v.put("name", r.name);
                v.put("latitude", r.coordinate.getLatitude());
                v.put("longitude", r.coordinate.getLongitude());
                v.put("radius", r.radius);
                // Absent options are written as NULL; a NULL uuid is what every lookup uses to
                // tell geographic regions from beacon regions.
                v.put("uuid", r.beacon.isAbsent() ? null : r.beacon.get().toString());
                v.put("major", r.major.isAbsent() ? null : r.major.get());
                v.put("minor", r.minor.isAbsent() ? null : r.minor.get());
                v.put("message", r.message);
                v.put("data", r.data);
                v.put("trigger", r.trigger);
                v.put("geotrigger", r.isGeotrigger);
                v.put("enter_delay", r.enterDelay);
                // Each cooldown becomes a two-element array, so a 60-second cooldown keyed "x" is
                // stored as [["x",60]]; query reads element 0 as the key and element 1 as the
                // seconds.
                JSONArray cooldowns = new JSONArray();
                for (Cooldown cooldown : r.cooldowns) {
                    cooldowns.put(new JSONArray().put(cooldown.key).put(cooldown.seconds));
                }
                v.put("cooldowns", cooldowns.toString());
                v.put("tags", new JSONArray(r.tags).toString());
                v.put("sound", r.sound);
                v.put("vibrate", r.vibrate);
                v.put("high_priority", r.highPriority);
                v.put("enabled", r.enabled);
                v.put("instant", r.instant);
                v.put("expandable", r.expandable);
                v.put("suppressed", r.suppressed);
                v.put("hidden", r.hidden);
                // insertOrThrow throws on failure, which skips setTransactionSuccessful.
                // internal_id and locked are not written, so their values come from the table.
                db.insertOrThrow("regions", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<GeohashCell> getCells() {
        List<GeohashCell> cells = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT geohash, hash FROM cells", null)) {
            while (c.moveToNext()) {
                cells.add(new GeohashCell(c.getString(0), c.getString(1)));
            }
        }
        return cells;
    }

    private static boolean bool(Cursor c, String column) {
        // Any nonzero integer reads as true, matching the booleans that ContentValues stores.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }

    private static Option<Integer> optInt(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // isNull is checked before getInt so that a missing major or minor comes back absent
        // instead of being read as a number.
        return c.isNull(i) ? NoneOption.<Integer>getInstance() : new Present<>(c.getInt(i));
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * where is concatenated into the SQL; every caller shown passes a fixed clause and puts
     * varying values in args as ? bindings.
     */
    private List<Geofence> query(String where, String... args) {
        List<Geofence> regions = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT * FROM regions WHERE " + where, args)) {
            while (c.moveToNext()) {
                List<Cooldown> cooldowns = new ArrayList<>();
                // The cooldowns JSON has the [[key, seconds], ...] shape written by store.
                JSONArray array = new JSONArray(str(c, "cooldowns"));
                for (int i = 0; i < array.length(); i++) {
                    cooldowns.add(new Cooldown(array.getJSONArray(i).getString(0), array.getJSONArray(i).getInt(1)));
                }
                List<String> tags = new ArrayList<>();
                array = new JSONArray(str(c, "tags"));
                for (int i = 0; i < array.length(); i++) {
                    tags.add(array.getString(i));
                }
                // A NULL uuid becomes NoneOption; text that is not in UUID form makes
                // UUID.fromString throw.
                String uuid = str(c, "uuid");
                regions.add(new Geofence(c.getInt(c.getColumnIndexOrThrow("internal_id")), str(c, "id"),
                        str(c, "notification_id"), str(c, "name"),
                        new Coordinate(c.getDouble(c.getColumnIndexOrThrow("latitude")),
                                c.getDouble(c.getColumnIndexOrThrow("longitude"))),
                        c.getInt(c.getColumnIndexOrThrow("radius")),
                        uuid == null ? NoneOption.<UUID>getInstance() : new Present<>(UUID.fromString(uuid)),
                        optInt(c, "major"), optInt(c, "minor"), str(c, "message"), str(c, "data"),
                        str(c, "trigger"), bool(c, "geotrigger"), c.getInt(c.getColumnIndexOrThrow("enter_delay")),
                        cooldowns, tags, bool(c, "sound"), bool(c, "vibrate"), bool(c, "high_priority"),
                        bool(c, "enabled"), bool(c, "instant"), bool(c, "expandable"), bool(c, "suppressed"),
                        bool(c, "hidden")));
            }
        } catch (JSONException e) {
            // One row with bad JSON ends the whole lookup rather than being skipped.
            throw new IllegalStateException(e);
        }
        return regions;
    }

    private static double edgeDistance(Geofence region, Coordinate location) {
        // The result is negative inside the circle: a point 30 m from the centre of a 100 m region
        // gives -70, so regions that contain the location sort first.
        return GeoDistance.distanceBetween(region.coordinate, location) - region.radius;
    }

    private static List<Geofence> sortByDistance(List<Geofence> regions, final Coordinate location) {
        Collections.sort(regions, new Comparator<Geofence>() {
            @Override
            public int compare(Geofence a, Geofence b) {
                // Sorting is by edge, not centre: a 500 m region whose centre is 600 m away (edge
                // 100) comes before a 50 m region whose centre is 200 m away (edge 150).
                return Double.compare(edgeDistance(a, location), edgeDistance(b, location));
            }
        });
        return regions;
    }

    /** Regions of one kind in range of the location or with one of the ids, nearest first. */
    private List<Geofence> inRange(GeoLocation location, boolean beacons, Collection<String> ids) {
        // Example: an accuracy of 40 gives a reach of 250 and an accuracy of 600 gives 600; a
        // region whose centre is 300 m away with radius 100 has an edge distance of 200 and is in
        // range.
        double reach = Math.max(REACH, location.accuracy);
        List<Geofence> found = new ArrayList<>();
        // Locked regions are always left out, and the beacons flag chooses beacon regions (uuid
        // set) or geographic ones.
        for (Geofence region : query("locked = 0 AND uuid IS " + (beacons ? "NOT NULL" : "NULL"))) {
            // A region whose id is in ids is kept however far away it is.
            if (ids.contains(region.id) || edgeDistance(region, location) <= reach) {
                found.add(region);
            }
        }
        return sortByDistance(found, location);
    }

    @Override
    public List<Geofence> findNearestIn(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback) {
        // findNearestIn and getMatchingGeofences return geographic regions, while the two beacon
        // lookups below pass true.
        return inRange(location, false, ids);
    }

    @Override
    public List<Geofence> getMatchingGeofences(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback) {
        return inRange(location, false, ids);
    }

    @Override
    public List<Geofence> findNearest(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback) {
        return inRange(location, true, ids);
    }

    @Override
    public List<Geofence> findDwelling(GeoLocation location, Set<String> ids, Callbacks.LocationsCallback callback) {
        return inRange(location, true, ids);
    }

    @Override
    public List<Geofence> findNearest(GeoLocation location, int max, boolean includeLocked, Collection<String> ids,
                                       Callbacks.LocationsCallback callback) {
        // Only geographic regions are considered, and includeLocked drops the locked filter.
        // Sorting happens before counting, so max keeps the nearest: with sorted regions A, B, C,
        // D, max 2 and ids {D}, the result is A, B, D.
        List<Geofence> regions = sortByDistance(query((includeLocked ? "" : "locked = 0 AND ") + "uuid IS NULL"), location);
        List<Geofence> found = new ArrayList<>();
        for (Geofence region : regions) {
            // With max 0 or below, only the regions named in ids are returned.
            if (found.size() < max || ids.contains(region.id)) {
                found.add(region);
            }
        }
        return found;
    }

    @Override
    public List<Geofence> findNearby(GeoLocation location, int max, boolean includeLocked, Set<String> ids,
                                      Callbacks.LocationsCallback callback) {
        return findNearest(location, max, includeLocked, ids, callback);
    }

    @Override
    public Option<Coordinate> getNearest(GeoLocation location) {
        // Locked regions count here as well; the result is the centre of the geographic region
        // whose edge is nearest, or absent when none is stored.
        List<Geofence> regions = sortByDistance(query("uuid IS NULL"), location);
        return regions.isEmpty() ? NoneOption.<Coordinate>getInstance() : new Present<>(regions.get(0).coordinate);
    }

    @Override
    public List<Geofence> findByIds(Collection<Integer> internalIds) {
        List<Geofence> found = new ArrayList<>();
        for (Integer internalId : internalIds) {
            // One query runs per id and results follow the input order; an unknown id adds
            // nothing, and a repeated id adds its region twice.
            found.addAll(query("internal_id = ?", internalId.toString()));
        }
        return found;
    }

    @Override
    public void setLocked(Set<Integer> internalIds, boolean locked) {
        for (Integer internalId : internalIds) {
            // Locked regions are skipped by inRange, and by findNearest unless includeLocked is
            // set; the flag is stored as 1 or 0, one statement per id.
            db.execSQL("UPDATE regions SET locked = ? WHERE internal_id = ?", new Object[]{locked ? 1 : 0, internalId});
        }
    }
}
