/*
 * Holds one recorded position sample (a LatLong, its time, HDOP and a pace index) and maps its
 * pace level onto a color scale. The scale bounds are static fields shared by every Point, so
 * setPaceLimit must run before getColorLevel returns anything but 0. Instances travel between
 * Android components as Parcelables.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model Class to record latitude, Longitude, HDOP, and their relevant info.
 */
public class Point implements Parcelable{
    private int time;                       // individual point time
    private LatLong latLng;
    private int HDOP = 0;
    private int pace_index;
    /**
     * Stays -1.0 until setPaceLevel is called, and getColorLevel may overwrite it with a clamped
     * value.
     */
    private double pace_level = -1.0;
    private int sample_cnt;
    private static final int numColor = 6;  // color level number
    /**
     * Shared by all points. -1.0 means no limits have been set yet, and pace_limit_down is the
     * field checked for that.
     */
    public static double pace_limit_up = -1.0;
    public static double pace_limit_down = -1.0;
    public static double pace_diff = -1.0;

    public Point(LatLong latlng, int pace, int time, int HDOP) {
        this.latLng = latlng;
        this.pace_index = pace;
        this.HDOP = HDOP;
        this.time = time;
    }
    public int getPace_index(){
        return pace_index;
    }

    public LatLong getLatLng() {
        return latLng;
    }

    public int getTime() {
        return time;
    }

    public int getColorLevel() {
        if (pace_limit_down != -1.0) {

            // Clamping writes back into pace_level, so getPaceLevel afterwards returns the clamped
            // value.
            if (pace_level > (pace_limit_up + 5.0)) {
                pace_level = pace_limit_up + 5.0;
            }
            else if (pace_level < (pace_limit_down - 5.0)) {
                pace_level = pace_limit_down - 5.0;
            }

            // Splits the down..up span into 30 steps and truncates toward zero. With up 100 and
            // down 40 each step is 2: level 70 gives 15, level 120 clamps to 105 and gives 32, and
            // level 20 clamps to 35 and gives -2, so results run slightly outside 0..30.
            return (int) ((pace_level - pace_limit_down) / ((pace_limit_up - pace_limit_down)/ 30.0));
        }
        return 0;
    }

    public boolean isHdopValid(){
        // The range is inclusive, so 0 and 450 both count as valid.
        return HDOP >= 0 && HDOP <= 450;
    }
    public void setPaceLevel(double level){
        pace_level = level;
    }
    public double getPaceLevel(){
        return pace_level;
    }

    public static void setPaceLimit(double limit_up, double limit_down){
        pace_limit_up = limit_up;
        pace_limit_down = limit_down;
        // One sixth of the span: limits 100 and 40 give 10.
        pace_diff = (limit_up - limit_down) / 6.0;
    }

    public int getHDOP(){
        return HDOP;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. The static pace limits are not
     * carried.
     */
    protected Point(Parcel in) {
        HDOP = in.readInt();
        latLng = in.readParcelable(LatLong.class.getClassLoader());
        pace_index = in.readInt();
        pace_level = in.readDouble();
        sample_cnt = in.readInt();
        time = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(HDOP);
        dest.writeParcelable(latLng, flags);
        dest.writeInt(pace_index);
        dest.writeDouble(pace_level);
        dest.writeInt(sample_cnt);
        dest.writeInt(time);
    }

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel in) {
            return new Point(in);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };

}
