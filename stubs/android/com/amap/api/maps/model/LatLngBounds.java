// Stand-in for com.amap.api.maps.model.LatLngBounds of the AMap 3D map SDK (its map needs native libraries).
package com.amap.api.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
