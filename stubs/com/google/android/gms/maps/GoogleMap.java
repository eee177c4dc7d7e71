// Plain stand-in for com.google.android.gms.maps.GoogleMap of play-services-maps: the map renderer is
// Google Play services, absent on this host. Markers, polylines, the camera, the style and the map type
// are kept so that they can be read; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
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

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private MapStyleOptions mapStyle;
    private int mapType = 1;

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

    /** Moves the camera at once (there is no animation to show). */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.toCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** True when the style is null (default style) or a JSON array of style rules, as the map reads it. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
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
        mapType = type;
    }

    public int getMapType() {
        return mapType;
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
