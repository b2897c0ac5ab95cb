// Stand-in for the Google Maps SDK MarkerOptions (com.google.android.gms.maps.model), which needs Google Play services: keeps what it is given.
package com.google.android.gms.maps.model;

/**
 * Has fewer members than the Maps SDK's MarkerOptions, with no getPosition, alpha, rotation or
 * visible, only these setters and getIcon.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title, snippet;
    float zIndex, anchorU = 0.5f, anchorV = 1f;
    boolean draggable;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
    public BitmapDescriptor getIcon() { return icon; }
}
