package com.google.android.gms.maps.model;

/** Stand-in (stubs/): a circle kept by the map stand-in, with its centre and radius in metres. */
public final class Circle {
    private LatLng center;
    private double radius;

    public Circle(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public LatLng getCenter() { return center; }

    public void setCenter(LatLng center) { this.center = center; }

    public double getRadius() { return radius; }

    public void setRadius(double radius) { this.radius = radius; }

    public void setStrokeWidth(float width) { }

    public void setFillColor(int color) { }

    public void setStrokeColor(int color) { }

    public void setClickable(boolean clickable) { }
}
