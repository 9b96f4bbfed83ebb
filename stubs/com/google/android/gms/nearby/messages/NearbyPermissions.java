// Stand-in for Google Play services' NearbyPermissions: the permission flags of MessagesOptions.
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
    public static final int BLE = 2;
}
