// Plain stand-in for com.google.android.gms.maps.OnMapReadyCallback of play-services-maps: the map client
// cannot run here (its renderer is Google Play services, absent on this host), so the app's map code runs
// against the hand-written classes of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps;

/** Called when the map of a {@link SupportMapFragment} is ready to be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
