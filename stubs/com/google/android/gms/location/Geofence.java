// Stand-in for Google Play services' Geofence: a circular region with its request id, transitions and
// expiry; Parcelable so a GeofencingEvent intent carries the triggering ones.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class Geofence implements Parcelable {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    public static final Creator<Geofence> CREATOR = new Creator<Geofence>() {
        @Override
        public Geofence createFromParcel(Parcel in) {
            return new Geofence(in.readString(), in.readDouble(), in.readDouble(), in.readFloat(), in.readInt(), in.readLong());
        }

        @Override
        public Geofence[] newArray(int size) {
            return new Geofence[size];
        }
    };

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expirationDuration;

    private Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes, long expirationDuration) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expirationDuration = expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    /** Milliseconds from adding until the geofence is dropped, or NEVER_EXPIRE. */
    public long getExpirationDuration() {
        return expirationDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(requestId);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(radius);
        out.writeInt(transitionTypes);
        out.writeLong(expirationDuration);
    }

    @Override
    public String toString() {
        return "Geofence{" + requestId + " " + latitude + "," + longitude + " r=" + radius + " t=" + transitionTypes + "}";
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        /**
         * Defaults to NEVER_EXPIRE here; Play services has no default, and its build throws
         * IllegalArgumentException until setExpirationDuration is called.
         */
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Built unchecked; Play services throws IllegalArgumentException when the request id,
            // circular region or transition types were not set.
            return new Geofence(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
        }
    }
}
