// Stand-in for the AMap (AutoNavi) 3D map SDK Marker (com.amap.api.maps.model), whose map needs native libraries: a marker kept in AMap.markers.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    /** Copied from the options when added. position is what a drag moves. */
    public LatLng position;
    public final BitmapDescriptor icon;
    public final float zIndex, anchorU, anchorV;
    public final boolean draggable;

    /** For the map stand-in: adds the marker to the owner list. */
    public Marker(String id, MarkerOptions o, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        position = o.position;
        icon = o.icon;
        zIndex = o.zIndex;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        draggable = o.draggable;
        owner.add(this);
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void remove() { owner.remove(this); }
}
