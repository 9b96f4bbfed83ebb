package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.notifications.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plot.loadConfiguration stores the configuration, enables the SDK and tracks the app's activities. */
@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    private static void settle(ServiceRegistry registry) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        registry.deviceState.post(new Callback() {
            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void storesTheConfigurationEnablesAndTracksActivities() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final PlotConfiguration configuration = new PlotConfiguration("token-1");
        configuration.setDebug(true);
        configuration.setMaxGeofencesMonitored(20);
        Plot.loadConfiguration(context, configuration, false, true);
        final ServiceRegistry registry = ServiceRegistry.get(context);
        settle(registry);

        assertEquals("token-1", registry.settings.getPublicToken().get());
        assertEquals(true, registry.settings.getDebugMode().get());
        assertEquals(20, (int) registry.settings.getMaxGeofences().get());
        assertEquals(true, registry.settings.getServiceEnabled().get());

        Robolectric.buildActivity(Activity.class).setup();
        settle(registry);
        final Set<String> types = new HashSet<>();
        for (Event event : registry.eventLogger.getPendingEvents()) {
            types.add(event.type);
        }
        assertTrue(types.toString(), types.contains("enable_service"));
        assertTrue(types.toString(), types.contains("app_in_foreground"));
    }
}
