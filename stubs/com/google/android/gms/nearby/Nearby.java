// Stand-in for Google Play services' Nearby: the Messages API and its entry point, NearbyMessages.
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyMessages;

public final class Nearby {
    public static final Api<MessagesOptions> MESSAGES_API = new Api<>("Nearby.MESSAGES_API");
    public static final NearbyMessages Messages = new NearbyMessages();
}
