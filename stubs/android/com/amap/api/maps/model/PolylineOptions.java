// Stand-in for the AMap (AutoNavi) 3D map SDK PolylineOptions (com.amap.api.maps.model), whose map needs native libraries: keeps what it is given.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public enum LineJoinType { LineJoinRound }
    public enum LineCapType { LineCapRound }

    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10f, zIndex;
    /**
     * These are kept but never copied into Polyline, so unlike the SDK they affect nothing here.
     */
    boolean geodesic;
    LineJoinType lineJoinType;
    LineCapType lineCapType;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolylineOptions lineJoinType(LineJoinType type) { lineJoinType = type; return this; }
    public PolylineOptions lineCapType(LineCapType type) { lineCapType = type; return this; }
    public int getColor() { return color; }
}
