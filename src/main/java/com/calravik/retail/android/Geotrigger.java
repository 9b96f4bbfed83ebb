/*
 * Holds one matched geotrigger for the app's handler and is immutable once built. Like
 * FilterableNotification, it crosses a Parcel field by field in one fixed order. Its equals and
 * hashCode use only internalId, id and matchId, and it reuses FilterableNotification.equal for
 * null-safe string comparison.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/** A matched geotrigger, handed to the app's geotrigger handler. */
public final class Geotrigger implements Parcelable {
    private final String id;
    private final String matchId;
    private final int internalId;
    private final String geofenceId;
    private final String name;
    private final String data;
    private final String trigger;
    private final String regionType;

    public Geotrigger(String id, String matchId, int internalId, String geofenceId, String name, String data,
                      String trigger, String regionType) {
        this.id = id;
        this.matchId = matchId;
        this.internalId = internalId;
        this.geofenceId = geofenceId;
        this.name = name;
        this.data = data;
        this.trigger = trigger;
        this.regionType = regionType;
    }

    Geotrigger(Parcel in) {
        // Reads in the exact order that writeToParcel writes: two strings, then the int
        // internalId, then five strings. Reordering one side alone assigns values to the wrong
        // fields.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    /** "enter" or "exit". */
    public String getTrigger() {
        return trigger;
    }

    /** "geofence" or "beacon". */
    public String getRegionType() {
        return regionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(matchId);
        out.writeInt(internalId);
        out.writeString(geofenceId);
        out.writeString(name);
        out.writeString(data);
        out.writeString(trigger);
        out.writeString(regionType);
    }

    public static final Parcelable.Creator<Geotrigger> CREATOR = new Parcelable.Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in);
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Name and data do not take part, so two objects for the same match are equal even if
        // their text differs. A null argument is never equal, because instanceof fails on null.
        if (!(o instanceof Geotrigger)) return false;
        Geotrigger other = (Geotrigger) o;
        return internalId == other.internalId && FilterableNotification.equal(id, other.id)
                && FilterableNotification.equal(matchId, other.matchId);
    }

    @Override
    public int hashCode() {
        // Uses the same formula as FilterableNotification.hashCode over the fields that equals
        // compares. With internalId 0 and both id and matchId null, it gives 0.
        return (internalId * 31 + (id == null ? 0 : id.hashCode())) * 31 + (matchId == null ? 0 : matchId.hashCode());
    }

    @Override
    public String toString() {
        // internalId, geofenceId, trigger and regionType are left out of the text.
        return "Geotrigger{id=" + id + ", matchId=" + matchId + ", name=" + name + ", data=" + data + "}";
    }
}
