// Stand-in for the AMap (AutoNavi) 3D map SDK LatLng (com.amap.api.maps.model), whose map needs native libraries: an immutable point.
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /** Latitude is clamped to [-90, 90], longitude wrapped to [-180, 180). */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0) ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;
        LatLng p = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(p.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(p.longitude);
    }

    @Override public int hashCode() {
        long t = Double.doubleToLongBits(latitude);
        int h = 31 + (int) (t ^ (t >>> 32));
        t = Double.doubleToLongBits(longitude);
        return 31 * h + (int) (t ^ (t >>> 32));
    }

    @Override public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}
