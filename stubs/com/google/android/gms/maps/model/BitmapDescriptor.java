// Plain stand-in for com.google.android.gms.maps.model.BitmapDescriptor of play-services-maps: the map
// renderer is Google Play services, absent on this host. It names the image (a drawable resource or the
// default marker in a hue); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
