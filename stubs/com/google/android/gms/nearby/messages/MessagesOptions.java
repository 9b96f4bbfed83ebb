// Stand-in for Google Play services' Nearby MessagesOptions: the permissions (NearbyPermissions) Nearby may use.
// The stand-in asks for none, so it keeps none.
package com.google.android.gms.nearby.messages;

public final class MessagesOptions {
    private MessagesOptions() {
    }

    public static final class Builder {
        public Builder setPermissions(int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
