// Stand-in for the Google Maps SDK Projection (com.google.android.gms.maps), which needs Google Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(VisibleRegion region) { this.region = region; }

    public VisibleRegion getVisibleRegion() { return region; }
}
