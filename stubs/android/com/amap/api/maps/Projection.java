// Stand-in for the AMap (AutoNavi) 3D map SDK Projection (com.amap.api.maps), whose map needs native libraries.
package com.amap.api.maps;

import com.amap.api.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(VisibleRegion region) { this.region = region; }

    public VisibleRegion getVisibleRegion() { return region; }
}
