// Plain stand-in for com.google.android.gms.maps.model.Marker of play-services-maps: the map renderer is
// Google Play services, absent on this host. A marker keeps its title and position; the look set on it
// (anchor, flat, icon, rotation) is not drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;

    /** Stand-in only: made by GoogleMap.addMarker from a copy of the options' current values. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    public void setFlat(boolean flat) {
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
    }

    public void setRotation(float rotation) {
    }
}
