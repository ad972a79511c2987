package com.google.android.gms.maps.model;

/** Stand-in (stubs/): a marker icon, kept as the drawable it comes from or a default marker's hue. */
public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The drawable resource of the icon, or 0 for a default marker. */
    public int getResourceId() { return resourceId; }
}
