/*
 * Checks that PhoneStateReporter queues a phone_state event only when its stored state calls for
 * it. Two reports in a row leave one pending event. Once the "phone.framework_version" entry is
 * removed from the "plot_settings" preferences and the test clock is moved on by 1000, a third
 * report queues a second event.
 */
package com.calravik.retail.android.internal.notifications;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calravik.retail.android.internal.dao.DeviceInfo;
import com.calravik.retail.android.internal.matching.Sdk;
import com.calravik.retail.android.internal.util.NoneOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReporterTest {
    private final Sdk sdk = new Sdk();

    @After
    public void close() {
        sdk.close();
    }

    @Test
    public void aKnownStateWithoutItsFrameworkVersionIsReportedAgain() {
        final PhoneStateReporter reporter = new PhoneStateReporter(sdk.events, () -> true, new DeviceInfo(sdk.context),
                sdk.settings, sdk.clock, "1.0", NoneOption.<Integer>getInstance());
        reporter.reportState();
        // Nothing between the two calls changes the stored state, so the second report must add
        // nothing and the count stays at 1.
        reporter.reportState();
        assertEquals(1, sdk.pendingEvents("phone_state"));
        // As kept by a release that stored no framework version.
        sdk.context.getSharedPreferences("plot_settings", Context.MODE_PRIVATE).edit().remove("phone.framework_version").commit();
        sdk.clock.now += 1000;
        reporter.reportState();
        assertEquals(2, sdk.pendingEvents("phone_state"));
    }
}
