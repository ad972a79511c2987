package com.google.android.gms.maps;

/** Stand-in (stubs/): Google Play services run only inside Google's own app, which this host lacks. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
