// Plain stand-in for com.google.android.gms.maps.CameraUpdate of play-services-maps: the map renderer is
// Google Play services, absent on this host, so a camera update moves nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
