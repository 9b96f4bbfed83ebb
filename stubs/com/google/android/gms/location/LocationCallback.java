// Stand-in for Google Play services' LocationCallback: receives fused location updates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult result);
}
