// Stand-in for the Google Maps SDK OnMapReadyCallback (com.google.android.gms.maps), which needs Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
