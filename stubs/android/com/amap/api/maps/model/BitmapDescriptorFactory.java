// Stand-in for the AMap (AutoNavi) 3D map SDK BitmapDescriptorFactory (com.amap.api.maps.model), whose map needs native libraries.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(image); }
}
