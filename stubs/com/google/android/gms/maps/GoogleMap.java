// Plain stand-in for com.google.android.gms.maps.GoogleMap of play-services-maps: the map renderer is
// Google Play services, absent on this host. Markers and polylines are kept so that they can be read; the
// camera and the map type are not drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** There is no camera to move here. */
    public void animateCamera(CameraUpdate update) {
    }

    /** True when the style is null (default style) or a JSON array of style rules, as the map reads it. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            return true;
        }
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public void setMapType(int type) {
    }

    /** Stand-in only (no such member in the real client): the markers added so far. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Stand-in only (no such member in the real client): the polylines added and not removed. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }
}
