// Stand-in for the Google Maps SDK PolylineOptions (com.google.android.gms.maps.model), which needs Google Play services: keeps what it is given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000, jointType;
    float width = 10f, zIndex;
    /**
     * geodesic, jointType and the caps are kept, but this stub's Polyline copies none of them,
     * unlike the SDK's.
     */
    boolean geodesic;
    RoundCap startCap, endCap;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolylineOptions jointType(int jointType) { this.jointType = jointType; return this; }
    public PolylineOptions startCap(RoundCap cap) { startCap = cap; return this; }
    public PolylineOptions endCap(RoundCap cap) { endCap = cap; return this; }
    public int getColor() { return color; }
}
