package com.google.android.gms.maps.model;

/** Stand-in (stubs/): a marker kept by the map stand-in, with its position and icon. */
public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;

    public Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public BitmapDescriptor getIcon() { return icon; }
}
