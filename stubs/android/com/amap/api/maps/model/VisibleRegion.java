// Stand-in for the AMap (AutoNavi) 3D map SDK VisibleRegion (com.amap.api.maps.model), whose map needs native libraries: the area the camera shows.
package com.amap.api.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) { this.latLngBounds = latLngBounds; }
}
