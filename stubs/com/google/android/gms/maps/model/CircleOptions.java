package com.google.android.gms.maps.model;

/** Stand-in (stubs/): what a circle is made from on the map stand-in; only centre and radius are kept. */
public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) { return this; }

    public CircleOptions strokeColor(int color) { return this; }

    public CircleOptions fillColor(int color) { return this; }

    public CircleOptions clickable(boolean clickable) { return this; }

    public LatLng getCenter() { return center; }

    public double getRadius() { return radius; }
}
