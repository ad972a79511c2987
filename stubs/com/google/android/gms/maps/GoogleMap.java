/*
 * Records markers, circles, camera target and zoom, and the traffic flag instead of drawing;
 * getMarkers, getCircles and both camera getters exist only in this stub.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/): the map of Google Play services renders nothing here. It keeps what is drawn
 * on it (markers, circles, the camera, traffic) so that a run can read it.
 */
public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng cameraTarget;
    private Float cameraZoom;
    private boolean trafficEnabled;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options.getCenter(), options.getRadius());
        circles.add(circle);
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) cameraZoom = update.zoom;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public List<Marker> getMarkers() { return markers; }

    public List<Circle> getCircles() { return circles; }

    public LatLng getCameraTarget() { return cameraTarget; }

    public Float getCameraZoom() { return cameraZoom; }

    public boolean isTrafficEnabled() { return trafficEnabled; }
}
