// Plain stand-in for com.google.android.gms.maps.CameraUpdateFactory of play-services-maps: the map
// renderer is Google Play services, absent on this host.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
