// Plain stand-in for com.google.android.gms.location.LocationSettingsResponse of play-services-location:
// the settings check is Google Play services, absent on this host. A response means the settings allow
// location.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
