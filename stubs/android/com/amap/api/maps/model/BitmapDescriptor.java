// Stand-in for the AMap (AutoNavi) 3D map SDK BitmapDescriptor (com.amap.api.maps.model), whose map needs native libraries: holds the icon bitmap.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }
}
