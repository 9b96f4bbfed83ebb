// Stand-in for Google Play services' GoogleApiAvailability: Play services count as present unless a
// test switches them off for its application with setAvailable.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** Version of the Play services these stand-ins play. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    // The application (the device under test) whose Play services are switched off, if any.
    private static Context switchedOff;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Test hook: switches Play services off (false) or on again (true) for this context's application. */
    public static synchronized void setAvailable(Context context, boolean available) {
        switchedOff = available ? null : context.getApplicationContext();
    }

    public int isGooglePlayServicesAvailable(Context context) {
        synchronized (GoogleApiAvailability.class) {
            // Reports SUCCESS for every context but the switched-off one; Play services checks the
            // installed package and its version.
            return context.getApplicationContext() == switchedOff
                    ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
        }
    }
}
