// Stand-in for Google Play services' Nearby MessageFilter: the iBeacon ids a subscription wants; a null
// major or minor matches any.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unlike Play services' MessageFilter, this stub only supports includeIBeaconIds, with no
 * namespaced types, Eddystone UIDs or INCLUDE_ALL_MY_TYPES; a filter built with no ids matches no
 * beacon.
 */
public final class MessageFilter {
    private final List<IBeaconPattern> iBeaconIds;

    private MessageFilter(List<IBeaconPattern> iBeaconIds) {
        this.iBeaconIds = new ArrayList<>(iBeaconIds);
    }

    boolean matches(IBeaconId beacon) {
        for (IBeaconPattern pattern : iBeaconIds) {
            if (pattern.proximityUuid.equals(beacon.getProximityUuid())
                    && (pattern.major == null || pattern.major == beacon.getMajor())
                    && (pattern.minor == null || pattern.minor == beacon.getMinor())) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<IBeaconPattern> iBeaconIds = new ArrayList<>();

        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            iBeaconIds.add(new IBeaconPattern(proximityUuid, major, minor));
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(iBeaconIds);
        }
    }

    private static final class IBeaconPattern {
        final UUID proximityUuid;
        final Short major;
        final Short minor;

        IBeaconPattern(UUID proximityUuid, Short major, Short minor) {
            this.proximityUuid = proximityUuid;
            this.major = major;
            this.minor = minor;
        }
    }
}
