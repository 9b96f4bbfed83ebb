/*
 * Carries one pending notification match between the SDK and the app's filter. All fields except
 * message and data are fixed at construction, and the two setters are how the filter's edits come
 * back. The class is Parcelable, so the fields cross a Parcel in one fixed order that
 * writeToParcel and the Parcel constructor must share. Its identity in equals and hashCode rests
 * only on internalId, id and matchId, so a filtered copy still matches the original.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification about to be shown. It is handed to the app's notification filter, which may
 * change its message and data before it is shown.
 */
public final class FilterableNotification implements Parcelable {
    private final String id;
    private final String matchId;
    private final int internalId;
    private final String geofenceId;
    /**
     * Not final, because the filter may replace it through setMessage.
     */
    private String message;
    private String data;
    private final String trigger;
    private final String regionType;

    public FilterableNotification(String id, String matchId, int internalId, String geofenceId, String message,
                                  String data, String trigger, String regionType) {
        this.id = id;
        this.matchId = matchId;
        this.internalId = internalId;
        this.geofenceId = geofenceId;
        this.message = message;
        this.data = data;
        this.trigger = trigger;
        this.regionType = regionType;
    }

    FilterableNotification(Parcel in) {
        // Reads in writeToParcel's order, with internalId as the one int among the strings. A
        // change to either method must be mirrored in the other, or the fields shift.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    /** The notification's id. */
    public String getId() {
        return id;
    }

    /** Id of this one match of the notification. */
    public String getMatchId() {
        return matchId;
    }

    public int getInternalId() {
        return internalId;
    }

    /** Id of the geofence or beacon region that matched. */
    public String getGeofenceId() {
        return geofenceId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The action data: a URI, or "" to open the app. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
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
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(matchId);
        out.writeInt(internalId);
        out.writeString(geofenceId);
        out.writeString(message);
        out.writeString(data);
        out.writeString(trigger);
        out.writeString(regionType);
    }

    public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };

    /** The same match of the same notification, whatever the filter changed. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilterableNotification)) return false;
        FilterableNotification other = (FilterableNotification) o;
        // Message and data are left out. For example, two copies with internalId 7 and the same id
        // and matchId but different messages are equal.
        return internalId == other.internalId && equal(id, other.id) && equal(matchId, other.matchId);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal objects hash alike, and a
        // null string counts as 0. With internalId 2, an id hash of 5 and a null matchId:
        // (2*31+5)*31+0 = 2077.
        return (internalId * 31 + (id == null ? 0 : id.hashCode())) * 31 + (matchId == null ? 0 : matchId.hashCode());
    }

    static boolean equal(Object a, Object b) {
        // Null-safe equality, shared with Geotrigger, in which two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "FilterableNotification{id=" + id + ", matchId=" + matchId + ", message=" + message + ", data=" + data + "}";
    }
}
