/*
 * Models one open-water swim and turns its stored data into display strings, a GPS track, lap
 * tables and calorie totals. getWorkoutPath lazily parses the workout's binary file of 21-byte
 * records into a list of Points and a list of GpsResults. getGpsResults, getReportGpsResult and
 * getLapArray call it when no results are held yet. Results can also be set directly, from a local
 * database string or from a list of JSON strings, and written back in either form. The report type
 * chooses metric or yard display, and instances are parcelled with the superclass state first.
 */
package com.zenrino.marlin.Object.Workout;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.DatabaseDataHandler;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.GeoHelper;
import com.zenrino.platysensmarlin.CaloriesCalc;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.platysensmarlin.OpCodeItems.GpsResult;
import com.zenrino.platysensmarlin.OpCodeItems.LatLong;
import com.zenrino.platysensmarlin.OpCodeItems.Point;
import com.zenrino.platysensmarlin.ParamSetting.DeviceConfig;
import com.zenrino.platysensmarlin.ParamSetting.NumberOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpenWaterWorkout extends Workout implements Parcelable{

    private static final String TAG = OpenWaterWorkout.class.getSimpleName();


    /**
     * Report type codes held in mReportType; the two *_MILE codes switch display and the finishing
     * result to yards, the other two keep metres.
     */
    public final static int REPORT_DISTANCE = 0;
    public final static int REPORT_TIME = 1;
    public final static int REPORT_DISTANCE_MILE = 2;
    public final static int REPORT_TIME_MILE = 3;
    private static final double MILE_TO_METER = 1609.344;
    private static final int   MILE_TO_YARD = 1760;
    private static final double YARD_TO_METER = 0.9144;
    private static final int KILOMETER_TO_METER = 1000;




    /**
     * -1 marks the distance as unset; the string getters then print 0 in the current unit.
     */
    private int mDistance = -1;
    private int mStrokeRate = -1;
    /**
     * Cached GPS track and lap results; while either is null, getWorkoutPath rebuilds both from
     * the workout file.
     */
    private ArrayList<Point> mPath = null;
    private ArrayList<GpsResult> mGpsResults = null;
    private Course mCourse;
    private DeviceConfig mOpenWaterModeConfig;
    private int mReportType = REPORT_DISTANCE;
    private String mTitle = null;
    private int time_zone = 0;

    private android.location.Address address = null;
    private int targetStrokeRate = 0;
    private long programID = 0;
    private long courseID = 0;

    public OpenWaterWorkout(){

    }

    public long getProgramID() {
        return programID;
    }

    public void setProgramID(long programID) {
        this.programID = programID;
    }

    public long getCourseID() {
        return courseID;
    }

    public void setCourseID(long courseID) {
        this.courseID = courseID;
    }

    public int getTargetStrokeRate() {
         return targetStrokeRate;
    }
    public void setTargetStrokeRate( int targetStrokeRate) {
        this.targetStrokeRate = targetStrokeRate;
    }

    public void setDistance(int distance){
        this.mDistance = distance;
    }

    public int getDistance(){
        return mDistance;
    }

    /**
     * The km/m branch treats mDistance as metres, so 1234 gives "1.23 km" and 800 gives "800 m".
     * The yard branch compares and divides mDistance itself by 1760, with no metre conversion.
     * "%.2f" follows the default locale's decimal mark.
     */
    public String getDistanceInString(){
        if(this.mDistance != -1){
            if(mReportType == REPORT_DISTANCE || mReportType == REPORT_TIME){
                if(mDistance >= KILOMETER_TO_METER)
                    return String.format("%.2f",(double)mDistance/KILOMETER_TO_METER)+" km";
                else
                    return String.valueOf(mDistance)+" m";
            }else{
                if(mDistance >= MILE_TO_YARD)
                    return String.format("%.2f",(double)mDistance/MILE_TO_YARD)+" mile";
                else
                    return String.valueOf(mDistance)+" yard";
            }

    }else{
          if(mReportType == REPORT_DISTANCE || mReportType == REPORT_TIME)
              return String.valueOf(0)+" m";
          else
              return String.valueOf(0)+" yard";
        }
    }

    /**
     * Localised form. Unlike the overload above, the yard branch first converts metres to yards.
     * 1500 m is 1640.4 yards, rounded to "1640" yards. 2000 m is 2187.2 yards, at least 1760, so
     * it gives 1.24 miles.
     */
    public String getDistanceInString(Context context) {
        if (mDistance != -1) {
            if (mReportType == REPORT_DISTANCE || mReportType == REPORT_TIME) {
                if (mDistance >= KILOMETER_TO_METER)
                    return context.getString(R.string.distance_2f_km, ((double) mDistance / KILOMETER_TO_METER));
                else
                    return context.getString(R.string.distance_d_m, mDistance);
            } else {
                double yard = mDistance / YARD_TO_METER;
                if (yard >= MILE_TO_YARD)
                    return context.getString(R.string.distance_2f_mile, ((double)yard / MILE_TO_YARD));
                else {
                    long yardRoundDouble = Math.round(yard);
                    return context.getString(R.string.distance_d_yard, (int) yardRoundDouble);
                }
            }

        } else {
            if (mReportType == REPORT_DISTANCE || mReportType == REPORT_TIME)
                return context.getString(R.string.distance_d_m, 0) ;
            else
                return context.getString(R.string.distance_d_yard, 0);
        }
    }

    public void setmPath(ArrayList<Point> path) {
        mPath = path;
    }

    /**
     * Returns the cached track or parses the workout file to build both the track and the lap
     * results. Each pass reads one 21-byte record, with its type in the byte at i+1: type 4 gives
     * a track point and type 5 gives a lap result. Points are grouped into candidate paths by
     * plausible movement, and the first path is kept.
     */
    public ArrayList<Point> getWorkoutPath(Context context){
        String[] FW_version = getFirmVersion().split("\\.");
        int FW_CODE = 0;
        try {
            // Packs "major.minor.patch" into one int, so "1.2.3" gives 65536+512+3 = 66051. Fewer
            // than three parts or a non-numeric part is caught, logged, and leaves 0, which is
            // then passed to every GpsResult.
            FW_CODE = Integer.parseInt(FW_version[0])*(256*256)
                    + Integer.parseInt(FW_version[1])*256
                    + Integer.parseInt(FW_version[2]);
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }



        // If only one of the two lists is null, both are still reset, so a path set through
        // setmPath is replaced whenever mGpsResults is null.
        if(mPath == null || mGpsResults == null) {
            // Both lists become empty before the file is read, so a missing or unreadable file
            // leaves empty lists and later calls do not read the file again.
            mPath = new ArrayList<>();
            mGpsResults = new ArrayList<>();
            FileHelper fileHelper = new FileHelper(context);
            File file = fileHelper.datFile(getReal_time(),getSync_time());
            if (file.exists()) {
                int filesize = (int) file.length();
                Log.d(TAG, "file size = " + filesize);
                int fileByte[] = new int[filesize];
                try {
                    // On an IOException, fileByte stays the zero-filled array of the file's size;
                    // those records have type 0, so nothing is added.
                    fileByte = Workout.fullyReadFileToBytes(file);
                } catch (IOException e) {
                    System.out.print(e);
                }

                // Candidate paths, each an ordered run of points. Index 0 tends to hold the
                // longest because of the swap below.
                ArrayList<ArrayList> paths = new ArrayList<>();
                // Counts lap results seen so far and is stamped on each later Point, which ties
                // every track point to the lap it falls in.
                int index_gps_result = 0;
                // Running total of splits, used to fill whichever of distance or time a lap result
                // leaves as -1.
                int time_gps_result = 0;
                int i = 0;
                // i+20 < length guarantees the whole 21-byte record, bytes i to i+20, is in the
                // array; a trailing partial record is ignored.
                while (i + 20 < fileByte.length) {
                    int start_byte = i+1;
                    if (fileByte[start_byte] == 4) {
                        if ((fileByte[i + 14] & 0x01) == 1) { // check active bit
                            int hdop = shortUnsignedAtOffset(fileByte[i + 16], fileByte[i + 17]);
                            int time = shortUnsignedAtOffset(fileByte[i + 2], fileByte[i + 3]);

                            int year_hs = shortUnsignedAtOffset(fileByte[i + 6], fileByte[i + 7]);
                            int year_ls = shortUnsignedAtOffset(fileByte[i + 8], fileByte[i + 9]);

                            int la_degree = shortUnsignedAtOffset(fileByte[i + 10], fileByte[i + 11]);
                            int la_score_ten_thousand = shortUnsignedAtOffset(fileByte[i + 12], fileByte[i + 13]);

                            // The whole part is the value over 100, and the rest over 100 plus the
                            // fraction over 10000 is divided by 60. For 2512 and 5000 this gives
                            // 25 + (12 + 0.5)/60 = 25.2083.
                            double latitude = Math.floor(((double) year_hs) / 100);
                            latitude = latitude + (year_hs % 100 + ((double) year_ls) / 10000) / 60;

                            double longtitude = Math.floor(((double) la_degree) / 100);
                            longtitude = longtitude + (la_degree % 100 + ((double) la_score_ten_thousand) / 10000) / 60;

                            // A clear flag bit makes the coordinate negative: bit 0x04 for the
                            // longitude and bit 0x02 for the latitude.
                            if ((fileByte[i + 14] & 0x04) == 0)
                                longtitude = -longtitude;

                            if ((fileByte[i + 14] & 0x02) == 0)
                                latitude = -latitude;

                            LatLong latLong = new LatLong(latitude, longtitude);

                            Point point = new Point(latLong, index_gps_result, time, hdop);


                            // Points with an HDOP value of 450 or more are dropped entirely.
                            if (point.getHDOP() < 450) {
                                int matched_index = 0;
                                boolean is_point_list_matched = false;
                                // The point joins the first path whose last point is more than 0.5
                                // m away, later in time, and reached at under 50 m/s. A point at
                                // the same place or the same second as every path's end matches
                                // none and starts a new path.
                                while (matched_index < paths.size()) {
                                    Point last_point_in_path = null;
                                    if (!paths.get(matched_index).isEmpty() &&
                                            (last_point_in_path = (Point) paths.get(matched_index).get(paths.get(matched_index).size() - 1)) != null) {

                                        double distance = GeoHelper.gps2m(point.getLatLng(), last_point_in_path.getLatLng());
                                        double time_eclipsed = point.getTime() - last_point_in_path.getTime();
                                        if (time_eclipsed > 0 && distance > 0.5) {
                                            double speed = distance / time_eclipsed;
                                            if (speed < 50) { //if this point has speed < 50m/sec
                                                is_point_list_matched = true;
                                                break;
                                            }
                                        }
                                    }
                                    matched_index++;
                                }

                                if (is_point_list_matched) {
                                    paths.get(matched_index).add(point);
                                    // A single swap with the previous path, so each path moves up
                                    // at most one place per added point; the order is only roughly
                                    // longest first.
                                    if (matched_index > 0 && paths.get(matched_index).size() > paths.get(matched_index - 1).size()) {
                                        ArrayList<Point> temp_point_list = paths.get(matched_index);
                                        paths.set(matched_index, paths.get(matched_index - 1));
                                        paths.set(matched_index - 1, temp_point_list);
                                    }
                                } else {
                                    ArrayList<Point> new_point_list = new ArrayList<>();
                                    new_point_list.add(point);
                                    paths.add(new_point_list);
                                }
                            }
                        }
                    } else if(fileByte[start_byte] == 5) {
                        // Copies the 20 bytes after the record's first byte, from the type byte
                        // through i+20, for GpsResult to decode with the firmware code.
                        int[]gpsResultData = new int[20];
                        System.arraycopy( fileByte, start_byte, gpsResultData, 0, 20 );
                        // Only the four sub-types listed here become lap results. Any other
                        // sub-type is skipped and does not advance index_gps_result.
                        switch (fileByte[i+5]){
                            case 0x03:
                            case 0x04:
                            case 0x09:
                            case 0x0a:
                                GpsResult gps_result = new GpsResult(gpsResultData, FW_CODE);
                                // A result missing distance or time gets the running total of
                                // splits. Splits 300 then 320 give totals of 300 and 620.
                                if(gps_result.getDistance() == -1){
                                    time_gps_result += gps_result.getSplit();
                                    gps_result.setDistance(time_gps_result);
                                }else if(gps_result.getTime() == -1){
                                    time_gps_result += gps_result.getSplit();
                                    gps_result.setTime(time_gps_result);
                                }

                                mGpsResults.add(gps_result);
                                index_gps_result++;
                                break;
                        }
                    }
                    // Steps to the next 21-byte record even when this one was skipped.
                    i += 21;

                }

                // The first path becomes the track. If no point passed the filters, mPath stays
                // the empty list.
                if(!paths .isEmpty()){
                    mPath = paths.get(0);
                }
            } else {
                Log.e(TAG,file.getAbsolutePath()+" does not exists ");
            }
        }
        return mPath;
    }

    public int[][] getLapArray(Context context){
        ArrayList<GpsResult> gpsResults = getReportGpsResult(context);
        return gpsResults2LapArray(gpsResults);
    }

    /**
     * Turns cumulative lap results into per-lap rows of distance, time and heart rate. Distances
     * 500 and 1000 with times 300 and 620 give rows [500,300] and [500,320]. An average heart rate
     * of -1 becomes 0, and any other value keeps only its low 8 bits.
     */
    public static int[][] gpsResults2LapArray(ArrayList<GpsResult> gpsResults){
        int[][] lapArray = new int[gpsResults.size()][3];
        GpsResult gpsResult;
        int last_distance = 0;
        int last_time = 0;
        for(int i = 0; i < gpsResults.size(); i++) {
            gpsResult = gpsResults.get(i);

            int diff_distance = gpsResult.getDistance() - last_distance;

            int diff_time = gpsResult.getTime() - last_time;

            lapArray[i][0] = diff_distance;

            lapArray[i][1] = diff_time;

            if (gpsResult.getAvgHeartRate() == -1)
                lapArray[i][2] = 0x00;
            else
                lapArray[i][2] = gpsResult.getAvgHeartRate() & 0xFF;


            last_distance = gpsResult.getDistance();
            last_time = gpsResult.getTime();

        }

        return lapArray;
    }

    public Course getCourse() {
        return mCourse;
    }

    public void setCourse(Course course) {
        this.mCourse = course;
    }

    /**
     * A null string leaves the current course unchanged.
     */
    public void setCourseByJSON(String courseJSON) {
        if(courseJSON != null)
            mCourse = new Gson().fromJson(courseJSON,Course.class);
    }

    public String getCourseJSON(){
        if(mCourse != null) {
            return new Gson().toJson(mCourse);
        }
        return null;
    }

    public DeviceConfig getOpenWaterModeConfig() {
        return mOpenWaterModeConfig;
    }

    /**
     * Keeps the config and copies its "stroke_per_minute" option into targetStrokeRate. Option 6
     * is checked first as a fast path. Otherwise every option is scanned and the last match wins.
     * With no match, targetStrokeRate keeps its earlier value.
     */
    public void setOpenWaterModeConfig(DeviceConfig OpenWaterModeConfig) {
        mOpenWaterModeConfig = OpenWaterModeConfig;
        if(OpenWaterModeConfig.getNumberOptions().size() > 6 && OpenWaterModeConfig.getNumberOptions().get(6).getOptionName().equals("stroke_per_minute")){
            targetStrokeRate = OpenWaterModeConfig.getNumberOptions().get(6).getOptionValue();
        }else{
            for(NumberOption numberOption :OpenWaterModeConfig.getNumberOptions() ){
                if(numberOption.getOptionName().equals("stroke_per_minute")){
                    targetStrokeRate = numberOption.getOptionValue();
                }
            }
        }

    }

    public String getConfigJSON(){
        if( mOpenWaterModeConfig != null)
            return new Gson().toJson(mOpenWaterModeConfig);
        else
            return null;
    }

    /**
     * Unlike setOpenWaterModeConfig, this does not update targetStrokeRate.
     */
    public void setOpenWaterModeConfigByJSON(String configJSON){
        if( configJSON != null)
            mOpenWaterModeConfig = new Gson().fromJson(configJSON,DeviceConfig.class);

    }

    public void setGpsResults(ArrayList<GpsResult> gpsResults) {
        mGpsResults = gpsResults;
    }

    /**
     * A null string leaves the current results untouched; otherwise the list is replaced by the
     * strings decoded through DatabaseDataHandler, one GpsResult per JSON string.
     */
    public void setGpsResultsByLocalDatabase(String JSONstring){
        if(JSONstring != null){
            ArrayList<String> myGpsResultString = new DatabaseDataHandler(JSONstring).getArrayList();
            mGpsResults = new ArrayList<>();
            for (String string: myGpsResultString){
                GpsResult gpsResult = new Gson().fromJson(string, GpsResult.class);
                mGpsResults.add(gpsResult);
            }
        }
    }

    /**
     * Always replaces the list, so an empty input gives an empty list of results.
     */
    public void setGpsResultByCloud(List<String> gpsResults){
        mGpsResults = new ArrayList<>();
        for (String string: gpsResults){
            GpsResult gpsResult = new Gson().fromJson(string, GpsResult.class);
            mGpsResults.add(gpsResult);
        }
    }

    /**
     * Triggers the file parse only when no results are held; if the file is missing, an empty list
     * comes back.
     */
    public ArrayList<GpsResult> getGpsResults(Context context){
        if(mGpsResults == null)
            getWorkoutPath(context);
        return mGpsResults;
    }

    // Lap Report for Open Water API
    //--------------------------------------------------------------------------------------------------------------------------------
    public ArrayList<GpsResult> getReportGpsResult(Context context){

        // Holds the lap reports kept from mGpsResults, followed by one result for the finish of
        // the swim.
        ArrayList<GpsResult> goodGpsResults = new ArrayList<>();
        if(mGpsResults == null){
            getWorkoutPath(context);
        }


        if(mGpsResults != null) {
            // Running stroke count of kept laps: rate per minute times lap seconds over 60, so 30
            // strokes/min over 120 s adds 60.
            double stroke = 0;
            int time = 0;
            for(GpsResult gpsResult: mGpsResults){
                if( gpsResult != null && gpsResult.getReportType() != null &&
                        (gpsResult.getReportType().equals("report_distance") ||
                        gpsResult.getReportType().equals("report_time") ||
                        gpsResult.getReportType().equals("report_distance_mile") ||
                        gpsResult.getReportType().equals("report_time_mile") )){

                    goodGpsResults.add(gpsResult);
                    stroke += gpsResult.getStroke_Rate() * (gpsResult.getTime()-time)/(double)60;
                    time = gpsResult.getTime();
                }

            }

            // Adds a last result for the whole swim. Its time is the actual swim time and its
            // distance is mDistance, converted to yards in yard mode, so 1000 m gives 1094.
            GpsResult workoutFinishGpsResult = new GpsResult();
            workoutFinishGpsResult.setTime(getActualSwimTime());
            boolean is_yard = mReportType == REPORT_DISTANCE_MILE || mReportType == REPORT_TIME_MILE;
            workoutFinishGpsResult.setDistance((int)Math.round(getDistance() * (is_yard ? 1.0936133 : 1)));
            // Stroke rate of the remaining part: total strokes minus strokes of the reported laps
            int averageStroke = getStrokeRate();
            int remainingTime = workoutFinishGpsResult.getTime() - time;
            // Average 30 over 600 s is 300 strokes. If the laps used 200 strokes over 400 s, the
            // remaining 200 s give (300-200)*60/200 = 30. Zero remaining time gives 0.
            averageStroke = remainingTime != 0 ? (int) ((averageStroke * getActualSwimTime()/ (double)60 - stroke) * 60 / remainingTime) : 0;
            workoutFinishGpsResult.setStroke_Rate( averageStroke < 0? 0: averageStroke);
            goodGpsResults.add(workoutFinishGpsResult);

        }

        return goodGpsResults;

    }
    //--------------------------------------------------------------------------------------------------------------------------------

    public String getJsonGpsResultInLocalDatabaseFormat(){
        // Wraps the cloud-format list in DatabaseDataHandler; setGpsResultsByLocalDatabase reads
        // this format back.
        DatabaseDataHandler dataHandler = new DatabaseDataHandler(getJsonGpsResultInCloudFormat());
        return dataHandler.getString();

    }

    public ArrayList<String> getJsonGpsResultInCloudFormat(){
        ArrayList<String> jsonStringList = new ArrayList<>();
        if(mGpsResults != null&& mGpsResults.size()!= 0) {
            for(GpsResult gpsResult : mGpsResults){
                jsonStringList.add(new Gson().toJson(gpsResult));
            }
        }
        return jsonStringList;
    }

    public String getCourse_name() {
        if( (mCourse != null) && (mCourse.getCourse_name() != null) )
            return mCourse.getCourse_name();
        else
            return null;

    }

    public String getTotalCaloriesInString(int weight_kg){
        return String.valueOf(getTotalCalories(weight_kg)) + " kcal";
    }

    public String getTotalCaloriesInString(Context context, int weight_kg){
        return context.getString(R.string.calories_d_kcal, getTotalCalories(weight_kg));
    }
    /**
     * Sums calories per lap from mGpsResults as held, without reading the file. For distance
     * reports the split is the lap's seconds and the change in distance is its length. For time
     * reports the change in time is the seconds and the split is the distance. Other report types
     * add nothing. With no results, the whole workout's time and distance are used, and a distance
     * of 0 gives 0.
     */
    public int getTotalCalories(int weight_kg){
        ArrayList<GpsResult> goodGpsResults = mGpsResults;
        if( goodGpsResults != null) {
            if (goodGpsResults.size() != 0) {
                double total_calories = 0;
                int last_Time = 0;
                int last_Distance = 0;
                for (GpsResult gpsResult : goodGpsResults) {
                    if (gpsResult != null && gpsResult.getReportType() != null) {
                        if (gpsResult.getReportType().equals("report_distance") || gpsResult.getReportType().equals("report_distance_mile")) { // report distance message
                            int seconds = gpsResult.getSplit();
                            CaloriesCalc calc = new CaloriesCalc(weight_kg, seconds, "Freestyle",
                                    gpsResult.getDistance() - last_Distance);
                            total_calories += calc.getCalc();
                            last_Distance = gpsResult.getDistance();

                        } else if (gpsResult.getReportType().equals("report_time") || gpsResult.getReportType().equals("report_time_mile")) {
                            int seconds = gpsResult.getTime() - last_Time;
                            CaloriesCalc calc = new CaloriesCalc(weight_kg, seconds, "Freestyle",
                                    gpsResult.getSplit());
                            total_calories += calc.getCalc();
                            last_Time = gpsResult.getTime();
                        }
                    }
                }
                return (int) total_calories;
            } else {
                if(mDistance == 0 )
                    return 0;
                else {
                    CaloriesCalc calc = new CaloriesCalc(weight_kg, getTotal_time(), "Freestyle",
                            mDistance);
                    return (int) calc.getCalc();
                }
            }
        }else {
            if(mDistance == 0 )
                return 0;
            else {
                CaloriesCalc calc = new CaloriesCalc(weight_kg, getTotal_time(), "Freestyle",
                        mDistance);
                return (int) calc.getCalc();
            }
        }
    }

    public void setReportType(int mReportMode) {
        this.mReportType = mReportMode;
    }

    public int getReportType() {
        return mReportType;
    }

    public boolean isYard(){
        if( mReportType == REPORT_DISTANCE_MILE || mReportType == REPORT_TIME_MILE)
            return true;
        else
            return false;
    }

    public void setStrokeRate(int mStrokeRate) {
        this.mStrokeRate = mStrokeRate;
    }

    public int getStrokeRate() {
        return mStrokeRate;
    }

    public String getSwimStyle() {
        return "Freestyle";
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setAddress(Address address){
        this.address = address;
    }

    public Address getAddress(){
        return this.address;
    }

    public void setTimeZone(int timeZone){
        this.time_zone = timeZone;
    }

    public int getTimeZone(){
        return time_zone;
    }


    /**
     * Every field is written by writeToParcel below. The address, time zone, program ID and course
     * ID are not, so they come back at their defaults after unparcelling.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OpenWaterWorkout> CREATOR = new Creator<OpenWaterWorkout>() {
        @Override
        public OpenWaterWorkout createFromParcel(Parcel in) {
            return new OpenWaterWorkout(in);
        }

        @Override
        public OpenWaterWorkout[] newArray(int size) {
            return new OpenWaterWorkout[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass state; any
     * change to one order must be matched in the other.
     */
    protected OpenWaterWorkout(Parcel in) {
        super(in);
        this.mDistance = in.readInt();
        this.mStrokeRate = in.readInt();
        this.mPath = in.createTypedArrayList(Point.CREATOR);
        this.mGpsResults = in.createTypedArrayList(GpsResult.CREATOR);
        this.mCourse = in.readParcelable(Course.class.getClassLoader());
        this.mOpenWaterModeConfig = in.readParcelable(DeviceConfig.class.getClassLoader());
        this.mReportType = in.readInt();
        this.mTitle = in.readString();
        this.targetStrokeRate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mDistance);
        dest.writeInt(this.mStrokeRate);
        dest.writeTypedList(this.mPath);
        dest.writeTypedList(this.mGpsResults);
        dest.writeParcelable(this.mCourse, flags);
        dest.writeParcelable(this.mOpenWaterModeConfig, flags);
        dest.writeInt(this.mReportType);
        dest.writeString(this.mTitle);
        dest.writeInt(this.targetStrokeRate);
    }
}
