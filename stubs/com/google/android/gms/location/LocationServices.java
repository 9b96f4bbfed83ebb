// Stand-in for Google Play services' LocationServices: the location API, the fused location provider and
// geofencing, all worked from Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofenceRegistry GeofencingApi = new GeofenceRegistry();
}
