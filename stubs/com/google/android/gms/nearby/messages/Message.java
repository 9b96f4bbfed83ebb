// Stand-in for Google Play services' Nearby Message: content bytes with a namespace and type; an iBeacon
// sighting is a message of the reserved namespace and type MESSAGE_TYPE_I_BEACON_ID.
package com.google.android.gms.nearby.messages;

public final class Message {
    public static final String MESSAGE_NAMESPACE_RESERVED = "__reserved_namespace";
    public static final String MESSAGE_TYPE_I_BEACON_ID = "__i_beacon_id";

    private final byte[] content;
    private final String namespace;
    private final String type;

    public Message(byte[] content, String namespace, String type) {
        this.content = content.clone();
        this.namespace = namespace;
        this.type = type;
    }

    public byte[] getContent() {
        return content.clone();
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }
}
