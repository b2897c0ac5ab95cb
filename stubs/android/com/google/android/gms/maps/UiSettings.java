// Stand-in for the Google Maps SDK UiSettings (com.google.android.gms.maps), which needs Google Play services: keeps what it is given.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean myLocationButtonEnabled = true, mapToolbarEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
}
