// Plain stand-in for com.google.android.gms.location.LocationServices of play-services-location: the
// fused location provider is Google Play services, absent on this host. Its clients here hand on to the
// platform android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
