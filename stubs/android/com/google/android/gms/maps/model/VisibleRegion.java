// Stand-in for the Google Maps SDK VisibleRegion (com.google.android.gms.maps.model), which needs Google Play services: the area the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) { this.latLngBounds = latLngBounds; }
}
