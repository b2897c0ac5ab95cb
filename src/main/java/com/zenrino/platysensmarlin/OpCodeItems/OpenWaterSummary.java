/*
 * Collects one open-water swim session. setSummary fills headline figures from a summary record,
 * addGpsResults stores speech reports while adding their splits into running totals, and addGpsRaw
 * groups raw fixes into separate tracks by a speed check. When the summary record lacks time or
 * distance, the getters rebuild them from the track at index 0 of gpsLists. errorFix replaces the
 * start time using the OPStart record or the sync time. isValidSummary and errorFix set the debug
 * message that getSummaryDebugMessage returns.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import com.zenrino.platysensmarlin.DataHelper;
import com.zenrino.platysensmarlin.ParamSetting.DeviceConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class OpenWaterSummary {
    /**
     * Byte offsets within the summary record; multi-byte fields are read through DataHelper.
     */
    private static final int raw_data_stroke_rate_idx           = 1 ;
    private static final int raw_data_report_type_idx           = 4 ;
    private static final int raw_data_real_time_idx             = 5 ;
    private static final int raw_data_total_time_idx            = 9 ;
    private static final int raw_data_total_swim_time_idx       = 11 ;
    private static final int raw_data_total_distance_idx        = 13 ;
    private static final int raw_data_time_zone_idx             = 15 ;


    private int stroke_rate         = 0;
    private long real_time          = -1;
    private int total_time          = 0;
    private int total_swim_time          = 0;
    private int distance            = 0;
    private int calories            = 0;
    private long course_id          = 0;
    private String firm_ver         = null;
    private int report_type         = 0;
    private long sync_time;
    private OPStart opStart         = null;
    private GpsRaw preGpsRaw        = null;

    private String summaryDebugMessage
            = null;
    private String errorMessage         = null;

    /**
     * Running sums of report splits: time_acc for distance reports, distance_acc for time reports.
     */
    private int time_acc = 0;
    private int distance_acc = 0;
    private double dist_temp = 0.0 ;

    /**
     * UTC offset in seconds: the constructor uses the device's current zone, and setSummary
     * overrides it with the record's value times 60.
     */
    private int time_zone = 0;

    /**
     * Separate GPS tracks; a raw fix joins the first track it plausibly continues, and the getters
     * treat index 0 as the main track.
     */
    private ArrayList<ArrayList<GpsRaw>> gpsLists = new ArrayList<>();
    private ArrayList<GpsResult> mGpsResults;
    private ArrayList<Point> points;
    private long program_id = 0;

    private DeviceConfig openWaterModeConfig;

    public OpenWaterSummary(){
        real_time = -1;
        mGpsResults = new ArrayList<>();
        points = new ArrayList<>();
        time_zone = new GregorianCalendar().getTimeZone().getOffset(new Date().getTime())/1000;
    }

    /**
     * The zone field at index 15 is multiplied by 60, so a stored 60 becomes 3600 seconds.
     */
    public void setSummary(byte[] item, long sync_time){
        stroke_rate = ((int) item[raw_data_stroke_rate_idx] & 0xff);//stroke rate
        report_type = ((int) item[raw_data_report_type_idx] & 0xff);//report type
        real_time = DataHelper.longUnsignedAtOffset(item, raw_data_real_time_idx).intValue();
        total_time = DataHelper.shortUnsignedAtOffset(item, raw_data_total_time_idx);
        total_swim_time = DataHelper.shortUnsignedAtOffset(item, raw_data_total_swim_time_idx);
        distance = DataHelper.shortUnsignedAtOffset(item, raw_data_total_distance_idx);
        this.sync_time = sync_time;
        time_zone=DataHelper.shortSignedAtOffset(item, raw_data_time_zone_idx)*60;
    }

    /**
     * Prefers the time from the OPStart record. Without one, sync_time is taken as milliseconds
     * and divided by 1000, so 7000 gives a start of 7. The zone is then recomputed for that start
     * instant.
     */
    public void errorFix(long sync_time){
        if(opStart != null) {
            real_time = opStart.getTime();
            this.sync_time = sync_time;
            time_zone = new GregorianCalendar().getTimeZone().getOffset(real_time * 1000L)/1000;
            summaryDebugMessage = "valid open water summary (" + this.getFileName() + "; Rebuild with 0x53)";
        }else{
            real_time = (sync_time / 1000);
            this.sync_time = sync_time;
            time_zone = new GregorianCalendar().getTimeZone().getOffset(real_time * 1000L)/1000;
            summaryDebugMessage = "valid open water summary (" + this.getFileName() + "; Rebuild with SyncTime)";
        }
    }

    public long getProgram_id() {
        return program_id;
    }

    public void setProgram_id(long program_id) {
        this.program_id = program_id;
    }

    public long getReal_time() {
        return real_time;
    }

    /**
     * Falls back to the total time when the record gave no positive swim time.
     */
    public int getTotal_swim_time() {
        if (total_swim_time > 0) return total_swim_time;
        else return getTotal_time();
    }

    /**
     * Without a positive stored value, sums the consecutive time gaps of track 0, which totals
     * last minus first time. For example, fixes at 10, 25 and 40 give 30, and an empty or
     * single-point track gives 0.
     */
    public int getTotal_time(){
        if (total_time > 0)
            return total_time;
        else {
            if (gpsLists.isEmpty()) return 0;
            else {
                ArrayList<GpsRaw> gpsRaws = gpsLists.get(0);
                double time = 0;
                for (int i=1; i<gpsRaws.size(); i++) {
                    time += (double) (gpsRaws.get(i).getTime() - gpsRaws.get(i-1).getTime());
                }
                return (int) time;
            }
        }
    }

    /**
     * Uses the same fallback as getTotal_time, summing distanceTo between consecutive fixes of
     * track 0 and truncating to int.
     */
    public int getDistance(){
        if (distance > 0)
            return distance;
        else {
            if (gpsLists.isEmpty()) return 0;
            else {
                ArrayList<GpsRaw> gpsRaws = gpsLists.get(0);
                double distance = 0;
                for (int i=1; i<gpsRaws.size(); i++) {
                    distance += gpsRaws.get(i).distanceTo(gpsRaws.get(i-1));
                }
                return (int) distance;
            }
        }
    }

    public int getCalories() {
        return calories;
    }
    public long getSync_time() {
        return sync_time;
    }

    public long getCourse_id() {
        return course_id;
    }

    public void setCourse_id(long course_id) {
        this.course_id = course_id;
    }

    /**
     * Clamps to the four known types 0–3 and returns 0 for anything else.
     */
    public int getReport_type(){
        if (report_type >= 0 && report_type <= 3) {
            return report_type;
        } else {
            return 0;
        }
    }

    public int getStroke_rate() {
        return stroke_rate;
    }

    public String getFirm_ver() {
        return firm_ver;
    }

    public DeviceConfig getOpenWaterModeConfig() {
        return openWaterModeConfig;
    }

    /**
     * Keeps its own DeviceConfig holding the caller's on/off and number options instead of the
     * caller's object; a null argument throws.
     */
    public void setOpenWaterModeConfig(DeviceConfig openWaterModeConfig) {
        this.openWaterModeConfig = new DeviceConfig();
        this.openWaterModeConfig.setOnOffOptions(openWaterModeConfig.getOnOffOptions());
        this.openWaterModeConfig.setNumberOptions(openWaterModeConfig.getNumberOptions());
    }

    public ArrayList<GpsResult> getGpsResults(){return  mGpsResults;}
    /**
     * Joins start time and sync time with an underscore, so real_time 5 and sync_time 7 give
     * "5_7.dat".
     */
    public String getFileName()
    {
        return String.valueOf(real_time) + "_" + String.valueOf(sync_time) + ".dat";
    }

    public void setOPStart(OPStart stop) {
        opStart = stop;
    }
    public OPStart getOPStart() {
        return opStart;
    }

    /**
     * Distance reports receive the running time by adding each split to time_acc, and time reports
     * receive the running distance through distance_acc. report_type follows the latest report: 0
     * distance, 1 time, 2 distance in miles, 3 time in miles. Results are kept in arrival order,
     * so they must be added in sequence for the totals to be right.
     */
    public void addGpsResults(GpsResult gpsResult){
        if (gpsResult!=null) {
            if (gpsResult.getReportType().equals(GpsResult.REPORT_DISTANCE)) {
                time_acc = time_acc + gpsResult.getSplit();
                gpsResult.setTime(time_acc);
                report_type = 0;
            }
            else if (gpsResult.getReportType().equals(GpsResult.REPORT_DISTANCE_MILE)) {
                time_acc = time_acc + gpsResult.getSplit();
                gpsResult.setTime(time_acc);
                report_type = 2;
            }
            else if (gpsResult.getReportType().equals(GpsResult.REPORT_TIME)) {
                distance_acc = distance_acc + gpsResult.getSplit();
                gpsResult.setDistance(distance_acc);
                report_type = 1;
            }
            else if (gpsResult.getReportType().equals(GpsResult.REPORT_TIME_MILE)) {
                distance_acc = distance_acc + gpsResult.getSplit();
                gpsResult.setDistance(distance_acc);
                report_type = 3;
            }
            mGpsResults.add(gpsResult);
        }
    }

    public void addPoints(GpsRaw gpsRaw){
        if(gpsRaw != null && gpsRaw.isValid())
        {
            Point pt = new Point(new LatLong(gpsRaw.getLatitude(), gpsRaw.getLongitude()), 0, gpsRaw.getTime(), gpsRaw.getHdop());
            points.add(pt);
        }
    }

    /**
     * Builds a new list on each call from track 0, skipping fixes that fail isValid.
     */
    public ArrayList<Point> getPoints(){
        ArrayList<Point> points = new ArrayList<>();
        if(!gpsLists.isEmpty())
        {
            for (GpsRaw gpsRaw : gpsLists.get(0))
            {
                if(gpsRaw.isValid()){
                    Point pt = new Point(new LatLong(gpsRaw.getLatitude(), gpsRaw.getLongitude()), 0, gpsRaw.getTime(), gpsRaw.getHdop());
                    points.add(pt);
                }
            }
        }
        return points;
    }

    /**
     * Checks the stored fields only, not the track-based fallbacks, so a summary whose distance
     * comes only from GPS still fails. A start time of 0 is reported ahead of a distance of 0.
     */
    public boolean isValidSummary(){

        if(real_time == 0) {
            summaryDebugMessage = "invalid open water summary (start time = 0; " +
                    this.getFileName()+ ")";
            errorMessage = "START TIME = 0";
            return false;
        }else if (distance == 0){
            summaryDebugMessage = "invalid open water summary (distance = 0; " +
                    this.getFileName()+ ")";
            errorMessage = "DISTANCE = 0";
            return false;
        }
            summaryDebugMessage = "valid open water summary ("
                    + this.getFileName()+ ") ";
            return true;
    }

    public String getSummaryDebugMessage() {
        return summaryDebugMessage;
    }

    public String getErrorMessage(){ return errorMessage;}

    public void addGpsRaw(GpsRaw gpsRaw){
        //divide gps list into multiple lists with time and distance heuristic
        //filter out the gpsRaws with large hdop value
        if(gpsRaw.getHdop() >= 450){
            return ;
        }
        // Scans the tracks in order and stops at the first whose last fix is more than 0.5 away,
        // strictly earlier in time, and implies a speed under 50. For example, 30 over 10 gives 3
        // and joins, while 600 over 10 gives 60 and does not.
        int listIdx = 0;
        // a gpsRaw is put in a list if
        // 1, time diff > 0, 2, the distance diff/time diff is less than 50 (very fast already 180km/h)
        for(listIdx = 0 ; listIdx < this.gpsLists.size() ; listIdx++){
            ArrayList<GpsRaw> gpsRaws = gpsLists.get(listIdx);
            if(!gpsRaws.isEmpty()){
                GpsRaw lastRaw = gpsRaws.get(gpsRaws.size()-1);
                double dist = lastRaw.distanceTo(gpsRaw);
                double time_diff = gpsRaw.getTime() - lastRaw.getTime();
                if(time_diff > 0 && dist > 0.5){
                    if(dist / time_diff < 50){
                        break;
                    }
                }
            }
        }

        if(listIdx < this.gpsLists.size()) {
            gpsLists.get(listIdx).add(gpsRaw);
            // After growing, a track that now has more fixes than its predecessor swaps one place
            // forward, letting the busiest track move toward index 0 where the getters read.
            if(listIdx > 0){

                if( gpsLists.get(listIdx).size() > gpsLists.get(listIdx-1).size() ){

                    ArrayList<GpsRaw> temp = gpsLists.get(listIdx);
                    gpsLists.set(listIdx, gpsLists.get(listIdx-1));
                    gpsLists.set(listIdx-1, temp);
                }
            }
        }else{
            // A fix that matches no track, including the very first, starts a new track at the
            // end.
            ArrayList<GpsRaw> gpsRaws = new ArrayList<>();
            gpsRaws.add(gpsRaw);
            this.gpsLists.add(gpsRaws);
        }

    }

    public int getTimeZone() {
        return time_zone;
    }
}
