// Stand-in for the AMap (AutoNavi) 3D map SDK UiSettings (com.amap.api.maps), whose map needs native libraries: keeps what it is given.
package com.amap.api.maps;

public final class UiSettings {
    public boolean myLocationButtonEnabled, zoomControlsEnabled = true, scrollGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }
}
