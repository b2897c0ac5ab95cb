/*
 * Builds the summary of one pool swim session, either by decoding a little-endian device record in
 * setSummary or, when that record can't be used, by rebuilding its start time and pool length in
 * errorFix from an attached OPStart or from the sync time. Laps added with addSwimLapResult extend
 * the totals. isValidSummary decides validity from whether any lap was a real swim, recording a
 * debug or error message as it goes. The start time is held in seconds, the time zone as an offset
 * in seconds, and getFileName derives a file name from the start and sync times.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import android.util.Log;

import com.zenrino.platysensmarlin.DataHelper;
import com.zenrino.platysensmarlin.ParamSetting.DeviceConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class PoolSummary {
    /**
     * Start time in seconds, -1 until setSummary or errorFix fills it.
     */
    private long real_time = -1;
    /**
     * Turns true on the first lap that is neither Rest nor Error, and nothing resets it.
     */
    private boolean valid_lap_result  = false;
    private long program_id = 0;
    private long sync_time;
    private long total_swim_time;
    private String firm_ver = null;
    private int calories;
    private int total_lap;
    private long total_time;
    private int pool_length_idx;
    private OPStart opStart = null;
    private String summaryDebugMessage = null;
    private String errorMessage = null;
    private int time_zone = 0;

    private DeviceConfig poolWorkoutConfig;

    public PoolSummary()
    {
        this.real_time = -1;
        this.mSwimLapResult = new ArrayList<SwimLapResult>();
        this.valid_lap_result = false;
        GregorianCalendar gcal = new GregorianCalendar();

        // getOffset returns milliseconds for the current instant, so dividing by 1000 gives
        // seconds. setSummary or errorFix replaces this default.
        time_zone = gcal.getTimeZone().getOffset(new Date().getTime())/1000; //return in milisec in sec
    }

    /**
     * The record must hold at least 17 bytes: pool length at byte 4, start time in bytes 5 to 8,
     * then total time, swim time and lap count as 2-byte pairs from byte 9. The time zone is a
     * signed minute count in bytes 15 and 16, so 480 becomes 28800 seconds.
     */
    public void setSummary(byte[] value, long sync_time)
    {

        this.real_time = longUnsignedAtOffset(value, raw_data_real_time_index);
        this.total_time = shortUnsignedAtOffset(value, raw_data_total_time_index);
        this.total_swim_time = shortUnsignedAtOffset(value, raw_data_total_swim_time_index);
        this.total_lap = shortUnsignedAtOffset(value, raw_data_total_lap_index);
        this.pool_length_idx = (int)(value[raw_data_pool_length_index] & 0xFF);
        this.sync_time = sync_time;

        Log.d("poolsummary", "timezone bytes: " + value[15] + "," + value[16]);
        Log.d("poolsummary", "shortsigned: " + DataHelper.shortSignedAtOffset(value,15));

        // time zone is stored in minutes
        time_zone = DataHelper.shortSignedAtOffset(value, raw_data_time_zone_idx)*60;
    }

    /**
     * Call when the device summary can't be used. With an OPStart set, it takes the start time and
     * pool length from it. Otherwise it treats sync_time as milliseconds, so 5,000,000 gives a
     * start time of 5000 seconds and pool length index 0. Either path recomputes the time zone for
     * that start time rather than for now.
     */
    public void errorFix(long sync_time) {
        if (opStart != null) {
            this.real_time = opStart.getTime();
            this.pool_length_idx = opStart.getPoolLengthIdx();
            this.sync_time = sync_time;

            GregorianCalendar gcal = new GregorianCalendar();
            // real_time is in seconds, so it is scaled to milliseconds for getOffset and the
            // result is scaled back to seconds.
            time_zone = gcal.getTimeZone().getOffset(this.real_time * 1000L) / 1000; //return in milisec in sec

            summaryDebugMessage = "valid pool summary (" + getFileName() + "; Rebuild with 0x53)";
        }
        else
        {
            this.real_time = sync_time/1000;
            this.sync_time = sync_time;
            this.pool_length_idx = 0;

            GregorianCalendar gcal = new GregorianCalendar();
            time_zone = gcal.getTimeZone().getOffset(this.real_time * 1000L)/1000; //return in milisec in sec

            summaryDebugMessage = "valid pool summary (" + getFileName() + "; Rebuild with SyncTime)";
        }
    }
    /**
     * Created empty by the constructor and appended to by addSwimLapResult. getmSwimLapResult
     * returns this same list, so changes made through it alter the laps without touching the
     * totals.
     */
    private ArrayList<SwimLapResult> mSwimLapResult;

    public String getFirm_ver() {
        return firm_ver;
    }

    public int getCalories(){
        return calories;
    }
    public int getTotal_lap() {
        return total_lap;
    }
    public long getReal_time() {
        return real_time;
    }
    public long getTotal_time() {
        return total_time;
    }

    public void setPoolWorkoutConfig(DeviceConfig poolWorkoutConfig)
    {
        // Stores a new DeviceConfig built from the caller's on/off and number options instead of
        // keeping the caller's object. A null argument throws here.
        this.poolWorkoutConfig = new DeviceConfig();
        this.poolWorkoutConfig.setOnOffOptions(poolWorkoutConfig.getOnOffOptions());
        this.poolWorkoutConfig.setNumberOptions(poolWorkoutConfig.getNumberOptions());
    }
    public DeviceConfig getPoolWorkoutConfig() {
        return poolWorkoutConfig;
    }
    public ArrayList<SwimLapResult> getmSwimLapResult() {
        return mSwimLapResult;
    }

    //setter
    public void setPool_length_idx(int pool_length_idx){
        this.pool_length_idx = pool_length_idx;
    }

    public long getTotal_swim_time() {
        return total_swim_time;
    }
    public int getPool_length_idx() {
        return pool_length_idx;
    }

    //raw data field indexes
    private static final int raw_data_pool_length_index = 4;
    private static final int raw_data_real_time_index = 5;
    private static final int raw_data_total_time_index = 9;
    private static final int raw_data_total_swim_time_index = 11;
    private static final int raw_data_total_lap_index = 13;
    private static final int raw_data_time_zone_idx = 15;

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234 = 4660. Offset + 1 must lie inside the
     * array.
     */
    public static Integer shortUnsignedAtOffset(byte[] c, int Offset)
    {
        Integer lowerByte = (int)c[Offset] & 0xFF;
        Integer upperByte = (int)c[Offset+1] & 0xFF;
        return (int) ((upperByte << 8) + lowerByte);
    }
    /**
     * Little-endian over four bytes, least significant first. Offset + 3 must lie inside the
     * array.
     */
    public static Integer longUnsignedAtOffset (byte[] c, int Offset)
    {
        Integer b0 = (int)c[Offset] & 0xFF;
        Integer b1 = (int)c[Offset+1] & 0xFF;
        Integer b2 = (int)c[Offset+2] & 0xFF;
        Integer b3 = (int)c[Offset+3] & 0xFF;
        return (int) (b3 << 24) + (b2 << 16) + (b1 << 8) +  b0;
    }

    public long getSync_time() {
        return sync_time;
    }
    public void setProgram_id(long program_id){
        this.program_id = program_id;
    }
    public long getProgram_id(){
        return program_id;
    }
    public String getFileName(){
        // real_time 5000 and sync_time 5000000 give "5000_5000000.dat". The name changes if either
        // time is set again.
        return String.valueOf(real_time) + "_" + String.valueOf(sync_time) + ".dat";
    }

    public void setOPStart(OPStart opStart) {
        this.opStart = opStart;
    }

    public OPStart getOPStart() {
        return opStart;
    }
    public void addSwimLapResult(SwimLapResult result)
    {
        mSwimLapResult.add(result);

        // Rest and Error laps are stored but add nothing to time, lap count or validity.
        if(!result.getSwimStyle().equals(SwimLapResult.REST) && !result.getSwimStyle().equals(SwimLapResult.ERROR))
        {
            // getLap_time is a float in seconds, and the compound assignment casts the sum back to
            // long, dropping the fraction. total_swim_time then takes the same running total, so
            // laps added after setSummary stack on the decoded total time and lap count.
            total_swim_time = total_time += result.getLap_time();
            total_lap++;
            valid_lap_result = true; // update LAP valid status
        }
    }

    public boolean isValidSummary()
    {
        // Sets the debug message as a side effect, and the error message on failure. A later
        // successful call does not clear the error message.
        if(valid_lap_result)
        {
            summaryDebugMessage = "valid pool summary (" + getFileName() + ") ";
            return true;
        }
        else
        {
            summaryDebugMessage = "invalid pool summary (valid SR = 0; " + getFileName() + ") ";
            errorMessage = "LAP LIST = 0";
            return false;
        }
    }

    public String getSummaryDebugMessage() {
        return summaryDebugMessage;
    }
    public String getErrorMessage(){ return errorMessage; }

    public int getTimeZone() {
        return time_zone;
    }
}
