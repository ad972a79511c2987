package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in (stubs/): a camera move for the GoogleMap stand-in; zoom null keeps the zoom. */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
