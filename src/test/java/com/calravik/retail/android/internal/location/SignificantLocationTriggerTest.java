/*
 * Tests the movement check in SignificantLocationTrigger's handleLocationUpdate through an
 * anonymous subclass whose monitoring and intent methods do nothing. Settings is a proxy that
 * answers getLastLocation with the mutable field last, so the test can move the stored coordinate
 * between calls. The handler collects the completion handlers it receives.
 */
package com.calravik.retail.android.internal.location;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.content.Intent;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SignificantLocationTriggerTest {
    private Option<Coordinate> last = NoneOption.getInstance();
    private final CompletionHandler lock = (CompletionHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CompletionHandler.class}, (p, m, a) -> null);
    private final List<CompletionHandler> triggered = new ArrayList<>();
    /**
     * The Settings proxy returns null for every call other than getLastLocation.
     */
    private final SignificantLocationTrigger trigger = new SignificantLocationTrigger(new ContextWrapper(null),
            (Settings) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Settings.class},
                    (p, m, a) -> m.getName().equals("getLastLocation") ? last : null)) {
        public Collection<String> getActions() { return null; }
        public void handleIntent(Intent intent, CompletionHandler lock) { }
        public void startMonitoring(int radius, CompletionHandler completion) { }
        public void stopMonitoring(CompletionHandler completion) { }
    };

    private boolean moved(double latitude) {
        triggered.clear();
        trigger.handleLocationUpdate(new Present<>(new GeoLocation(latitude, 0, 10)), lock);
        // True when the handler was called for this one update.
        return !triggered.isEmpty();
    }

    @Test
    public void triggersOnFirstFixAndOnMovesOfMoreThan50Meters() {
        trigger.setHandler(triggered::add);
        // With no last location the first fix triggers, and the handler receives the same lock
        // object that was passed in.
        assertTrue(moved(0));
        assertSame(lock, triggered.get(0));
        // One degree of latitude is about 111.2 km, so 0.000454 degrees is about 50.5 m and
        // 0.000445 about 49.5 m, which places the 50 m threshold between the two moves.
        last = new Present<>(new Coordinate(0, 0));
        assertTrue(moved(0.000454)); // 50.5 m
        assertFalse(moved(0.000445)); // 49.5 m
        // An absent location never triggers.
        trigger.handleLocationUpdate(NoneOption.<GeoLocation>getInstance(), lock);
        assertTrue(triggered.isEmpty());
    }
}
