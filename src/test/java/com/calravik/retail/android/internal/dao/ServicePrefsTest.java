/*
 * Checks that ServicePrefs tells a value never written apart from a stored false or zero, and that
 * values written through one instance are read back by a new instance with the same name.
 */
package com.calravik.retail.android.internal.dao;

import static org.junit.Assert.*;

import com.calravik.retail.android.internal.util.Present;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicePrefsTest {
    /**
     * Named "p"; the second instance below uses the same name to read what this one wrote.
     */
    private final ServicePrefs prefs = new ServicePrefs(RuntimeEnvironment.getApplication(), "p");

    @Test
    public void unsetValuesAreAbsentWhileStoredFalseAndZeroArePresent() {
        assertTrue(prefs.getServiceEnabled().isAbsent());
        assertTrue(prefs.getLocationServicesRequestDate().isAbsent());
        prefs.setServiceEnabled(false);
        prefs.setLocationServicesRequestDate(0);
        // A new instance must still see the written values, showing they were stored rather than
        // only held by prefs.
        ServicePrefs again = new ServicePrefs(RuntimeEnvironment.getApplication(), "p");
        assertEquals(new Present<>(false), again.getServiceEnabled());
        // Zero as a date is stored and comes back present, not treated as unset.
        assertEquals(new Present<>(0L), again.getLocationServicesRequestDate());
    }
}
