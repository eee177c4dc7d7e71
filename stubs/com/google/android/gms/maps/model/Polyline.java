// Plain stand-in for com.google.android.gms.maps.model.Polyline of play-services-maps: the map renderer
// is Google Play services, absent on this host. A polyline keeps its points; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> owner;

    /** Stand-in only: made by GoogleMap.addPolyline; owner is the map's list, which remove() leaves. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.points = new ArrayList<>(options.getPoints());
        this.owner = owner;
    }

    /** Takes this polyline off the map. */
    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
