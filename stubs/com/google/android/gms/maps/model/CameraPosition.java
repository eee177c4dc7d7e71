// Plain stand-in for com.google.android.gms.maps.model.CameraPosition of play-services-maps: the map
// renderer is Google Play services, absent on this host. Here it holds the target and the zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
