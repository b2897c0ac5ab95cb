/*
 * Defines the static tables for firmware from version code 0x20019: report parameter rows and
 * audio feedback rows for pool length and open water, plus the column indices that firmwareConfig
 * copies. It also builds an option map keyed by parameter name. firmwareConfig uses this class
 * both for its own version range and for every older version. Row type tags are the inherited
 * firmware constants.
 */
package com.zenrino.platysensmarlin.VersionConfig;

import java.util.HashMap;
import java.util.Map;

public class firmware_2_0_25 extends firmware{
    /**
     * 0x20019 equals 131097. firmwareConfig reads this as the lower bound of the range served by
     * this class.
     */
    public static int VERSION_CODE = 0x20019; //version code: 0x20019

    public static final int PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
    public static final int PL_AUDIO_FEEDBACK_IDX = 9;
    public static final int PL_FLAG_IDX = 1;
    /**
     * Each row holds five strings: a name, three numeric strings and a type tag. The names in
     * column 0 become the keys of optionsMap.
     */
    public static final String[][] Report_Param_PL= {
            {"opcode", "0", "1", "-1", NO_TYPE},
            {"chg_flag", "1", "1", "-1", FLAG},
            {"not_use", "2", "1", "0", NO_TYPE},
            {"pace_sound", "3", "1", "1", TP_IDX_TYPE},
            {"tempo_sound", "4", "1", "2", TP_IDX_TYPE},
            {"beat_period", "5", "2", "3", TP_VAL_TYPE},
            {"stroke", "7", "1", "4", TP_VAL_TYPE},
            {"Set pool length", "8", "1", "6", FB_IDX_TYPE},
            {"audio_feedback", "9", "1", "5", FEEDBACK_TYPE},
    };
    /**
     * Each row is a label, a position string from "0" to "6", and a tag saying whether the entry
     * is a feedback switch or a setup switch.
     */
    public static final String[][] PL_audio_feedback = {
            {"Real time", "0", BOOL_FEEDBACK_TYPE},
            {"Total swim time", "1", BOOL_FEEDBACK_TYPE},
            {"Repeat lap report twice", "2", BOOL_SETUP_TYPE},
            {"Enable auto-stop detection", "3", BOOL_SETUP_TYPE},
            {"Distance (instead of lap)", "4", BOOL_FEEDBACK_TYPE},
            {"Stroke count", "5", BOOL_FEEDBACK_TYPE},
            {"Enable dumpling MEMS data", "6", BOOL_SETUP_TYPE},
    };
    //////////////////////////open water//////////////////////////////////////
    public static final int OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
    public static final int OW_AUDIO_FEEDBACK_IDX = 9;
    public static final int OW_FLAG_IDX = 1;
    public static final String[][] Report_Param_OW= {
            {"opcode", "0", "1", "-1", NO_TYPE},
            {"chg_flag", "1", "1", "-1", FLAG},
            {"open_water_reporting_mode", "2", "1", "0", FB_IDX_TYPE},
            {"width", "3", "1", "1", NO_TYPE},
            {"proximity", "4", "1", "2", NO_TYPE},
            {"value_of_mode", "5", "2", "3", FB_IDX_TYPE},
            {"stroke_per_minute", "7", "1", "4", TP_VAL_TYPE},
            {"tempo_sound", "8", "1", "6", TP_IDX_TYPE},
            {"audio_feedback", "9", "1", "5", FEEDBACK_TYPE},
    };
    public static final String[][] OW_audio_feedback = {
            {"Report real time", "0", BOOL_FEEDBACK_TYPE},
            {"Report total swim time", "1", BOOL_FEEDBACK_TYPE},
            {"User rising head navigation", "2", BOOL_FEEDBACK_TYPE},
            {"Report total distance", "3", BOOL_FEEDBACK_TYPE},
            {"Report average speed", "4", BOOL_FEEDBACK_TYPE},
            {"Report stroke rate", "5", BOOL_FEEDBACK_TYPE},
    };

    /**
     * The arrays below are the value lists that createMap attaches to parameter names.
     */
    public static final String[] pace_sound =  {"whistle", "bell", "race start"};
    public static final String[] tempo_sound =  {"beep", "arcade", "bell", "whistle", "clap",
            "lower power beep"};

    /**
     * There are five entries; the trailing comma in the initializer adds no element.
     */
    public static final String[] pool_length_idx = {"25m", "50m", "25yard", "33.33m", "33.33yard",};
    public static final String[] value_of_mode_time =  {
            "1min", "3min", "5min","10min", "15min", "20min",
            "30min", "45min", "1hr"
    };
    public static final String[] value_of_mode_distance =  {
            "50m", "100m", "200m", "300m", "400m", "500m", "1km", "2km", "5km"
    };
    public static final String[] lap_per_report =  {
            "1", "2", "4", "5", "8", "10"
    };
    // HashMap for firmware list variable
    private static Map<String, String[]> optionsMap = createMap();
    private static Map<String, String[]> createMap(){
        Map<String, String[]> myMap = new HashMap<String, String[]>();
        // Keys are read from column 0 of fixed row positions. For example, Report_Param_PL[3][0]
        // is "pace_sound", so getIdOptions must be called with that exact name.
        myMap.put(Report_Param_PL[3][0], pace_sound);
        myMap.put(Report_Param_PL[4][0], tempo_sound);
        myMap.put(Report_Param_PL[7][0], pool_length_idx);
        myMap.put(Report_Param_OW[5][0], value_of_mode_time);
        myMap.put(Report_Param_OW[5][0], value_of_mode_distance);
        myMap.put(Report_Param_PL[2][0], lap_per_report);
        return myMap;
    }
    /**
     * This returns null for any name without a list, for example "stroke".
     */
    public static String[] getIdOptions(String ID){
        return optionsMap.get(ID);
    }
    /**
     * This returns the live static map, and firmwareConfig stores this same reference, so all
     * configs using this version share it.
     */
    public static Map<String, String[]> getOptionsMap(){
        return optionsMap;
    }
}
