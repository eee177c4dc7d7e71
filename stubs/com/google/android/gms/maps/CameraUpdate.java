// Plain stand-in for com.google.android.gms.maps.CameraUpdate of play-services-maps: the map renderer is
// Google Play services, absent on this host. A camera update here is a target and a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition toCameraPosition() {
        return new CameraPosition(target, zoom);
    }
}
