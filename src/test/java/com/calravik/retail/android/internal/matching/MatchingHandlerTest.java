/*
 * Checks what MatchingHandler does after regions match. Region cooldowns hold back repeat sends.
 * Notifications can be filtered by the app, and geotriggers can be handled in place or handed to
 * the app. A click records a view and opens a landing page or the app's receiver. Regions reach
 * the handler through deliver, and the app's replies and clicks come back as intents through
 * handle. Results are read from the sent store, from the Robolectric notification manager and from
 * the recorded broadcasts. Whether the app has a receiver for an action is set in the shadow
 * package manager before delivery, and it chooses between the handler's own path and broadcasting
 * to the app.
 */
package com.calravik.retail.android.internal.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.util.NoneOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatchingHandlerTest {
    /** Stands for the app's receivers of the SDK's actions. */
    public static final class AppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the result code is set; the checks read the recorded broadcasts and do not rely
            // on this receiver running.
            setResultCode(1);
        }
    }

    private final Sdk sdk = new Sdk();
    /**
     * Its Robolectric shadow lists every notification posted during the test.
     */
    private final NotificationManager manager = sdk.context.getSystemService(NotificationManager.class);

    @After
    public void close() {
        sdk.close();
    }

    /**
     * Registers AppReceiver for the action named by the package name plus the suffix. Without
     * this, the handler takes its own path: it shows notifications itself, handles geotriggers in
     * place, or opens the landing page.
     */
    private void registerReceiver(String suffix) {
        ComponentName component = new ComponentName(sdk.context, AppReceiver.class);
        // The receiver is added only if it is not already present, so several suffixes can share
        // one component.
        shadowOf(sdk.context.getPackageManager()).addReceiverIfNotPresent(component);
        shadowOf(sdk.context.getPackageManager()).addIntentFilterForReceiver(component,
                new IntentFilter(sdk.context.getPackageName() + "." + suffix));
    }

    /**
     * The lock is released after the call, so work done under it finishes before the checks run.
     */
    private void deliver(Geofence... regions) {
        CompletionHandler lock = sdk.locks.createLock("test");
        sdk.matching.deliver(Arrays.asList(regions), lock);
        lock.release();
    }

    private void handle(Intent intent) {
        CompletionHandler lock = sdk.locks.createLock("test");
        sdk.matching.handleIntent(intent, lock);
        lock.release();
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // A notification without text shows up as "null" through String.valueOf.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Every broadcast is scanned so that the last one with the action wins; this returns null if
     * none was sent.
     */
    private Intent lastBroadcast(String suffix) {
        Intent found = null;
        for (Intent intent : shadowOf((Application) sdk.context).getBroadcastIntents()) {
            if ((sdk.context.getPackageName() + "." + suffix).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void cooldownBlocksTheRegionUntilItsSecondsHavePassed() {
        // Region c has a 60 s cooldown and no beacon fields.
        sdk.store(Sdk.region("c", 100, "enter", false, 60, NoneOption.<Integer>getInstance(),
                NoneOption.<Integer>getInstance(), false));
        deliver(sdk.stored("c"));
        // After 59 s the cooldown is still running, so the second delivery sends nothing.
        sdk.clock.now += 59_000;
        deliver(sdk.stored("c"));
        assertEquals(1, sdk.sent.getSentNotifications().size());
        // Two more seconds take the elapsed time to 61 s, past the 60 s cooldown, so the next
        // delivery sends again.
        sdk.clock.now += 2_000;
        deliver(sdk.stored("c"));
        assertEquals(2, sdk.sent.getSentNotifications().size());
        // The manager holds a single notification. Its text is the region's template with the
        // label filled in as "name c".
        assertEquals(Arrays.asList("Hello from name c"), shownTexts());
    }

    @Test
    public void filteredNotificationsWaitLockedForTheAppsSelection() {
        // With a filter receiver registered, plain notifications are offered to the app instead of
        // being shown.
        registerReceiver("plot.FilterNotifications");
        // f and g are plain enter regions; loud has sound, which lets it bypass the filter.
        sdk.store(Sdk.geofence("f", 100), Sdk.geofence("g", 100), Sdk.region("loud", 100, "enter", false, 0,
                NoneOption.<Integer>getInstance(), NoneOption.<Integer>getInstance(), true));
        deliver(sdk.stored("f"), sdk.stored("g"), sdk.stored("loud"));

        // Only the one with sound bypasses the filter.
        assertEquals(1, shownTexts().size());
        // The last filter broadcast carries the two held notifications and a lockIndex extra.
        Intent toFilter = lastBroadcast("plot.FilterNotifications");
        ArrayList<FilterableNotification> offered = toFilter.getParcelableArrayListExtra("notifications");
        assertEquals(2, offered.size());
        assertTrue(toFilter.hasExtra("lockIndex"));
        // While the app has not replied, f and g are left out of findNearestIn and only loud comes
        // back.
        assertEquals(Collections.singletonList(sdk.stored("loud")),
                sdk.regions.findNearestIn(Sdk.north(0, 10), Collections.<String>emptySet(), null));

        // The app keeps one with a new message and drops the other.
        FilterableNotification kept = offered.get(0);
        kept.setMessage("Changed");
        // The reply names the kept notification as selected and passes every offered one as all.
        Intent reply = new Intent("com.calravik.internal.showNotifications")
                .putParcelableArrayListExtra("notificationsSelected", new ArrayList<>(Collections.singletonList(kept)))
                .putParcelableArrayListExtra("notificationsAll", offered);
        handle(reply);

        assertTrue(shownTexts().contains("Changed"));
        // The manager now shows loud plus the kept notification with its new message.
        assertEquals(2, shownTexts().size());
        // After the reply, findNearestIn returns two regions instead of one.
        assertEquals(2, sdk.regions.findNearestIn(Sdk.north(0, 10), Collections.<String>emptySet(), null).size());
    }

    @Test
    public void listedNotificationWithoutMatchIdIsNeverShownTheNextSelectedIs() {
        sdk.store(Sdk.geofence("l", 100), Sdk.geofence("m", 100));
        // listed has a null match id, while matched carries "match"; both refer to stored regions
        // by their internal ids.
        FilterableNotification listed = new FilterableNotification("l", null, sdk.stored("l").internalId, "l",
                "Listed", "", "enter", "geofence");
        FilterableNotification matched = new FilterableNotification("m", "match", sdk.stored("m").internalId, "m",
                "Matched", "", "enter", "geofence");
        ArrayList<FilterableNotification> all = new ArrayList<>(Arrays.asList(listed, matched));
        // Both are selected, yet only the one with a match id is shown.
        handle(new Intent("com.calravik.internal.showNotifications")
                .putParcelableArrayListExtra("notificationsSelected", all)
                .putParcelableArrayListExtra("notificationsAll", all));
        assertEquals(Collections.singletonList("Matched"), shownTexts());
    }

    @Test
    public void geotriggerIsHandledInPlaceWithoutAHandler() {
        // Region t is a geotrigger, and no HandleGeotriggers receiver is registered.
        sdk.store(Sdk.region("t", 100, "enter", true, 0, NoneOption.<Integer>getInstance(),
                NoneOption.<Integer>getInstance(), false));
        deliver(sdk.stored("t"));
        assertTrue(shownTexts().isEmpty());
        // The geotrigger is recorded as sent with the region's label as its message, not the
        // notification template.
        SentNotification sent = sdk.sent.getSentGeotriggers().get(0);
        assertEquals("name t", sent.getMessage());
        // Without an app handler, the geotrigger is marked opened at the time of delivery.
        assertEquals(Long.valueOf(sdk.clock.now), sent.getDateOpened());
    }

    @Test
    public void geotriggerHandedToTheAppIsMarkedHandledWhenItReportsBack() {
        // With a receiver, the geotrigger is handed to the app and waits for its report.
        registerReceiver("plot.HandleGeotriggers");
        sdk.store(Sdk.region("t", 100, "enter", true, 0, NoneOption.<Integer>getInstance(),
                NoneOption.<Integer>getInstance(), false));
        deliver(sdk.stored("t"));
        // It stays unopened until the app reports back.
        assertNull(sdk.sent.getSentGeotriggers().get(0).getDateOpened());
        // While pending, region t is left out of findNearestIn.
        assertTrue(sdk.regions.findNearestIn(Sdk.north(0, 10), Collections.<String>emptySet(), null).isEmpty());

        ArrayList<Geotrigger> geotriggers = lastBroadcast("plot.HandleGeotriggers").getParcelableArrayListExtra("geotriggers");
        // The report comes 5 s later, so the opened date shows the report time rather than the
        // delivery time.
        sdk.clock.now += 5_000;
        handle(new Intent("com.calravik.internal.markGeotriggersHandled")
                .putParcelableArrayListExtra("geotriggersHandled", geotriggers)
                .putParcelableArrayListExtra("geotriggersAll", geotriggers));
        assertEquals(Long.valueOf(sdk.clock.now), sdk.sent.getSentGeotriggers().get(0).getDateOpened());
        // After the report, region t is found again.
        assertEquals(1, sdk.regions.findNearestIn(Sdk.north(0, 10), Collections.<String>emptySet(), null).size());
    }

    @Test
    public void clickRecordsTheViewOnceAndOpensTheLandingPage() throws Exception {
        sdk.store(Sdk.geofence("p", 100));
        deliver(sdk.stored("p"));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content intent holds the click intent that the handler later
        // receives.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.calravik.internal.clicked", click.getAction());

        sdk.clock.now += 1_000;
        handle(click);
        // The same click is handled twice.
        handle(click);
        // Only one notification_viewed event waits for upload, so a repeat click records no second
        // view.
        assertEquals(1, sdk.pendingEvents("notification_viewed"));
        // The opened date is the time of the clicks, 1 s after delivery.
        assertEquals(Long.valueOf(sdk.clock.now), sdk.sent.getSentNotifications().get(0).getDateOpened());
        Intent opened = shadowOf((Application) sdk.context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The landing page is the region's data URL built by Sdk.region.
        assertEquals("https://example.com/p", opened.getDataString());
        // The second click opens the page again, even though it records no view.
        assertNotNull(shadowOf((Application) sdk.context).getNextStartedActivity());
    }

    @Test
    public void clickGoesToTheAppsOpenNotificationReceiverWhenItHasOne() {
        // With an OpenNotification receiver, a click is broadcast to the app instead of opening a
        // page.
        registerReceiver("plot.OpenNotification");
        sdk.store(Sdk.geofence("o", 100));
        deliver(sdk.stored("o"));
        Intent click = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        handle(click);
        FilterableNotification opened = lastBroadcast("plot.OpenNotification").getParcelableExtra("notification");
        assertEquals("o", opened.getId());
        // The click intent does not carry isLandingPage as true.
        assertFalse(click.getBooleanExtra("isLandingPage", false));
        // No activity is started, so the landing page is not opened.
        assertNull(shadowOf((Application) sdk.context).getNextStartedActivity());
    }
}
