// Stand-in for the Google Maps SDK BitmapDescriptor (com.google.android.gms.maps.model), which needs Google Play services: holds the icon bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }
}
