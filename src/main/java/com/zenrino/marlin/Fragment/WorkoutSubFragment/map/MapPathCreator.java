/*
 * Computes, off the main thread, a smoothed pace for each point of a recorded route and keeps only
 * the points where a pace could be found. The caller sets a listener and passes the raw point list
 * to execute; doInBackground compares points a fixed number of places behind and ahead, uses gps2m
 * for the distance, stores the pace on each kept point and sets shared pace limits on Point.
 * onPostExecute then reports to the listener, after which getPath returns the filtered list.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zenrino.platysensmarlin.OpCodeItems.LatLong;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.util.ArrayList;

public class MapPathCreator extends AsyncTask<Object, String, String> implements Parcelable{

    /**
     * Radius in metres used by gps2m; 6378137 is the WGS-84 equatorial radius.
     */
    private static final double EARTH_RADIUS = 6378137.0;


    /**
     * Filtered output, null until doInBackground runs; it holds the same Point objects as the
     * input list, with their pace set.
     */
    private ArrayList<Point> path = null;
    private MapPathCallbackListener listener = null;
    private double pace_limit_up = 0;
    private double pace_limit_down = 0;

    public MapPathCreator(){}

    /**
     * Reads fields in the order writeToParcel writes them (path, upper limit, lower limit); the
     * listener is not carried.
     */
    protected MapPathCreator(Parcel in){
        path = in.createTypedArrayList(Point.CREATOR);
        pace_limit_up = in.readDouble();
        pace_limit_down = in.readDouble();
    }

    @Override
    protected String doInBackground(Object... objects) {

        ArrayList<Point> rpath = null;

        // next_cnt points behind and former_cnt points ahead of each point form its window;
        // objects[1] and objects[2] replace these defaults when given.
        int next_cnt = 15;
        int former_cnt = 14;

        rpath = (ArrayList<Point>)objects[0];

        if(objects.length >= 2 ){
            next_cnt = (Integer) objects[1];
        }

        if(objects.length >= 3 ){
            former_cnt  = (Integer)objects[2];
        }

        Log.e("MapPathCreator",rpath==null?"null":String.valueOf(rpath.size()));

        if(rpath != null){

            ArrayList<Double> all_pace = new ArrayList<>();
            path = new ArrayList<>();

            for(int i=0;i<rpath.size();i++){

                // The window is clamped to the list ends, e.g. with the defaults and 100 points, i
                // = 5 uses indices 0 and 19, and i = 95 uses 81 and 99.
                int start_index = i-next_cnt;
                if(start_index < 0){start_index = 0;}

                int end_index = i+former_cnt;
                if(end_index > rpath.size()-1){end_index = rpath.size()-1;}


                Point current_pos = rpath.get(i);
                Point former_pos = rpath.get(start_index);
                Point latter_pos = rpath.get(end_index);

                double distance = gps2m(former_pos.getLatLng(), latter_pos.getLatLng());

                int time = 0;
                // A smaller end time is taken as a counter wrap and corrected by adding 65535,
                // e.g. an end of 10 after a start of 65530 gives 15.
                if(latter_pos.getTime() < former_pos.getTime()){
                    time = latter_pos.getTime()  + 65535 - former_pos.getTime();
                }else{
                    time = latter_pos.getTime()  - former_pos.getTime();
                }

                // Points with invalid HDOP at either window end, zero distance or zero elapsed
                // time get no pace and are left out of path.
                if(former_pos.isHdopValid() && latter_pos.isHdopValid() && distance != 0 && time != 0){

                    // Pace is elapsed time per 100 metres, e.g. 60 time units over 50 m gives 120.
                    double pace = time/distance * 100;
                    all_pace.add(pace);
                    current_pos.setPaceLevel(pace);

                    path.add(current_pos);
                }
            }

            // all_pace only decides whether any pace exists; the limits are fixed at 240 and 60
            // and are set statically on Point even when no listener is set.
            if(all_pace.size() != 0){

                double max_pace = 240;
                double min_pace = 60;

                Point.setPaceLimit(max_pace,min_pace);

                if(listener != null){
                    pace_limit_up = max_pace;
                    pace_limit_down = min_pace;

                    Log.e("MapPathCreator","pace_limit_up = "+String.valueOf(pace_limit_up)+" pace_limit_down = "+String.valueOf(pace_limit_down));

                    return "ok";
                }
            }else{
                if(listener != null){
                    return "No Pace";
                }
            }

        }else{
            if(listener != null){
                return  "Not input path";
            }

        }

        // Reached only when no listener is set, whatever the input; a null result makes
        // onPostExecute skip the callback.
        return null;
    }

    /**
     * Runs on the main thread after doInBackground; only "ok" passes the computed limits, "No
     * Pace" and "Not input path" pass zeros.
     */
    protected  void onPostExecute(String event){

        Log.e("MapPathCreator",event==null?"null":event);
        if(event != null && listener != null) {

            if(event.equals("ok")) {
                listener.mapCreateCallback(event,pace_limit_up,pace_limit_down);
            }else{
                listener.mapCreateCallback(event,0,0);
            }
        }

    }

    /**
     * Great-circle distance in metres between two coordinates, by the haversine formula on a
     * sphere of EARTH_RADIUS.
     */
    private double gps2m(LatLong start_latlng, LatLong end_latlng) {



        double lat1 = start_latlng.latitude;
        double lng1 = start_latlng.longitude;
        double lat2 = end_latlng.latitude;
        double lng2 = end_latlng.longitude;

        double radLat1 = (lat1 * Math.PI / 180.0);
        double radLat2 = (lat2 * Math.PI / 180.0);

        double a = radLat1 - radLat2;
        double b = (lng1 - lng2) * Math.PI / 180.0;

        double s = 2*Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));

        s = s * EARTH_RADIUS;

        return s;
    }

    public void setListener(MapPathCallbackListener listener){
        this.listener = listener;
    }

    public ArrayList<Point> getPath(){
        return this.path;
    }

    /**
     * True before doInBackground has built a path, or when it kept no point.
     */
    public boolean isPathEmpty(){

        if(path == null){
            return true;
        }else if((path.size() == 0)){
            return true;
        }else{
            return false;
        }

    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {

        // This write order must match the Parcel constructor's read order.
        parcel.writeTypedList(path);
        parcel.writeDouble(pace_limit_up);
        parcel.writeDouble(pace_limit_down);
    }

    public static final Creator<MapPathCreator> CREATOR = new Creator<MapPathCreator>() {
        @Override
        public MapPathCreator createFromParcel(Parcel in) {
            return new MapPathCreator(in);
        }

        @Override
        public MapPathCreator[] newArray(int size) {
            return new MapPathCreator[size];
        }
    };
}
