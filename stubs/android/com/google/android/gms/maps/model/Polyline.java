// Stand-in for the Google Maps SDK Polyline (com.google.android.gms.maps.model), which needs Google Play services: a line kept in GoogleMap.polylines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    /** Copied from the options when added; later changes to the options do not show. */
    public final List<LatLng> points;
    public final int color;
    public final float width, zIndex;

    /** For the map stand-in: adds the line to the owner list. */
    public Polyline(PolylineOptions o, List<Polyline> owner) {
        this.owner = owner;
        points = Collections.unmodifiableList(new ArrayList<>(o.points));
        color = o.color;
        width = o.width;
        zIndex = o.zIndex;
        owner.add(this);
    }

    public void remove() { owner.remove(this); }
}
