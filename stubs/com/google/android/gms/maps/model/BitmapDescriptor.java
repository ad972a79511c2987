package com.google.android.gms.maps.model;

/** Stand-in (stubs/): a marker icon, kept as the drawable it comes from (0: a default marker). */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource of the icon, or 0 for a default marker. */
    public int getResourceId() { return resourceId; }
}
