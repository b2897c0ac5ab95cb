/*
 * Describes the settings layout for one firmware version. The pool and open-water parameter tables
 * give each field's name, byte offset, byte length, a further index column and a type tag from the
 * parent class. The two feedback tables name numbered switches of a boolean type. At class load,
 * two lookup maps are built from fixed rows of these tables. Callers pass a row's name to get its
 * choice labels, or a reporting-mode label to get the numbers behind each choice.
 */
package com.zenrino.platysensmarlin.VersionConfig;

import java.util.HashMap;
import java.util.Map;

public class firmware_2_0_28 extends firmware {
    /**
     * Read as bytes 00, 02, 00, 1C, this matches the 2, 0 and 28 in the class name.
     */
    public static int VERSION_CODE = 0x0002001C;
    /**
     * The flag and feedback indexes equal the offsets of the chg_flag and audio_feedback rows. The
     * change-flag index 5 equals the fourth column of the audio_feedback row.
     */
    public final static int PL_FLAG_IDX = 1;
    public final static int PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
    public final static int PL_AUDIO_FEEDBACK_IDX = 9 ;

    public final static int OW_FLAG_IDX = 1;
    public final static int OW_AUDIO_FEEDBACK_CHG_FLG_IDX =5;
    public final static int OW_AUDIO_FEEDBACK_IDX = 9;


    /**
     * Offsets are contiguous: each one is the previous offset plus its length, so beat_period at 5
     * with length 2 puts stroke at 7. createMap reads rows 2, 3, 4 and 7 by position, so
     * reordering rows changes which choice list a name gets.
     */
    public static final String[][]  Report_Param_PL = {
            {"opcode", "0","1","-1",  NO_TYPE},
            {"chg_flag", "1","1", "-1", FLAG},
            {"Lengths per report", "2","1", "0", FB_IDX_VAL_TYPE},
            {"pace_sound", "3","1", "1", TP_IDX_TYPE},
            {"tempo_sound", "4","1", "2", TP_IDX_TYPE},
            {"beat_period", "5","2", "3", TP_VAL_TYPE},
            {"stroke", "7","1", "4", TP_VAL_TYPE},
            {"Set pool length","8" ,"1","6", FB_IDX_TYPE},
            {"audio_feedback", "9","1", "5", FEEDBACK_TYPE}

            };

    /**
     * The second column numbers the switches 0 to 6 in table order.
     */
    public static final String[][] PL_audio_feedback = {
            {"Time of The Day", "0", BOOL_FEEDBACK_TYPE},
            {"Total Swim Time", "1", BOOL_FEEDBACK_TYPE},
            {"Repeat Feedback", "2", BOOL_SETUP_TYPE},
            {"Auto Segment", "3", BOOL_SETUP_TYPE},
            {"Report Distance ", "4", BOOL_FEEDBACK_TYPE},
            {"Stroke Count","5", BOOL_FEEDBACK_TYPE },
            {"Diagnostic Mode","6", BOOL_SETUP_TYPE },
    };

    /**
     * createMap reads rows 2 and 5 by position, and both names get the reporting-mode list.
     */
    public static final String[][] Report_Param_OW = {
            {"opcode", "0","1","-1", NO_TYPE},
            {"chg_flag", "1","1","-1", FLAG},
            {"Report Mode", "2","1", "0", FB_VAL_MAIN_TYPE},
            {"width", "3","1", "1", NO_TYPE},
            {"proximity", "4","1", "2", NO_TYPE},
            {"Interval", "5","2", "3", FB_VAL_SUB_TYPE},
            {"stroke_per_minute", "7","1", "4", TP_VAL_TYPE},
            {"tempo_sound", "8","1", "6", TP_IDX_TYPE},
            {"audio_feedback", "9","1", "5", FEEDBACK_TYPE},
    };

    public static final String[][] OW_audio_feedback = {
            {"Time of the day", "0", BOOL_FEEDBACK_TYPE},
            {"Total swim time", "1", BOOL_FEEDBACK_TYPE},
            {"Navigate by Direction", "2", BOOL_FEEDBACK_TYPE},
            {"Report Total Distance", "3", BOOL_FEEDBACK_TYPE},
            {"Report Average Speed","4", BOOL_FEEDBACK_TYPE},
            {"Report Stroke Rate","5", BOOL_FEEDBACK_TYPE},
            {"Report twice", "6", BOOL_FEEDBACK_TYPE},
    };

    public final static String[]  pace_sound =
            {
                    "whistle", "bell", "race start"

            };

    public final static String[]  tempo_sound =
            {
                    "beep", "arcade", "bell", "whistle", "clap"

            };

    public final static String[]  pool_length_idx =
            {
                    "25m", "50m", "25yard", "33.33m", "33.33yard"
            };



    /**
     * These two arrays are parallel, and the ints are seconds: index 3 pairs "10min" with 600,
     * which is 10 times 60.
     */
    public final static String[]  value_of_mode_time     = {"1min", "3min", "5min", "10min", "15min", "20min", "30min", "45min", "1hr"};
    public final static int[]     value_of_mode_time_int = {60, 180, 300, 600, 900, 1200, 1800, 2700, 3600};

    public final static String[]  value_of_mode_distance =  {"50m", "100m", "200m", "300m", "400m", "500m", "1000m", "2000m", "5000m"};
    public final static int[]     value_of_mode_distance_int =  {50, 100, 200, 300, 400, 500, 1000, 2000, 5000};
    /**
     * The yard values follow from 1760 yards per mile, so "1/8 miles" pairs with 220.
     */
    public final static String[]  value_of_mode_distance_in_yard =  {"25 yard", "50 yard ", "100 yard", "1/8 miles", "1/4 miles", "1/2 miles", "1 mile", "2 miles", "4 miles"};
    public final static int[]     value_of_mode_distance_in_yard_int =  {25, 50, 100, 220, 440, 880, 1760, 3520, 7040};
    public final static String[]   lap_per_report =  {"1", "2", "4", "5", "8", "10"};

    /**
     * These labels are keys in both maps. The labels at index 1 and index 3 map to the same time
     * arrays.
     */
    public final static String[]  open_water_reporting_mode =
            {
                    "Fix distance", "Fix time", "Fix distance in miles", "Fix time in miles",

            };


    /**
     * Static fields initialize in textual order, so every array that createMap reads is already
     * set when it runs.
     */
    private static Map<String, String[]> optionsMap = createMap();
    private static Map<String, int[]> owReportTypeValueMap = createIntMap();

    private static Map<String, String[]> createMap() {
        Map<String, String[]> myMap = new HashMap<String, String[]>();

        myMap.put(Report_Param_PL[2][0], lap_per_report);
        myMap.put(Report_Param_PL[3][0], pace_sound);
        myMap.put(Report_Param_PL[4][0], tempo_sound);
        myMap.put(Report_Param_PL[7][0], pool_length_idx);
        myMap.put(Report_Param_OW[5][0], open_water_reporting_mode);
        myMap.put(Report_Param_OW[2][0], open_water_reporting_mode);
        myMap.put(open_water_reporting_mode[0], value_of_mode_distance);
        myMap.put(open_water_reporting_mode[1],value_of_mode_time);
        myMap.put(open_water_reporting_mode[2],value_of_mode_distance_in_yard);
        myMap.put(open_water_reporting_mode[3],value_of_mode_time);

        return myMap;
    }

    private static Map<String, int[]> createIntMap() {
        Map<String, int[]> myMap = new HashMap<String, int[]>();
        myMap.put(open_water_reporting_mode[0], value_of_mode_distance_int);
        myMap.put(open_water_reporting_mode[1],value_of_mode_time_int);
        myMap.put(open_water_reporting_mode[2],value_of_mode_distance_in_yard_int);
        myMap.put(open_water_reporting_mode[3],value_of_mode_time_int);

        return myMap;
    }


    /**
     * HashMap.get returns null for any name that was never put.
     */
    public static String[] getIdOptions(String type){
        return optionsMap.get(type);
    }

    /**
     * Returns the map itself rather than a copy, so a caller's put changes later getIdOptions
     * results.
     */
    public static Map<String, String[]> getOptionsMap(){
        return optionsMap;
    }


    /**
     * For a reporting-mode label, the returned ints line up by index with that mode's label array
     * in the other map.
     */
    public static int[] getSubOptionsIntValue(String type){
        return owReportTypeValueMap.get(type);
    }

    public static Map<String, int[]> getSubOptionsIntMap(){
        return owReportTypeValueMap;
    }
}
