// Stand-in for android-maps-utils SphericalUtil (com.google.maps.android): great-circle math on a sphere of the mean Earth radius.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {
    static final double EARTH_RADIUS = 6371009;

    private SphericalUtil() {}

    /** The point reached going distance metres from 'from' on the given heading (degrees clockwise from north). */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        distance /= EARTH_RADIUS;
        heading = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude), fromLng = Math.toRadians(from.longitude);
        double cosD = Math.cos(distance), sinD = Math.sin(distance);
        double sinFromLat = Math.sin(fromLat), cosFromLat = Math.cos(fromLat);
        double sinLat = cosD * sinFromLat + sinD * cosFromLat * Math.cos(heading);
        double dLng = Math.atan2(sinD * cosFromLat * Math.sin(heading), cosD - sinFromLat * sinLat);
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }
}
