/*
 * Holds a route of map waypoints with a name, id and mode, and keeps the points in two forms that
 * match: a list of LatLng objects and a packed array of 9 bytes per point. Each setWaypoints
 * overload rebuilds the other form from the one it is given and then recomputes the total distance
 * with the haversine helper. Because of that, setLoop_time must be called before the waypoints are
 * set for laps to count. getWayPointsToString and setWayPoints(List<String>) turn the points into
 * labelled text triples and back, and getCourse_waypoints stamps each packed point with its index.
 * Only the id, name, points, mode, count and distance travel through a Parcel.
 */
package com.zenrino.marlin.Object.Courses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Course implements Parcelable {

    /**
     * Stays below the 64 indices that the 6-bit id field in getCourse_waypoints can hold.
     */
    public static final int MAX_WAYPOINTS_NUM = 20;

    private double distance;
    private int loop_time, num_of_points;
    private long course_id = -1, last_edit_time = 0;

    /**
     * userId defaults to the four-letter text "null", not to a null reference.
     */
    private String course_name = null, mode = null, userId = "null", country;

    private ArrayList<LatLng> mWaypoints;
    /**
     * Packed form of mWaypoints: 9 bytes per point, laid out as described in lat_and_lng_to_byte.
     */
    private byte[] mWaypointsByteArray;

    /**
     * Equatorial radius of the WGS84 ellipsoid in meters, used as the sphere radius by gps2m.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    public static final String ONE_WAY_MODE = "one_way_mode";
    public static final String GO_AND_BACK_MODE = "go_and_back_mode";
    public static final String LOOP_TO_START = "loop_to_start_mode";

    private boolean selected = false;

    public Course(long id, String name) {
        course_id = id;
        course_name = name;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later read. Loop time, user id, country, edit time and selection come back at
     * their defaults.
     */
    protected Course(Parcel in) {
        this.course_id = in.readLong();
        this.course_name = in.readString();
        this.mWaypoints = in.createTypedArrayList(LatLng.CREATOR);
        this.mWaypointsByteArray = in.createByteArray();
        this.mode = in.readString();
        this.num_of_points = in.readInt();
        this.distance = in.readDouble();
    }

    public void setWaypoints(ArrayList<LatLng> waypoints) {
        mWaypoints = waypoints;
        num_of_points = waypoints.size();
        // An empty list gives a zero-length array and a distance of 0.
        mWaypointsByteArray = new byte[num_of_points * 9];
        int count = 0;
        for(LatLng pt : waypoints) {
            byte[] waypoint = lat_and_lng_to_byte(pt);
            System.arraycopy(waypoint,0,mWaypointsByteArray,count,9);
            count += 9;
        }
        distance = getWayPointsDistance(mWaypoints);
    }

    public void setWaypoints(byte[] bytes_array) {
        mWaypointsByteArray = bytes_array;
        // The input length must be a multiple of 9; a shorter tail makes the arraycopy below throw
        // IndexOutOfBoundsException.
        num_of_points = bytes_array.length / 9;
        mWaypoints = new ArrayList<>();
        for(int i = 0 ; i < bytes_array.length ; i+=9) {
            byte[] wayPoint = new byte[9];
            System.arraycopy(bytes_array, i, wayPoint, 0, 9);
            LatLng pt = byte_coordinate_to_LatLng(wayPoint);
            mWaypoints.add(pt);
        }
        distance = getWayPointsDistance(mWaypoints);
    }

    public void setWayPoints(List<String> waypoints) {
        ArrayList<LatLng> latlng = new ArrayList<>();

        // Reads label/lat/lng triples as produced by getWayPointsToString. With 2 points the list
        // has 7 items (ending in "End"), so i runs over 0 and 3 only and the trailing "End" is
        // skipped.
        for(int i = 0 ; i < waypoints.size()-1; i+=3) {
            latlng.add(new LatLng(Double.parseDouble(waypoints.get(i+1)), Double.parseDouble(waypoints.get(i+2))));
        }

        setWaypoints(latlng);

    }

    public void setLoop_time(int time) {
        loop_time = time;
    }

    public int getLoop_time() {
        return loop_time;
    }

    public void setCourse_name(String name) {
        this.course_name = name;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public ArrayList<LatLng> getmWaypoints() {
        return mWaypoints;
    }

    public int getWaypointsSize() {
        return mWaypoints.size();
    }

    public String getCourse_name() {
        return course_name;
    }

    public String getMode() {
        return mode;
    }

    public byte[] getmWaypointsByteArray() {
        return mWaypointsByteArray;
    }

    public int getNum_of_points() {
        return num_of_points;
    }

    public long getCourse_id() {
        return course_id;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Emits a label, latitude and longitude for each point, labelled "Start", "W1", "W2" and so
     * on, followed by one final "End" item.
     */
    public ArrayList<String> getWayPointsToString() {
        ArrayList<String> result = new ArrayList<>();

        for(int i = 0; i < mWaypoints.size(); i++) {
            LatLng pt = mWaypoints.get(i);
            if(i == 0) result.add("Start");
            else result.add("W"+String.valueOf(i));

            result.add(pt.latitude+"");
            result.add(pt.longitude+"");

            if(i == mWaypoints.size()-1) result.add("End");

        }

        return result;
    }

    public byte[][] getCourse_waypoints() {
        byte[][] result = new byte[mWaypointsByteArray.length/9][9];
        for(int i = 0; i < mWaypointsByteArray.length/9; i++) {
            for(int j = 0; j < 9; j++) {
                // encoding waypoint id to first byte
                if(j == 0) {
                    // Bits 6 and 7 carry the sign flags, so the point index goes into the free low
                    // 6 bits. For example, a waypoint with both flags set (0xC0) at index 3
                    // becomes 0xC3.
                    result[i][j] = (byte)(mWaypointsByteArray[i*9+j] | (i & 0x3F));
                } else {
                    result[i][j] = mWaypointsByteArray[i*9+j];
                }
            }
        }
        return result;
    }

    /**
     * Example: latitude 25.5 gives 25 degrees and 30.0 minutes, so the value is 2530, stored as
     * bytes 0x09 and 0xE2 with a fraction of 0.
     */
    private byte[] lat_and_lng_to_byte(LatLng point) {
        /*
         * [0]     : bit_7 = longitude not negative / bit_6 = latitude not negative
         * [1],[2] : latitude degrees * 100 + whole minutes
         * [3],[4] : latitude minute fraction * 10000
         * [5],[6] : longitude degrees * 100 + whole minutes
         * [7],[8] : longitude minute fraction * 10000
         */
        byte[] wp = new byte[9];
        double lat = point.latitude;
        double lng = point.longitude;

        int lat_info = 0;
        int lng_info = 0;

        // A set flag means the coordinate is non-negative; only magnitudes are packed, and the
        // sign is restored from these flags when decoding.
        if(lat < 0) {
            lat = -lat;
        } else {
            lat_info |= 0x40;
        }

        if(lng < 0) {
            lng = -lng;
        } else {
            lng_info |= 0x80;
        }

        int lat_degree = (int) lat;
        double lat_mini = (double) ((lat - lat_degree) * 60);
        int lat_m = (int) lat_mini;
        // The fraction is truncated, not rounded, so precision is 1/10000 of a minute and decoding
        // can come out slightly smaller than the input.
        int lat_f = (int) ((lat_mini - lat_m)*10000);
        lat_m = 100 * lat_degree + lat_m;

        wp[0] = (byte) (lat_info | lng_info);
        wp[1] = (byte) ((lat_m & 0xFF00)>>8);
        wp[2] = (byte) (lat_m & 0x00FF);
        wp[3] = (byte) ((lat_f & 0xFF00)>>8);
        wp[4] = (byte) (lat_f & 0x00FF);

        int lng_degree = (int) lng;
        double lng_mini = (double) ((lng - lng_degree) * 60);
        int lng_m = (int) lng_mini;
        int lng_f = (int) ((lng_mini - lng_m)*10000);
        lng_m = 100 * lng_degree + lng_m;

        wp[5] = (byte) ((lng_m & 0xFF00)>>8);
        wp[6] = (byte) (lng_m & 0x00FF);
        wp[7] = (byte) ((lng_f & 0xFF00)>>8);
        wp[8] = (byte) (lng_f & 0x00FF);

        return wp;
    }

    private LatLng byte_coordinate_to_LatLng(byte[] tmp) {
        double lat = dm_to_deg_double(tmp[1],tmp[2],tmp[3],tmp[4]);
        double lng = dm_to_deg_double(tmp[5],tmp[6],tmp[7],tmp[8]);
        // A cleared flag bit means the magnitude was negated on encoding.
        if((tmp[0] & 0x80) == 0) {
            lng = -lng;
        }
        if((tmp[0] & 0x40) == 0) {
            lat = -lat;
        }
        return new LatLng(lat,lng);
    }

    private double dm_to_deg_double(byte tmp1,byte tmp2,byte tmp3,byte tmp4) {
        int inti = shortUnsignedAtOffset(tmp1,tmp2);
        int fracti = shortUnsignedAtOffset(tmp3,tmp4);
        // Example: inti 2530 and fracti 0 give 25 + 30/60 = 25.5 degrees.
        double tt1 = (double)((int)(inti / 100)) + ((double)(inti % 100) + ((double)fracti / 10000.0)) / 60.0;
        return tt1;
    }

    private static Integer shortUnsignedAtOffset(byte tmp1, byte tmp2)
    {
        // Joins two bytes big-endian into one 16-bit value; encoded values stay under 18060, so
        // they fit.
        return (short) ((tmp1 & 0xFF) << 8) | (tmp2 & 0xFF);
    }


    /**
     * With more than two points and loop_time > 0, the first leg is a lead-in and points 1..last
     * form a closed loop run loop_time times. For points S, A, B and loop_time 2 this gives SA + 2
     * × (AB + BA). Otherwise it is the plain sum of consecutive legs, and 0 for fewer than two
     * points.
     */
    private double getWayPointsDistance(ArrayList<LatLng> waypoints) {
        double result = 0;

        if(waypoints.size() > 1) {
            double head_tail = gps2m(waypoints.get(0), waypoints.get(1));
            for(int i = 1; i < waypoints.size()-1; i++) {
                result += gps2m(waypoints.get(i), waypoints.get(i+1));
            }

            if(loop_time > 0 && waypoints.size() > 2) {
                result += gps2m(waypoints.get(1), waypoints.get(waypoints.size()-1));
                result = result * loop_time + head_tail;
            } else {
                result += head_tail;
            }
        }

        return result;
    }

    // Haversine distance in meters, rounded to 4 decimals
    private double gps2m(LatLng point_A, LatLng point_B) {

        double lat_a = point_A.latitude;
        double lng_a = point_A.longitude;
        double lat_b = point_B.latitude;
        double lng_b = point_B.longitude;

        double a1 = lat_a * Math.PI / 180.0;
        double b1 = lat_b * Math.PI / 180.0;
        double lng_diff = (lng_a - lng_b) * Math.PI / 180.0;

        double res = Math.round(2*Math.asin(Math.sqrt(Math.pow(Math.sin((a1-b1)/2),2) + Math.cos(a1)*Math.cos(b1)*Math.pow(Math.sin(lng_diff/2),2)))*EARTH_RADIUS*10000)/10000.0;
        return res;
    }

    public long getLast_edit_time() {
        return last_edit_time;
    }

    public void setLast_edit_time(long time) {
        this.last_edit_time = time;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Rebuilds courses through the Parcel constructor, so only the parceled fields survive.
     */
    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(course_id);
        dest.writeString(course_name);
        dest.writeTypedList(mWaypoints);
        dest.writeByteArray(mWaypointsByteArray);
        dest.writeString(mode);
        dest.writeInt(num_of_points);
        dest.writeDouble(distance);
    }

    /**
     * The selection flag lives only in memory and is not written to a Parcel.
     */
    public void is_selected(boolean status) {
        selected = status;
    }

    public boolean is_selected() {
        return selected;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

}
