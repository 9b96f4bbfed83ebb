// Stand-in for Google Play services' Nearby IBeaconId: an iBeacon's proximity UUID, major and minor, read
// from or written to the 20 content bytes of a beacon Message.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Unlike Play services' IBeaconId, which compares by UUID, major and minor, this stub keeps
 * Object's equals and hashCode, so two ids with the same values are not equal and do not match as
 * map or set keys.
 */
public final class IBeaconId {
    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    public IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message) {
        if (!Message.MESSAGE_NAMESPACE_RESERVED.equals(message.getNamespace())
                || !Message.MESSAGE_TYPE_I_BEACON_ID.equals(message.getType())) {
            throw new IllegalArgumentException("Not an iBeacon message: " + message.getNamespace() + "/" + message.getType());
        }
        final ByteBuffer content = ByteBuffer.wrap(message.getContent());
        return new IBeaconId(new UUID(content.getLong(), content.getLong()), content.getShort(), content.getShort());
    }

    Message toMessage() {
        final ByteBuffer content = ByteBuffer.allocate(20)
                .putLong(proximityUuid.getMostSignificantBits())
                .putLong(proximityUuid.getLeastSignificantBits())
                .putShort(major)
                .putShort(minor);
        return new Message(content.array(), Message.MESSAGE_NAMESPACE_RESERVED, Message.MESSAGE_TYPE_I_BEACON_ID);
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "IBeaconId{" + proximityUuid + ", " + (major & 0xffff) + ", " + (minor & 0xffff) + "}";
    }
}
