// Plain stand-in for com.google.android.gms.location.LocationCallback of play-services-location: the
// fused location provider is Google Play services, absent on this host.
package com.google.android.gms.location;

public class LocationCallback {

    public LocationCallback() {
    }

    /** Called with each new location result on the Looper given to requestLocationUpdates. */
    public void onLocationResult(LocationResult result) {
    }
}
