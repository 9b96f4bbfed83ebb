/*
 * Supplies a connected GoogleApiClient as an Option that callers check for absence before use.
 */
package com.calravik.retail.android.internal.geofencing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.calravik.retail.android.internal.util.Option;

public interface LocationClientProvider {
	Option<GoogleApiClient> getConnectedClient();
}
