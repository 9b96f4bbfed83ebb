/*
 * Tests two location schedulers against Robolectric shadows. LocationScheduler keeps a single
 * broadcast alarm to PlotBroadcastHandler, with its delay taken from LocationIntervalCalculator.
 * FallbackLocationScheduler keeps an hourly repeating alarm whose firing asks LocationService for
 * a fix and runs its handler only when a fix arrives. In both, a fired alarm's saved intent is fed
 * back through handleIntent with a TestLock. The lock's held count shows whether that work still
 * holds it.
 */
package com.calravik.retail.android.internal.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.TestLock;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.data.DefaultClock;
import com.calravik.retail.android.internal.data.SharedPreferencesSettings;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.data.PrefsLocationStore;
import com.calravik.retail.android.internal.matching.LocationIntervalCalculator;
import com.calravik.retail.android.internal.matching.Sdk;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.util.LocationPermissions;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The next-location alarm and the hourly fallback SLC with its LocationManager request. */
@RunWith(RobolectricTestRunner.class)
public class LocationSchedulingTest {
    /**
     * Passed to every scheduler call; held.get() is read after handleIntent to see whether the
     * work has finished with the lock.
     */
    private final TestLock lock = new TestLock();
    private Context context;
    private ShadowAlarmManager alarms;
    private AlarmScheduler alarmScheduler;
    private PendingIntentFactory intents;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmScheduler = new AlarmScheduler(context);
        intents = new PendingIntentFactory(context);
    }

    // The only alarm set, which must be a broadcast to PlotBroadcastHandler.
    private ScheduledAlarm onlyAlarm() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        final ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(PlotBroadcastHandler.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    private static long in(long seconds) {
        return SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(seconds);
    }

    @Test
    public void nextLocationUpdateIsScheduledFromTheInterval() {
        final Sdk sdk = new Sdk();
        sdk.store(Sdk.geofence("g", 100));
        final PrefsLocationStore fixes = new PrefsLocationStore(context, sdk.clock);
        // 10 m/s between two fixes 100 s apart.
        fixes.storeLocation(Sdk.north(20_000, 20));
        // 20 000 − 19 000 = 1000 m covered in 100 000 ms gives the 10 m/s the calculator sees.
        sdk.clock.now += 100_000;
        fixes.storeLocation(Sdk.north(19_000, 20));
        final LocationIntervalCalculator intervals = new LocationIntervalCalculator(
                fixes, sdk.regions, sdk.dwell, sdk.cooldowns, sdk.clock, sdk.dwell);
        final LocationScheduler scheduler = new LocationScheduler(new DefaultClock(),
                new SharedPreferencesSettings(context), alarmScheduler, intents, intervals, context, () -> null);

        // Nearer the geofence, the next update comes sooner; without a location, at the maximum.
        for (double metersNorth : new double[] {4_500, 1_500}) {
            final Option<GeoLocation> here = new Present<>(Sdk.north(metersNorth, 20));
            scheduler.handleLocations(here, NoneOption.getInstance(), NoneOption.getInstance(), lock);
            // The test expects the interval rounded up to whole seconds, so an interval of 42.3
            // gives an alarm 43 s out.
            final long seconds = (long) Math.ceil(intervals.getInterval(here));
            // Both positions must come out under 600 s, which is what tells this alarm apart from
            // the one set without a location below.
            assertTrue(seconds < 600);
            assertEquals(in(seconds), onlyAlarm().triggerAtTime);
        }
        // setCallback on its own replaces the location-based alarm with one 600 s out.
        scheduler.setCallback(lock);
        assertEquals(in(600), onlyAlarm().triggerAtTime);

        // The fired alarm's intent reaches the trigger listener.
        final AtomicInteger triggered = new AtomicInteger();
        scheduler.setTriggerListener(handler -> triggered.incrementAndGet());
        final Intent fired = shadowOf(onlyAlarm().operation).getSavedIntent();
        assertTrue(scheduler.getActions().contains(fired.getAction()));
        // The saved intent of the pending alarm, handed back to handleIntent, must run the trigger
        // listener exactly once.
        scheduler.handleIntent(fired, lock);
        assertEquals(1, triggered.get());
        sdk.close();
    }

    @Test
    public void hourlyFallbackSlcReachesTheTriggerOnlyWithALocation() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before LocationService and LocationPermissions are built on
        // this context.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final ShadowLocationManager shadowLocations = shadowOf(locationManager);
        final DefaultClock clock = new DefaultClock();
        final LocationService locations = new LocationService(locationManager, context,
                new LocationFilter(clock, 60), new DeviceState(context), new LocationPermissions(context), false, 5);
        final FallbackLocationScheduler slc = new FallbackLocationScheduler(context, intents,
                new SharedPreferencesSettings(context), alarmScheduler, () -> null, locations);
        final CountDownLatch triggered = new CountDownLatch(1);
        slc.setHandler(handler -> triggered.countDown());

        // The first firing is one hour out, and the alarm then repeats every 3 600 000 ms.
        slc.startMonitoring(0, lock);
        final ScheduledAlarm alarm = onlyAlarm();
        assertEquals(TimeUnit.HOURS.toMillis(1), alarm.interval);
        assertEquals(in(3600), alarm.triggerAtTime);
        final Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(slc.getActions().contains(fired.getAction()));

        // Location off: the request ends empty, nothing is triggered and the lock is released.
        shadowLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(false, locations.isLocationEnabled());
        // A count still at 1 means the handler did not run. A held count of 0 means the failed
        // request gave the lock back.
        slc.handleIntent(fired, lock);
        assertEquals(1, triggered.getCount());
        assertEquals(0, lock.held.get());

        // With a fix from the LocationManager the trigger runs.
        shadowLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(locations.isLocationEnabled());
        // With GPS on, handleIntent returns while the location request is still pending, so the
        // lock stays held (count 1) until a fix comes.
        slc.handleIntent(fired, lock);
        assertEquals(1, lock.held.get());
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.0);
        fix.setLongitude(4.0);
        fix.setAccuracy(20);
        // The fix is stamped with the current time of the clock that the LocationFilter was given.
        fix.setTime(clock.now().getTime());
        shadowLocations.simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the pending request's listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(triggered.await(5, TimeUnit.SECONDS));
        // Polls for up to 50 × 20 ms = 1 s, because the lock may be released only after the
        // handler has already counted the latch down.
        for (int i = 0; i < 50 && lock.held.get() != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, lock.held.get());
        // Once the fix is delivered, the request has unregistered its listener from the
        // LocationManager.
        assertTrue(shadowLocations.getLocationUpdateListeners().isEmpty());

        // stopMonitoring cancels the hourly alarm.
        slc.stopMonitoring(lock);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
