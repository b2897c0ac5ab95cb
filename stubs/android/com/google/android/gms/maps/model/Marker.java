// Stand-in for the Google Maps SDK Marker (com.google.android.gms.maps.model), which needs Google Play services: a marker kept in GoogleMap.markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    /** Copied from the options when added. position is what a drag moves. */
    public LatLng position;
    public final BitmapDescriptor icon;
    public final String title, snippet;
    public final float zIndex, anchorU, anchorV;
    public final boolean draggable;

    /** For the map stand-in: adds the marker to the owner list. */
    public Marker(String id, MarkerOptions o, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        position = o.position;
        icon = o.icon;
        title = o.title;
        snippet = o.snippet;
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
