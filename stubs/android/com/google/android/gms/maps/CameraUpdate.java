// Stand-in for the Google Maps SDK CameraUpdate (com.google.android.gms.maps), which needs Google Play services: a camera move, worked out on a Web Mercator world of 256 dp at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MAX_ZOOM = 21f;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The new camera for a map of w x h px; a bounds move fits the box inside the padding (px). */
    CameraPosition apply(CameraPosition from, int w, int h, float density) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : from.target, Float.isNaN(zoom) ? from.zoom : zoom);
        }
        double x1 = x(bounds.southwest.longitude), x2 = x(bounds.northeast.longitude);
        if (x2 < x1) x2 += 1.0;
        double y1 = y(bounds.northeast.latitude), y2 = y(bounds.southwest.latitude);
        double availW = Math.max(w - 2.0 * padding, 1.0) / density, availH = Math.max(h - 2.0 * padding, 1.0) / density;
        double z = Math.min(log2(availW / (256.0 * (x2 - x1))), log2(availH / (256.0 * (y2 - y1))));
        z = Math.max(0.0, Math.min(MAX_ZOOM, z));
        return new CameraPosition(new LatLng(lat((y1 + y2) / 2.0), lng((x1 + x2) / 2.0)), (float) z);
    }

    /** Visible box of a camera on a map of w x h px. */
    static LatLngBounds visible(CameraPosition c, int w, int h, float density) {
        double world = 256.0 * Math.pow(2.0, c.zoom) * density;
        double hw = Math.min(w / world / 2.0, 0.5), hh = h / world / 2.0;
        double cx = x(c.target.longitude), cy = y(c.target.latitude);
        return new LatLngBounds(new LatLng(lat(Math.min(1.0, cy + hh)), lng(hw == 0.5 ? 0.0 : cx - hw)),
                new LatLng(lat(Math.max(0.0, cy - hh)), lng(hw == 0.5 ? 1.0 - 1e-9 : cx + hw)));
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2.0); }
    static double x(double lng) { return (lng + 180.0) / 360.0; }
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
    static double lng(double x) { return x * 360.0 - 180.0; }
    static double lat(double y) { return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2); }
}
