package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in (stubs/): builds the camera moves that the GoogleMap stand-in records. */
public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
