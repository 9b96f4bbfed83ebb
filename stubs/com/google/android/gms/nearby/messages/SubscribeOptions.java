// Stand-in for Google Play services' Nearby SubscribeOptions: a subscription's message filter. Sightings are
// reported by the host, so the scan strategy changes nothing.
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {
    private final MessageFilter filter;

    private SubscribeOptions(MessageFilter filter) {
        this.filter = filter;
    }

    public MessageFilter getFilter() {
        return filter;
    }

    public static final class Builder {
        /**
         * If no filter is set, it stays null and NearbyMessages delivers nothing. Play services
         * defaults to MessageFilter.INCLUDE_ALL_MY_TYPES.
         */
        private MessageFilter filter;

        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(filter);
        }
    }
}
