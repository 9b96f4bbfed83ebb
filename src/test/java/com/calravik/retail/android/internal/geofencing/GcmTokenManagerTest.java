/*
 * Tests GcmTokenManager's push topic and push handling. The stored push token comes from a
 * Settings proxy backed by stored[0]. The manager subscribes FirebaseMessaging to the token plus
 * "_androidv2" only when the context's resources give a gcm_defaultSenderId, and it drops the old
 * topic when the token changes. Intents carrying a "plot_v2" data entry are parsed and handed to
 * the listener.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.calravik.retail.android.JobSupport;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.Options;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The push topic follows the token; "plot_v2" pushes reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class GcmTokenManagerTest {
    /**
     * The resource id that getIdentifier returns for gcm_defaultSenderId and that getString then
     * recognises, tying the two overrides together.
     */
    private static final int SENDER_ID = 0x7f0effff;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array, so the proxy lambda sees tokens the test assigns later.
     */
    private final String[] stored = {null};
    private final Settings settings = (Settings) Proxy.newProxyInstance(Settings.class.getClassLoader(),
            new Class<?>[] {Settings.class}, (proxy, method, args) -> Options.of(stored[0])); // only getPushToken is read
    private final FirebaseMessaging messaging = FirebaseMessaging.getInstance();

    /** An app whose google-services config gives a GCM sender id. */
    private final Context appWithSender = new ContextWrapper(app) {
        private final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                return "gcm_defaultSenderId".equals(name) ? SENDER_ID : super.getIdentifier(name, type, defPackage);
            }

            @Override
            public String getString(int id) {
                return id == SENDER_ID ? "1234567890" : super.getString(id);
            }
        };

        @Override
        public Resources getResources() {
            return resources;
        }
    };

    @Before
    public void setUp() {
        // FirebaseMessaging.getInstance is shared between tests, so topics left by an earlier test
        // are removed first.
        for (String topic : messaging.getTopics()) {
            messaging.unsubscribeFromTopic(topic);
        }
    }

    @Test
    public void switchesTheTopicWhenTheTokenChanges() {
        final GcmTokenManager manager = new GcmTokenManager(appWithSender, settings);
        // A null token with nothing stored subscribes to no topic.
        manager.refreshToken(null); // no token yet
        assertTrue(messaging.getTopics().isEmpty());

        stored[0] = "old";
        // The refresh action reads the token from settings, here "old".
        manager.handleIntent(new Intent("plot.internal.gcm_refresh"), null);
        assertEquals(Collections.singleton("old_androidv2"), messaging.getTopics());
        // The new token's topic replaces the old one rather than joining it.
        manager.refreshToken("new");
        assertEquals(Collections.singleton("new_androidv2"), messaging.getTopics());

        // Without a sender id nothing is subscribed.
        messaging.unsubscribeFromTopic("new_androidv2");
        // The plain application context has no gcm_defaultSenderId resource.
        new GcmTokenManager(app, settings).refreshToken("new");
        assertTrue(messaging.getTopics().isEmpty());
    }

    @Test
    public void handsPlotV2PushesToTheListener() throws IOException {
        final GcmTokenManager manager = new GcmTokenManager(app, settings);
        final List<String> received = new ArrayList<>();
        // Records the first geohash of each parsed message; the lock argument is null throughout
        // this test.
        manager.setListener((message, lock) -> received.add(message.geohashes(0).geohash()));
        // The first payload is built by JobSupport.push with geohash u15pm; the second is a fixed
        // string that the listener must never receive.
        for (String payload : Arrays.asList(JobSupport.push("u15pm", "h1"), "bm90IGEgcHVzaA==")) {
            final HashMap<String, String> data = new HashMap<>();
            data.put("plot_v2", payload);
            manager.handleIntent(new Intent("plot.internal.gcm_service").putExtra("data", data), null);
        }
        assertEquals(Collections.singletonList("u15pm"), received);
    }
}
