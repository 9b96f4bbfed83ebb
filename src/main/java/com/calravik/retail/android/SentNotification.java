/*
 * Immutable record of a delivered notification or geotrigger, passed to the app as a Parcelable.
 * Its fields cross a Parcel in one fixed order. dateSent is a primitive long and dateOpened a
 * nullable Long, so the two use different Parcel calls. Unlike FilterableNotification and
 * Geotrigger, it defines no equals or hashCode, so instances compare by identity.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification or geotrigger that was sent, with when it was sent and when it was opened
 * (a notification) or handled (a geotrigger).
 */
public final class SentNotification implements Parcelable {
    private final String id;
    private final String matchId;
    private final String geofenceId;
    private final String message;
    private final String data;
    private final String trigger;
    private final String regionType;
    private final long dateSent;
    private final Long dateOpened;

    public SentNotification(String id, String matchId, String geofenceId, String message, String data,
                            String trigger, String regionType, long dateSent, Long dateOpened) {
        this.id = id;
        this.matchId = matchId;
        this.geofenceId = geofenceId;
        this.message = message;
        this.data = data;
        this.trigger = trigger;
        this.regionType = regionType;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
    }

    SentNotification(Parcel in) {
        // dateOpened is read with readValue to match writeValue, because readLong and writeLong
        // cannot carry null.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readLong(), (Long) in.readValue(Long.class.getClassLoader()));
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    /** The message of a notification, the name of a geotrigger. */
    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getTrigger() {
        return trigger;
    }

    public String getRegionType() {
        return regionType;
    }

    /** Milliseconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    /** Milliseconds since the epoch, or null while not opened or handled. */
    public Long getDateOpened() {
        return dateOpened;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(matchId);
        out.writeString(geofenceId);
        out.writeString(message);
        out.writeString(data);
        out.writeString(trigger);
        out.writeString(regionType);
        // Written as a primitive, because dateSent always has a value.
        out.writeLong(dateSent);
        // writeValue records a type tag before the value, so a null dateOpened comes back as null.
        out.writeValue(dateOpened);
    }

    public static final Parcelable.Creator<SentNotification> CREATOR = new Parcelable.Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in);
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };

    @Override
    public String toString() {
        // Only the identifying fields and both dates are shown.
        return "SentNotification{id=" + id + ", matchId=" + matchId + ", dateSent=" + dateSent + ", dateOpened=" + dateOpened + "}";
    }
}
