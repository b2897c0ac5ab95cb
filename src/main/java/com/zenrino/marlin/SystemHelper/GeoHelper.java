/*
 * Static geodesy helpers on a sphere of equatorial radius: haversine distance (gps2m), initial
 * bearing and cross-track distance. The cross-track distance feeds a recursive Douglas-Peucker
 * simplifier for LatLng and Point lists. The isPathCollide overloads load a workout's recorded
 * Points, drop implausible ones with filterPath and convert them to LatLng. They then pass two
 * paths to the core test, which needs start points and end points within collisionRadius meters
 * and total lengths within totalDistanceTollerence. The remaining methods convert between Google
 * and AMap LatLng types, build square bounds around a center, average bounds corners and
 * reverse-geocode a location.
 */
package com.zenrino.marlin.SystemHelper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.platysensmarlin.OpCodeItems.LatLong;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Workout path simplification, collide detection and geo utilities
 */

public class GeoHelper {
    /**
     * Meters; isPathCollide rejects paths whose start points, or whose end points, are farther
     * apart than this.
     */
    public static final double collisionRadius = 100;
    /**
     * A fraction of each path's length, so 0.1 allows a 10% length difference measured against
     * both totals.
     */
    public static final double totalDistanceTollerence = 0.1;
    public final static double EARTH_RADIUS = 6378137; // EQUATORIAL EARTH RADIUS IN METERS

    // Douglas-Peucker polyline simplification
    public static ArrayList<LatLng> approxPolylineDP(ArrayList<LatLng> trkpts, double epsilon) {
        ArrayList<LatLng> after = new ArrayList<>();

        // Find the point with the maximum distance
        double dmax = 0.0;
        int index = 0;
        // end is the last index and the scan covers only interior points, so with two points the
        // loop does nothing and both points are returned.
        int end = trkpts.size()-1;

        for (int i =1 ;i < end; i++) {
            // Distances are in meters, measured to the great circle through the first and last
            // points, so epsilon is in meters too.
            double d = perpendicularDistance(trkpts.get(i),trkpts.get(0),trkpts.get(end));
            if (d>dmax) {
                index = i;
                dmax = d;
            }
        }

        // Splits at the farthest point and simplifies both halves; index is in both sublists, so
        // the first result drops its last point before joining. Example: farthest index 2 of 0..4
        // at 30 m with epsilon 10 gives halves 0..2 and 2..4, with point 2 kept once.
        if (dmax>epsilon) {
            ArrayList<LatLng> recResults1 = approxPolylineDP(new ArrayList<>(trkpts.subList(0,index+1)),epsilon);
            ArrayList<LatLng> recResults2 = approxPolylineDP(new ArrayList<>(trkpts.subList(index,end+1)),epsilon);

            // Build the result list
            recResults1.remove(recResults1.size()-1);
            after.addAll(recResults1);
            after.addAll(recResults2);
        } else {
            // No interior point lies farther than epsilon from the line, so only the two endpoints
            // are kept.
            after.add(trkpts.get(0));
            after.add(trkpts.get(end));
        }

        return after;
    }

    /**
     * Same algorithm as approxPolylineDP, returning the kept Point objects themselves rather than
     * copies of their coordinates.
     */
    public static ArrayList<Point> approxPolylineDPforPoint(ArrayList<Point> trkpts, double epsilon) {
        ArrayList<Point> after = new ArrayList<>();

        // Find the point with the maximum distance
        double dmax = 0.0;
        int index = 0;
        int end = trkpts.size()-1;

        for (int i =1 ;i < end; i++) {
            LatLong pointLatlng = trkpts.get(i).getLatLng();
            LatLong firstLatlng = trkpts.get(0).getLatLng();
            LatLong lastLatlng = trkpts.get(end).getLatLng();
            // LatLong values are copied into LatLng because perpendicularDistance takes the Google
            // type.
            LatLng pointDataLatlng = new LatLng(pointLatlng.latitude, pointLatlng.longitude);
            LatLng firstDataLatlng = new LatLng(firstLatlng.latitude, firstLatlng.longitude);
            LatLng lastDatalatlng = new LatLng(lastLatlng.latitude, lastLatlng.longitude);
            double d = perpendicularDistance(pointDataLatlng, firstDataLatlng, lastDatalatlng);
            if (d>dmax) {
                index = i;
                dmax = d;
            }
        }

        if (dmax>epsilon) {
            ArrayList<Point> recResults1 = approxPolylineDPforPoint(new ArrayList<>(trkpts.subList(0,index+1)),epsilon);
            ArrayList<Point> recResults2 = approxPolylineDPforPoint(new ArrayList<>(trkpts.subList(index,end+1)),epsilon);

            // Build the result list
            recResults1.remove(recResults1.size()-1);
            after.addAll(recResults1);
            after.addAll(recResults2);
        } else {
            after.add(trkpts.get(0));
            after.add(trkpts.get(end));
        }

        return after;
    }

    // cross-track distance of a point to the great circle through lineStart and lineEnd, in meters
    public static double perpendicularDistance(LatLng pt, LatLng lineStart, LatLng lineEnd) {
        // d13 is the arc length from start to pt, and theta13 and theta12 are the bearings to the
        // point and along the line. R*asin(sin(d13/R)*sin(theta13-theta12)) is the signed sideways
        // offset, and abs drops the side. It measures to the whole great circle, so a point past
        // lineEnd on the same line scores 0.
        double d13 = gps2m(lineStart, pt);
        double theta13 = bearing(lineStart, pt);
        double theta12 = bearing(lineStart, lineEnd);

        return Math.abs(EARTH_RADIUS * Math.asin(Math.sin(d13/EARTH_RADIUS)*Math.sin(theta13-theta12)));
    }

    public static double bearing(LatLng p, LatLng q){
        // bearing from the north direction, in radians
        double lat1 = p.latitude * Math.PI / 180,   long1 = p.longitude * Math.PI / 180;
        double lat2 = q.latitude * Math.PI / 180,   long2 = q.longitude * Math.PI / 180;

        return Math.atan2(
                Math.sin(long2-long1)*Math.cos(lat2),
                Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(long2-long1));
    }

    public static double gps2m(LatLng p, LatLng q) {
        double lat_a = p.latitude, lng_a = p.longitude;
        double lat_b = q.latitude, lng_b = q.longitude;
        // Haversine: a and b are the latitude and longitude differences in radians, and s is the
        // central angle, scaled by EARTH_RADIUS into meters. Example: 0.001° of latitude is about
        // 1.745e-5 rad, or about 111.3 m.
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);

        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;

        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * EARTH_RADIUS;

        return s;
    }

    /**
     * Same formula for the LatLong type, used by filterPath so that Points need no conversion.
     */
    public static double gps2m(LatLong p, LatLong q) {
        double lat_a = p.latitude, lng_a = p.longitude;
        double lat_b = q.latitude, lng_b = q.longitude;
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);

        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;

        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * EARTH_RADIUS;

        return s;
    }

    /**
     * Both workouts' recorded paths are filtered first; a null result (fewer than two points) or
     * an empty one for either workout returns false without running the core test.
     */
    public static boolean isPathCollide(Context context, OpenWaterWorkout ow1, OpenWaterWorkout ow2) {
        ArrayList<LatLng> path1, path2;
        boolean isCollide = false;

        path1 = new ArrayList<>();
        path2 = new ArrayList<>();

        ArrayList<Point> tmpPoints = ow1.getWorkoutPath(context);
        ArrayList<Point> filterdPoints1 = filterPath(tmpPoints);

        tmpPoints = ow2.getWorkoutPath(context);
        ArrayList<Point> filterdPoints2 = filterPath(tmpPoints);

        if (filterdPoints1 != null && filterdPoints2 != null) {
            if (!filterdPoints1.isEmpty() && !filterdPoints2.isEmpty()) {
                for (Point point: filterdPoints1)
                    path1.add(new LatLng(point.getLatLng().latitude, point.getLatLng().longitude));

                for (Point point: filterdPoints2)
                    path2.add(new LatLng(point.getLatLng().latitude, point.getLatLng().longitude));

                isCollide = isPathCollide(path1, path2);
            }
        }

        return isCollide;
    }

    /**
     * The first path is built from maps with "Lat" and "Lng" keys and used as given; only the
     * workout's path is filtered.
     */
    public static boolean isPathCollide(Context context, List<Map<String, Double>> listMap, OpenWaterWorkout ow2) {
        ArrayList<LatLng> path1, path2;
        boolean isCollide = false;

        path1 = new ArrayList<>();
        path2 = new ArrayList<>();

        ArrayList<Point> tmpPoints = ow2.getWorkoutPath(context);
        ArrayList<Point> filterdPoints2 = filterPath(tmpPoints);

        if (filterdPoints2 != null) {
            if (!filterdPoints2.isEmpty()) {
                for (Map<String, Double> map : listMap) {
                    path1.add(new LatLng(map.get("Lat"), map.get("Lng")));
                }

                for (Point point: filterdPoints2)
                    path2.add(new LatLng(point.getLatLng().latitude, point.getLatLng().longitude));

                isCollide = isPathCollide(path1, path2);
            }
        }

        return isCollide;
    }

    /**
     * latLngList is compared unfiltered against the filtered workout path.
     */
    public static boolean isPathCollide(Context context, ArrayList<LatLng> latLngList, OpenWaterWorkout ow) {
        ArrayList<LatLng> path1, path2;
        boolean isCollide = false;

        path1 = new ArrayList<>();
        path2 = new ArrayList<>();

        ArrayList<Point> tmpPoints = ow.getWorkoutPath(context);
        ArrayList<Point> filterdPoints1 = filterPath(tmpPoints);

        if (filterdPoints1 != null) {
            if (!filterdPoints1.isEmpty()) {
                for (Point point: filterdPoints1)
                    path2.add(new LatLng(point.getLatLng().latitude, point.getLatLng().longitude));

                isCollide = isPathCollide(latLngList, path2);
            }
        }

        return isCollide;
    }

    /*
    *
    * return if two path collide
    *
    * start / end point less than 100 meter
    * Total distance within 10%
    *
    * */
    public static boolean isPathCollide(ArrayList<LatLng> path1, ArrayList<LatLng> path2) {
        // The endpoint checks run first and avoid summing the whole path lengths when they fail.
        if (gps2m(path1.get(0), path2.get(0)) > collisionRadius) {
            return false;
        }

        if ( gps2m(path1.get(path1.size() - 1), path2.get(path2.size() - 1)) > collisionRadius )
            return false;

        double DTotal1 = 0.0, DTotal2 = 0.0;

        DTotal1 = pathDistance(path1);
        DTotal2 = pathDistance(path2);

        // whether within error
        double diff = Math.abs(DTotal1 - DTotal2);
        // diff is divided by both totals, so the test is symmetric. Example: 1000 m against 1080 m
        // gives 0.08 and 0.074, both within 0.1, so true; 1000 m against 1150 m gives 0.15, so
        // false.
        if (diff/DTotal1 > totalDistanceTollerence || diff/DTotal2 > totalDistanceTollerence) {
            return false;
        }

        return true;
    }

    /**
     * Sums the haversine legs between consecutive points, giving 0 for fewer than two points.
     */
    public static double pathDistance(ArrayList<LatLng> gps) {
        double p = 0;

        for ( int i = 1 ; i < gps.size() ; ++i ) {
            p += gps2m(gps.get(i-1), gps.get(i));
        }

        return p;
    }

    public static LatLngBounds centerRadiustoBounds(LatLng center, double radius) {
        double dstVertical = 0;
        double distance = 0;

        // Corners at radius·√2 along the diagonals make a square whose sides lie about radius from
        // the center; headings 225 and 45 are degrees clockwise from north. Example: radius 100
        // puts the corners about 141.4 m away.
        distance = radius*Math.sqrt(2.0);

        dstVertical = distance;

        LatLng southwestPoint = SphericalUtil.computeOffset(center, dstVertical, 225);
        LatLng northeastPoint = SphericalUtil.computeOffset(center, dstVertical, 45);

        LatLngBounds bounds = new LatLngBounds(southwestPoint, northeastPoint);

        return bounds;
    }

    /* convert location(latitude and longitude) to addres */
    public static Address locationToAddress(Context context, LatLng location) {
        // Returns null when the geocoder finds nothing or throws; at most one result is requested,
        // and the first is used.
        Address address = null;
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;

        try {
            addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
            if (addresses.size() > 0)
                address = addresses.get(0);
        } catch (Exception e) {
            Log.e("gcd", e.getMessage());
        }

        return address;
    }

    // keep points with valid HDOP whose distance to the point iFilter steps back is plausible
    public static ArrayList<Point> filterPath(ArrayList<Point> input) {
        // Returns null for fewer than two points, which the isPathCollide overloads check before
        // using the result.
        int n = input.size();
        // Should be at least 2 points!
        if (n < 2)
            return null;

        // Set filter level value
        int iFilter = (n <= 30) ? 1 : 30;

        ArrayList<Point> workoutPoints_s1 = new ArrayList<>();

        // Point i is paired with the point iFilter later, and only that later point can be kept,
        // so the first iFilter points never appear. Example: 100 points give iFilter 30 and m 70,
        // pairing 0 with 30 through 69 with 99.
        int m = input.size() - iFilter;

        for (int i = 0; i < m; i++) {
            Point point1 = input.get(i);
            Point point2 = input.get(i + iFilter);

            double d1 = GeoHelper.gps2m(point1.getLatLng(), point2.getLatLng());
            int time1 = 0, time2;

            // time counter wraps around
            if (point2.getTime() < point1.getTime()) {
                // Example: times 65530 and 4 give time2 65539, a gap of 9.
                time2 = point2.getTime() + 65535;
                time1 = point1.getTime();
            } else {
                time2 = point2.getTime();
                time1 = point1.getTime();
            }

            // Skips pairs where either point's HDOP is invalid, where the distance is zero or
            // where both points have the same time.
            if (point1.isHdopValid() && point2.isHdopValid() && d1 != 0.0 && (double) (time2 - time1) != 0.0) {
                // The distance window in meters scales with the step: 0.5 to 50 m for iFilter 1
                // and 15 to 1500 m for iFilter 30, with both bounds exclusive.
                if (d1 > 0.5 * iFilter && d1 < 50 * iFilter) {
                    workoutPoints_s1.add(point2);
                }
            }
        }

        return workoutPoints_s1;
    }

    // Google and AMap points carry the same numbers; the AutoNavi screens convert datums themselves.
    public static ArrayList<LatLng> aLatLng2gLatLng(ArrayList<com.amap.api.maps.model.LatLng> aLatLngs) {
        // Copies latitude and longitude unchanged into one new object per point, keeping the
        // order.
        ArrayList<LatLng> gLatLngs = new ArrayList<>();
        for (com.amap.api.maps.model.LatLng aLatLng : aLatLngs)
            gLatLngs.add(new LatLng(aLatLng.latitude, aLatLng.longitude));
        return gLatLngs;
    }

    /**
     * Does the reverse of aLatLng2gLatLng: one new AMap LatLng per point, in the same order.
     */
    public static ArrayList<com.amap.api.maps.model.LatLng> gLatLng2aLatLng(ArrayList<LatLng> gLatLngs) {
        ArrayList<com.amap.api.maps.model.LatLng> aLatLngs = new ArrayList<>();
        for (LatLng gLatLng : gLatLngs)
            aLatLngs.add(new com.amap.api.maps.model.LatLng(gLatLng.latitude, gLatLng.longitude));
        return aLatLngs;
    }

    // midpoint of the south-west and north-east corners
    public static com.amap.api.maps.model.LatLng getBoundCenter(com.amap.api.maps.model.LatLngBounds bounds) {
        return new com.amap.api.maps.model.LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
    }
}
