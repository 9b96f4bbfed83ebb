/*
 * Keeps the device subscribed to a Firebase Cloud Messaging topic built from the push token, and
 * turns incoming push intents into messages for the trigger listener. A refresh action
 * resubscribes using the stored token. A service action parses the payload under the plot_v2 key
 * and forwards it to the listener. Subscription goes ahead only when the app's resources define a
 * sender id, and messaging failures are logged rather than thrown. setListener has to be called
 * before a service intent arrives, because handleIntent forwards parsed messages to that listener.
 */
package com.calravik.retail.android.internal.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.location.PushTokenSource;
import com.calravik.retail.android.internal.location.TriggerListener;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class GcmTokenManager implements IntentReceiver, PushTokenSource {
    private static final String REFRESH_ACTION = "plot.internal.gcm_refresh";
    private static final String SERVICE_ACTION = "plot.internal.gcm_service";

    private final Context context;
    private Settings settings;
    /**
     * Receives parsed push messages from handleIntent and is set through setListener.
     */
    private TriggerListener listener;

    public GcmTokenManager(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void refreshToken(String gcmToken) { 
        Option<String> maybeCurrentToken = settings.getPushToken();
        try {
            // A null token means reuse the stored one, which is how the refresh action
            // resubscribes. With neither token available there is nothing to do.
            if (gcmToken == null) {
                if (maybeCurrentToken.isAbsent()) {
                    return;
                }
                gcmToken = maybeCurrentToken.get();
            }
            Option<String> maybeSenderId = this.getSenderId();
            // Without a gcm_defaultSenderId string resource, no subscription is attempted.
            if (maybeSenderId.isAbsent()) {
                return;
            }

            // When the stored token differs from the new one, the old token's topic is left first.
            // For old token abc and new token xyz, this unsubscribes abc_androidv2 and then
            // subscribes xyz_androidv2.
            if (!maybeCurrentToken.isAbsent() && !maybeCurrentToken.get().equals(gcmToken)) {
                try {
                    if (!maybeCurrentToken.isAbsent()) {
                        String oldToken = maybeCurrentToken.get();
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(buildTopic(oldToken));
                    }
                } catch (Exception e) {
                    Logger.logDebug(this.context, "Gcm", "Failed to unsubscribe from topic: %s", e.getMessage());
                }
            }
            // Subscribes even when the token is unchanged. A failure here is only logged at debug
            // level.
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(buildTopic(gcmToken));
            } catch (Exception e) {
                Logger.logDebug(this.context, "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
            }
        } catch (Exception e) {
            Logger.logError(this.context, "Gcm", "Failed to complete gcm token refresh.", e);
        }
    }

    @Override
    public void setListener(TriggerListener listener) {
        this.listener = listener;
    }

    private Option<String> getSenderId() {
        try {
            final Resources resources = context.getResources();
            // The resource is looked up by name at runtime. A missing resource gives identifier 0,
            // and getString then throws Resources.NotFoundException, which is handled below.
            final int senderIdResId = resources.getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
            final String senderId = resources.getString(senderIdResId);
            return new Present<>(senderId);
        }
        catch (Resources.NotFoundException e) {
            Logger.logDebug(this.context, "Gcm", "No config file found for GCM. QuickSync disabled.");
            return NoneOption.getInstance();
        }
        catch (Exception e) {
            Logger.logError(this.context, "Gcm", "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.", e);
            return NoneOption.getInstance();
        }
    }

    private static String buildTopic(String token) {
        return token + "_androidv2";
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList(REFRESH_ACTION, SERVICE_ACTION);
    }

    @Override
    public void handleIntent(Intent intent, CompletionHandler completion) {
        final String action = intent.getAction();
        if (SERVICE_ACTION.equals(action)) {
            // The push fields arrive as a serialized map in the data extra, and the cast to Map is
            // unchecked.
            @SuppressWarnings("unchecked")
            final Map<String, String> data = (Map<String, String>) intent.getSerializableExtra("data");
            final String message = data.get("plot_v2");
            // A payload that cannot be parsed gives an absent option and never reaches the
            // listener.
            final Option<PushMessage> maybePush = MessageMarshaller.parseMessage(this.context, message);
            if (!maybePush.isAbsent()) {
                this.listener.onMessage(maybePush.get(), completion);
            }
        } else if (REFRESH_ACTION.equals(action)) {
            this.refreshToken(null);
        }
    }
}
