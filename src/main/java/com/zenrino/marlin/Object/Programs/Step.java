/*
 * Models one step of a swim program (style, distance or lap count, repetitions, on-time or rest
 * mode, pace, stroke rate and up to 16 extra option slots) and converts it between several forms.
 * A Step is built empty from an index, from cloud JSON text through the inner StepInCloud holder,
 * or from a Parcel, and written back out as JSON text, as a Parcel, or as 9-byte packets whose
 * layout depends on marlin_version. Static lookup tables are built once at class load: word and
 * style maps translate JSON text into the indices the packets carry, and the pool-length options
 * feed the distance picker lists. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.zenrino.marlin.Object.Programs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class Step implements  Parcelable{
    /**
     * Starts at -1 in every constructor except the ones that read an index; it is written
     * unchanged as byte 0 of every packet.
     */
    private int step_index=-1;
    /**
     * -1 means no style chosen yet, which isStepSettingComplete treats as incomplete; chosen
     * values index style_string_base (0..7).
     */
    private int step_style=-1;
    private String step_style_string=null;
    /**
     * -1 means unset; it holds a length when set from plain JSON numbers or by
     * tidyDistanceAndLapCountWithLengthValue, but an index into dis_idx_map_old_version when the
     * JSON value ends in 'm'.
     */
    private int step_distance=-1;
    private String step_distance_string=null;
    /**
     * 0 means unset; packets keep only the low 6 bits, so 64 repetitions would be sent as 0.
     */
    private int step_repetition=0;
    /**
     * Kept as a double but always sent rounded by getStepOnTimeInt, in 10 bits for the legacy
     * layout and 13 bits for the newer ones.
     */
    private double step_on_time=0;
    /**
     * rest_mode and mode are kept in step by setRest_mode; rest_mode is the flag that the packets
     * use.
     */
    private boolean rest_mode=false;
    private int mode=0;
    /**
     * Legacy packets send it truncated to a byte; newer ones convert it into a beep interval
     * scaled by the pool length.
     */
    private float step_pace =0;
    private int step_stroke_pace=0;
    /**
     * Set by setStepPlus to the highest slot id written with a nonzero index, so it is a
     * high-water mark, not a count of filled slots; any value above 0 raises the flag bit in the
     * stroke-rate byte.
     */
    private int step_plus_num=0;
    /**
     * Overwritten by tidyDistanceAndLapCountWithLengthValue and by the versioned toByteArray, so
     * its value depends on which of them ran last.
     */
    private int lap_count=0;
    /**
     * Size of both option arrays; it matches the 1..16 bounds in the slot accessors and the
     * Step_Add0..Step_Add15 JSON keys.
     */
    private final int STEP_ADD_COUNT=16;
    /**
     * Parallel arrays: slot i holds an opt_add_map index and its word, with 0 and "NA" meaning
     * empty.
     */
    private int[] step_plus_idx;
    private String[] step_plus_string;
    public static final int ON_TIME_MODE=0;
    public static final int REST_MODE=1;

    public enum Property {STYLE, DISTANCE, REPETITION, MODE, ON_TIME, PACE, STROKE_RATE}

    /**
     * Each entry must split on whitespace into a number and a unit, because every distance-list
     * builder parses token 0 as a double and uses token 1 as the unit.
     */
    private static String[] pool_length_string= new firmwareConfig(0x020B00,"pl_mode").getIdOptions("Set pool length");

    /**
     * Rebuilds a Step through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel in) {
            return new Step(in);
        }

        @Override
        public Step[] newArray(int size) {
            return new Step[size];
        }
    };

    /**
     * Lap multipliers 1..400: position 0 holds 1 and position 399 holds 400, one per row of each
     * distance option list.
     */
    private static int[] createDistIdxArray(){
        int dis_array[]=new int[400];
        for(int i=0;i<dis_array.length;i++)
            dis_array[i]=i+1;
        return dis_array;
    }

    public static int[] dis_idx_array=createDistIdxArray();

    /**
     * Maps each option word to its position, and that position is what step_plus_idx stores and
     * the option packets send; "NA" sits at 0, the value setStepPlus treats as clearing a slot.
     */
    private static Map<String, Integer> createOptMap() {
        String[] myArray={"NA","zero","one","two","three","four","five","six","seven","eight","nine","ten","eleven","twelve","thirteen","fourteen","fifteen","sixteen","seventeen","eighteen","nineteen","twenty","thirty","forty","fifty","sixty","seventy","eighty","ninety","hundred","thousand","hour","hours","minute","minutes","second","seconds","meter","meters",
                "kilometer","kilometers","mile","miles","per","point","gps","searching","sync","time","current","lap","swim","start","stop","pause","resume","stroke","spm","rate","RESERVED","RESERVED","RESERVED","RESERVED","towards","left","right","battery","average","destination",
                "turn ","slight","elapsed","distance","travelled","from","the","Zenrino","now","speed","pace","is","degrees","total","and","forward","around","faster","slower",
                "low","high","Beep Sound","Received","Configuration","Sleep","Sharp","next","waypoint","reached","course","Marlin","up","down","fast","slow","for","warning tune",
                "shorter and sharper tune comparing to the current 'Beep Sound'","to","mode","open water","pool","o'clock","good","wake","You're doing great","track","rest","skip",
                "recording","direction","done",
                "freestyle","plus","times","PFQ","Sprint","Moderate","Easy","percent",
                "pull buoy","fins","timed trial","breathe","set","broken arrow","scull","doggy paddle","waterpolo","CSS","odds","evens","choice","red mist", "agility","paddles","torpedo","side","kick","negative","javelin",
                "single arm","drill","backstroke",
               "Warm up", "build", "main set", "cool down",
                "program", "effort", "memory",
                "breaststroke","butterfly","press any button to bypass","navigation","on","off","O","Zenrino Marlin","3 2 1 start","go","total","segment","ready","connected","headset","Beep Sound","Arcade Sound","Doorbell Sound","Whistle Sound","Hammer Sound","Double Whistle Sound","Chime Sound","Horn Sound","Error","Shutdown","Activity","Recharge ","Power","Version","Testing",
                "full","yard","yards", "laps", "skipped",
                "split",
                "set", "step",
                "(2s silence)","(5s silence)"
        };

        Map<String, Integer> myMap = new HashMap<String, Integer>();
        // Only the first 200 words are entered, and a word that appears twice keeps the later
        // position because put replaces the earlier one.
        for (int i = 0; i < 200; i++) myMap.put(myArray[i], i);
        return myMap;
    }

    /**
     * Translates style names into style indices 0..7; "FreeStyle" and "kick" are alternate
     * spellings that map to the same index as "Freestyle" and "Kick".
     */
    private static Map<String, Integer> createStyleMap() {
        String[] myArray={"Freestyle","Breast","Butterfly","Back","Drill","Fins","Pull","Kick","FreeStyle","kick"};
        int[] pair={0,1,2,3,4,5,6,7,0,7};
        Map<String, Integer> myMap = new HashMap<String, Integer>();
        for (int i = 0; i < myArray.length; i++) myMap.put(myArray[i],pair[i]);
        return myMap;

    }

    /**
     * Maps bare distance labels to their list position; "75" comes before "50", so "75" gives 1
     * and "50" gives 2.
     */
    private static Map<String, Integer> createDisMap() {
        String[] myArray={"25","75","50","100","150","200","250","300","350","400","450","500","550","600","650","700","750","800","850","900","950","1000"};
        Map<String, Integer> myMap = new HashMap<String, Integer>();
        for (int i = 0; i < myArray.length; i++) myMap.put(myArray[i], i);
        return myMap;
    }

    /**
     * Same list with an "m" suffix; Step(String) uses it for suffixed distances, so "100m" gives
     * index 3, not 100.
     */
    private static Map<String, Integer> createDis2Map() {
        String[] myArray={"25m","75m","50m","100m","150m","200m","250m","300m","350m","400m","450m","500m","550m","600m","650m","700m","750m","800m","850m","900m","950m","1000m"};
        Map<String, Integer> myMap = new HashMap<String, Integer>();
        for (int i = 0; i < myArray.length; i++) myMap.put(myArray[i], i);
        return myMap;
    }

    static private Map<String, Integer> opt_add_map = createOptMap();
    static private Map<String,Integer> style_idx_map=createStyleMap();
    /**
     * Inverse of style_idx_map by index; toStringInJson reads it with step_style, so step_style
     * must be 0..7 by then.
     */
    static private String[] style_string_base = {
            "Freestyle", "Breast", "Butterfly", "Back", "Drill", "Fins", "Pull",
            "Kick"
    };
    static private Map<String,Integer> dis_idx_map_v_2_0_25 =createDisMap();
    static private Map<String,Integer> dis_idx_map_old_version =createDis2Map();


    /**
     * For each pool-length option it builds 400 labels of the form "n x Lunit = totalunit"; for an
     * entry "25 m" the fourth label is "4 x 25m = 100m". The length is truncated before
     * multiplying, so 12.5 shows as 12 with totals of 12*n.
     */
    private static Map<Integer, String[]> getStepDistanceSource() {
        String[][] source = new String[pool_length_string.length][dis_idx_array.length];
        for (int i = 0; i < pool_length_string.length; i++) {
            String[] temp=pool_length_string[i].split("\\s+");
            double pl_length=Double.parseDouble(temp[0]);
            String  pl_unit=temp[1];

            for (int j = 0; j < dis_idx_array.length; j++) {
                source[i][j] = String.valueOf(dis_idx_array[j]) + " x " +
                        String.valueOf((int) (pl_length)) + pl_unit + " = " +
                        String.valueOf((int) (pl_length) * dis_idx_array[j]) + pl_unit;
            }
        }

        Map<Integer, String[]> myMap = new HashMap<Integer, String[]>();
        for(int i=0;i<pool_length_string.length;i++)
            myMap.put(i,source[i]);

        return myMap;
    }

    /**
     * Builds one localized row: the string resource receives n, the length formatted with "#.##"
     * (25.0 shows as "25", 12.5 as "12.5"), the unit label, and the total truncated after
     * multiplying (3 x 12.5 gives 37).
     */
    private static String[] getStepDistanceSource(Context context,int pl_idx) {
        String[] source = new String[dis_idx_array.length];

        String[] temp=pool_length_string[pl_idx].split("\\s+");
        double pl_length=Double.parseDouble(temp[0]);

        // The raw unit token is replaced with a display label from SystemHelper, so this list can
        // differ in unit text from the unlocalized one.
        String  pl_unit= SystemHelper.getDistanceUnitLabel(context,temp[1]);

        DecimalFormat df=new DecimalFormat("#.##");


        String sourceItem= context.getString(R.string.dis_map_item);
        for(int j=0;j<dis_idx_array.length;j++){
            source[j]=String.format(sourceItem,dis_idx_array[j],df.format(pl_length),pl_unit,(int)(dis_idx_array[j]*pl_length),pl_unit);
        }
        return source;
    }

    /**
     * Same per-row formatting as the single-row version, but it fills one row for every
     * pool-length option and keys them by option position.
     */
    private static Map<Integer, String[]> getStepDistanceSource(Context context) {
        String[][] source = new String[pool_length_string.length][dis_idx_array.length];

        for (int i = 0; i < pool_length_string.length; i++) {
            String[] temp=pool_length_string[i].split("\\s+");
            double pl_length=Double.parseDouble(temp[0]);
            String  pl_unit= SystemHelper.getDistanceUnitLabel(context,temp[1]);

            DecimalFormat df=new DecimalFormat("#.##");

            for (int j = 0; j < dis_idx_array.length; j++) {
                source[i][j]= context.getString(R.string.dis_map_item,
                        dis_idx_array[j],df.format(pl_length),pl_unit,(int)(dis_idx_array[j]*pl_length),pl_unit);
            }
        }

        Map<Integer, String[]> myMap = new HashMap<Integer, String[]>();
        for(int i=0;i<pool_length_string.length;i++)
            myMap.put(i,source[i]);

        return myMap;
    }

    /**
     * Returns null for an out-of-range id; otherwise it builds every row on each call and returns
     * only the requested one.
     */
    public static String[] getPoolOptions(int pool_length_id){
        if(pool_length_id>=0 && pool_length_id<pool_length_string.length){
            Map<Integer,String[]> cat_map=getStepDistanceSource();
            return cat_map.get(pool_length_id);
        }
        else
            return null;
    }

    /**
     * Same bounds rule as the other overload, but it builds only the requested row, with localized
     * text.
     */
    public static String[] getPoolOptions(Context context, int pool_length_id){
        if(pool_length_id>=0 && pool_length_id<pool_length_string.length){
            return getStepDistanceSource(context,pool_length_id);
        }
        else
            return null;
    }

    public void set_lap_count(int lap_count){
        this.lap_count=lap_count;
    }

    public int get_lap_count(){
        return lap_count;
    }

    public int getStep_index() {
        return step_index;
    }

    public void setStep_index(int step_index) {
        this.step_index = step_index;
    }

    /**
     * Index and label are stored together; nothing checks that they agree.
     */
    public void set_step_style(int s, String s_string) {
        this.step_style = s;
        this.step_style_string =s_string;
    }

    public int get_step_style() {
        return step_style;
    }

    /**
     * Index and label are stored together; nothing checks that they agree.
     */
    public void set_step_distance(int d,String d_string) {
        this.step_distance = d;
        step_distance_string=d_string;
    }

    /**
     * Snaps the distance to a whole number of laps of length_value and stores that lap count. With
     * length 25 and distance 110: the ratio 4.4 is more than 0.05 from 4, so candidates are 4 and
     * 5; 110-100=10 is not greater than 125-110=15, so 4 laps and distance 100. A tie also picks
     * the lower count.
     */
    public void tidyDistanceAndLapCountWithLengthValue(double length_value){
        if(Math.abs(((double)get_step_distance()/length_value)-Math.round((double)get_step_distance()/length_value))>0.05){
            int temp_lap_count1 = (int)((double)get_step_distance()/length_value);
            int temp_lap_count2 = temp_lap_count1+1;
            // a step is never shorter than one lap
            if(temp_lap_count2==1)
                temp_lap_count1=1;
            // For distance 10 on length 25 the candidates are 0 and 1, the lower is raised to 1,
            // then 10-25=-15 is not greater than 15, so 1 lap and distance 25.
            if((double)get_step_distance()-((double)temp_lap_count1*length_value)>(((double)temp_lap_count2*length_value)-(double)get_step_distance()))
                set_lap_count(temp_lap_count2);
            else
                set_lap_count(temp_lap_count1);
        }
        else
            set_lap_count((int)Math.round((double)get_step_distance() / length_value));

        // Rewrites the distance as laps times length, truncated, so 3 laps of 12.5 give 37; the
        // string becomes a bare number without an "m" suffix.
        set_step_distance((int)((double)get_lap_count()*length_value),String.valueOf((int)((double)get_lap_count()*length_value)));
    }

    public int get_step_distance() {
        return step_distance;
    }

    public void set_step_repetition(int r) {
        this.step_repetition = r;
    }

    public int get_step_repetition() {
        return step_repetition;
    }

    public void setStep_on_time(double step_on_time) {
        this.step_on_time = step_on_time;
    }

    public double getStep_on_time() {
        return step_on_time;
    }

    public void setStep_pace(float step_pace) {
        this.step_pace = step_pace;
    }

    public float getStep_pace() {
        return step_pace;
    }

    public void setStep_stroke_pace(int step_stroke_pace) {
        this.step_stroke_pace = step_stroke_pace;
    }

    public int getStep_stroke_pace() {
        return step_stroke_pace;
    }

    /**
     * Changes only the high-water mark, not the slot arrays, and nothing clamps it, so it can drop
     * below 0.
     */
    public void increaseStepPlusCount(){
        step_plus_num++;
    }

    public void decreaseStepPlusCount(){
        step_plus_num--;
    }

    /**
     * Keeps the boolean flag and the integer mode in step: true gives REST_MODE (1) and false
     * gives ON_TIME_MODE (0).
     */
    public void setRest_mode(boolean r) {
        this.rest_mode = r;
        if(r)
            this.mode=REST_MODE;
        else
            this.mode=ON_TIME_MODE;
    }

    /**
     * Returns the integer mode, which after Step(String) can be any parsed value, not only 0 or 1.
     */
    public int getRest_mode() {
        return this.mode;
    }

    /**
     * Every field except the index keeps its unset default, and all 16 option slots start empty (0
     * and "NA").
     */
    public Step(int index){
        step_index=index;
        step_plus_idx=new int[STEP_ADD_COUNT];
        step_plus_string=new String[STEP_ADD_COUNT];
        for(int i=0;i<step_plus_idx.length;i++){
            step_plus_idx[i]=0;
            step_plus_string[i]="NA";
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts every later field.
     */
    protected Step(Parcel in) {
        step_index = in.readInt();
        step_style = in.readInt();
        step_style_string = in.readString();
        step_distance = in.readInt();
        step_distance_string = in.readString();
        step_repetition = in.readInt();
        step_on_time = in.readDouble();
        rest_mode = in.readByte() != 0;
        mode = in.readInt();
        step_pace = in.readFloat();
        step_stroke_pace = in.readInt();
        step_plus_num = in.readInt();
        lap_count = in.readInt();
        step_plus_idx=in.createIntArray();
        step_plus_string=in.createStringArray();
    }

    /**
     * Slot ids are 1-based (1..16) and out-of-range ids are ignored. Index 0 empties the slot but
     * does not lower step_plus_num, while a nonzero index sets step_plus_num to this id. Filling
     * slots 1 and 3 in order with 2 left empty gives 3.
     */
    public void setStepPlus(int step_id, int index,String idx_string){
        if(step_id>=1 && step_id<=16){
            step_plus_idx[step_id-1]=index;
            if(index==0){
                step_plus_string[step_id-1]="NA";
            }
            else {
                step_plus_string[step_id - 1] = idx_string;
                step_plus_num = step_id;
            }
        }


    }

    public int getStep_plus_num(){
        return step_plus_num;
    }

    /**
     * Returns -1 for ids outside 1..16.
     */
    public int getStepPlusIndex(int step_id){
        if(step_id>=1 && step_id<=16)
            return step_plus_idx[step_id-1];
        else
            return -1;
    }

    /**
     * Returns null for ids outside 1..16.
     */
    public String getStepPlusString(int step_id){
        if(step_id>=1 && step_id<=16)
            return step_plus_string[step_id-1];
        else
            return null;

    }

    /**
     * Requires style, distance and repetitions only; index, on-time, pace and option slots are not
     * checked.
     */
    public boolean isStepSettingComplete(){
        if(step_style!=-1 && step_distance!=-1 && step_repetition!=0)
            return true;
        else
            return false;
    }

    /**
     * Holds one JSON step as raw strings, one field per key, for Step(String) to parse.
     */
    private class StepInCloud{
        /**
         * Every missing key becomes "NA", including numeric ones.
         */
        public StepInCloud(JSONObject jsonObject){
            Step_Index=jsonObject.optString("Step_Index","NA");
            Step_Style=jsonObject.optString("Step_Style","NA");
            Step_Distance=jsonObject.optString("Step_Distance","NA");
            Step_Rep=jsonObject.optString("Step_Rep","NA");
            Step_Mode=jsonObject.optString("Step_Mode","NA");
            Step_OnTime=jsonObject.optString("Step_OnTime","NA");
            Step_Pace=jsonObject.optString("Step_Pace","NA");
            Step_StrokePace=jsonObject.optString("Step_StrokePace","NA");
            Step_Add0=jsonObject.optString("Step_Add0","NA");
            Step_Add1=jsonObject.optString("Step_Add1","NA");
            Step_Add2=jsonObject.optString("Step_Add2","NA");
            Step_Add3=jsonObject.optString("Step_Add3","NA");
            Step_Add4=jsonObject.optString("Step_Add4","NA");
            Step_Add5=jsonObject.optString("Step_Add5","NA");
            Step_Add6=jsonObject.optString("Step_Add6","NA");
            Step_Add7=jsonObject.optString("Step_Add7","NA");
            Step_Add8=jsonObject.optString("Step_Add8","NA");
            Step_Add9=jsonObject.optString("Step_Add9","NA");
            Step_Add10=jsonObject.optString("Step_Add10","NA");
            Step_Add11=jsonObject.optString("Step_Add11","NA");
            Step_Add12=jsonObject.optString("Step_Add12","NA");
            Step_Add13=jsonObject.optString("Step_Add13","NA");
            Step_Add14=jsonObject.optString("Step_Add14","NA");
            Step_Add15=jsonObject.optString("Step_Add15","NA");
        }

        /**
         * Missing core keys get parseable defaults ("0", "1", "FreeStyle"), so Step(String) can
         * parse a sparse object. If the text is not valid JSON the error is only logged and every
         * field stays null, so Step(String) then fails at its first parseInt.
         */
        public StepInCloud(String json_string){
            try {
                JSONObject jsonObject = new JSONObject(json_string);
                Step_Index=jsonObject.optString("Step_Index","0");
                Log.d("StepInCloud Index",Step_Index);
                Step_Style=jsonObject.optString("Step_Style","FreeStyle");
                Step_Distance=jsonObject.optString("Step_Distance","0");
                Step_Rep=jsonObject.optString("Step_Rep","1");
                Step_Mode=jsonObject.optString("Step_Mode","0");
                Step_OnTime=jsonObject.optString("Step_OnTime","0");
                Step_Pace=jsonObject.optString("Step_Pace","0");
                Step_StrokePace=jsonObject.optString("Step_StrokePace","0");
                Step_Add0=jsonObject.optString("Step_Add0","NA");
                Step_Add1=jsonObject.optString("Step_Add1","NA");
                Step_Add2=jsonObject.optString("Step_Add2","NA");
                Step_Add3=jsonObject.optString("Step_Add3","NA");
                Step_Add4=jsonObject.optString("Step_Add4","NA");
                Step_Add5=jsonObject.optString("Step_Add5","NA");
                Step_Add6=jsonObject.optString("Step_Add6","NA");
                Step_Add7=jsonObject.optString("Step_Add7","NA");
                Step_Add8=jsonObject.optString("Step_Add8","NA");
                Step_Add9=jsonObject.optString("Step_Add9","NA");
                Step_Add10=jsonObject.optString("Step_Add10","NA");
                Step_Add11=jsonObject.optString("Step_Add11","NA");
                Step_Add12=jsonObject.optString("Step_Add12","NA");
                Step_Add13=jsonObject.optString("Step_Add13","NA");
                Step_Add14=jsonObject.optString("Step_Add14","NA");
                Step_Add15=jsonObject.optString("Step_Add15","NA");

            } catch (JSONException e) {
                Log.e("JSON", e.getMessage());
            }
        }

        private String Step_Index=null;
        private String Step_Style=null;
        private String Step_Distance=null;
        private String Step_Rep=null;
        private String Step_Mode=null;
        private String Step_OnTime=null;
        private String Step_Pace=null;
        private String Step_StrokePace=null;
        private String Step_Add0=null;
        private String Step_Add1=null;
        private String Step_Add2=null;
        private String Step_Add3=null;
        private String Step_Add4=null;
        private String Step_Add5=null;
        private String Step_Add6=null;
        private String Step_Add7=null;
        private String Step_Add8=null;
        private String Step_Add9=null;
        private String Step_Add10=null;
        private String Step_Add11=null;
        private String Step_Add12=null;
        private String Step_Add13=null;
        private String Step_Add14=null;
        private String Step_Add15=null;

        public String getStep_Index() {
            return Step_Index;
        }

        public String getStep_Mode() {
            return Step_Mode;
        }

        public String getStep_OnTime() {
            return Step_OnTime;
        }

        public String getStep_Pace() {
            return Step_Pace;
        }

        public String getStep_Rep() {
            return Step_Rep;
        }

        public String getStep_StrokePace() {
            return Step_StrokePace;
        }

        public String getStep_Add0() {
            return Step_Add0;
        }

        public String getStep_Add1() {
            return Step_Add1;
        }

        public String getStep_Add2() {
            return Step_Add2;
        }

        public String getStep_Add3() {
            return Step_Add3;
        }

        public String getStep_Add4() {
            return Step_Add4;
        }

        public String getStep_Add5() {
            return Step_Add5;
        }

        public String getStep_Add6() {
            return Step_Add6;
        }

        public String getStep_Add7() {
            return Step_Add7;
        }

        public String getStep_Add8() {
            return Step_Add8;
        }

        public String getStep_Add9() {
            return Step_Add9;
        }

        public String getStep_Add10() {
            return Step_Add10;
        }

        public String getStep_Add11() {
            return Step_Add11;
        }

        public String getStep_Add12() {
            return Step_Add12;
        }

        public String getStep_Add13() {
            return Step_Add13;
        }

        public String getStep_Add14() {
            return Step_Add14;
        }

        public String getStep_Add15() {
            return Step_Add15;
        }

        public String getStep_Distance() {
            return Step_Distance;
        }

        public String getStep_Style() {
            return Step_Style;
        }
    }

    /**
     * Parses cloud JSON text into a Step. The option arrays are allocated before any setStepPlus
     * call writes into them. Numeric fields must parse as numbers, and Step_Style must be
     * non-empty for the substring calls.
     */
    public Step(String json_string){
        Log.w("STEP_DEBUG","json_string = "+json_string);
        step_plus_idx=new int[STEP_ADD_COUNT];
        step_plus_string=new String[STEP_ADD_COUNT];
        StepInCloud stepInCloud=new StepInCloud(json_string);
        Log.w("STEP_DEBUG"," Step_Index "+stepInCloud.getStep_Index()+" Step_Style "+stepInCloud.getStep_Style()+" Step_Distance "+stepInCloud.getStep_Distance()+" Step_Rep "+stepInCloud.getStep_Rep()+" Step_Mode "+stepInCloud.getStep_Mode()+" Step_OnTime "+stepInCloud.getStep_OnTime()+" Step_Pace "+stepInCloud.getStep_Pace()+" Step_StrokePace "+stepInCloud.getStep_StrokePace());
        step_index = Integer.parseInt(stepInCloud.getStep_Index());
        // Normalizes case to one leading capital, so "FREESTYLE" and "freestyle" both become
        // "Freestyle" and map to 0; a name not in style_idx_map also falls back to 0.
        step_style_string = stepInCloud.getStep_Style().substring(0,1).toUpperCase()+stepInCloud.getStep_Style().substring(1).toLowerCase();
        step_style = style_idx_map.containsKey(step_style_string)==true ? style_idx_map.get(step_style_string) : 0;
        step_distance_string = stepInCloud.getStep_Distance();

        if(step_distance_string!=null) {
            // A trailing 'm' marks the older list-position format, and such a value must be one of
            // the keys in dis_idx_map_old_version; any other value is read as a plain number, so
            // "100" gives 100.
            if (step_distance_string.charAt(step_distance_string.length() - 1) == 'm') {
                step_distance = dis_idx_map_old_version.get(step_distance_string);
            } else {
                step_distance = Integer.parseInt(step_distance_string);
            }
        }

        step_repetition = Integer.parseInt(stepInCloud.getStep_Rep());
        // The raw mode number is kept, while rest_mode is true only when that number is 1.
        mode=Integer.parseInt(stepInCloud.getStep_Mode());
        rest_mode = Integer.parseInt(stepInCloud.getStep_Mode()) == 1 ? true : false;
        step_on_time = Double.parseDouble(stepInCloud.getStep_OnTime());
        step_pace = Float.parseFloat(stepInCloud.getStep_Pace());
        step_stroke_pace = Integer.parseInt(stepInCloud.getStep_StrokePace());



        // JSON keys are 0-based (Step_Add0..15) and slots 1-based (1..16). A word missing from
        // opt_add_map, or "NA", stores index 0 and empties the slot. Calling the slots in
        // ascending order leaves step_plus_num at the highest filled slot.
        setStepPlus(1,opt_add_map.containsKey(stepInCloud.getStep_Add0()) ? opt_add_map.get(stepInCloud.getStep_Add0()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add0()) ? stepInCloud.getStep_Add0() : "NA");
        setStepPlus(2,opt_add_map.containsKey(stepInCloud.getStep_Add1()) ? opt_add_map.get(stepInCloud.getStep_Add1()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add1()) ? stepInCloud.getStep_Add1() : "NA");
        setStepPlus(3,opt_add_map.containsKey(stepInCloud.getStep_Add2()) ? opt_add_map.get(stepInCloud.getStep_Add2()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add2()) ? stepInCloud.getStep_Add2() : "NA");
        setStepPlus(4,opt_add_map.containsKey(stepInCloud.getStep_Add3()) ? opt_add_map.get(stepInCloud.getStep_Add3()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add3()) ? stepInCloud.getStep_Add3() : "NA");
        setStepPlus(5,opt_add_map.containsKey(stepInCloud.getStep_Add4()) ? opt_add_map.get(stepInCloud.getStep_Add4()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add4()) ? stepInCloud.getStep_Add4() : "NA");
        setStepPlus(6,opt_add_map.containsKey(stepInCloud.getStep_Add5()) ? opt_add_map.get(stepInCloud.getStep_Add5()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add5()) ? stepInCloud.getStep_Add5() : "NA");
        setStepPlus(7,opt_add_map.containsKey(stepInCloud.getStep_Add6()) ? opt_add_map.get(stepInCloud.getStep_Add6()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add6()) ? stepInCloud.getStep_Add6() : "NA");
        setStepPlus(8,opt_add_map.containsKey(stepInCloud.getStep_Add7()) ? opt_add_map.get(stepInCloud.getStep_Add7()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add7()) ? stepInCloud.getStep_Add7() : "NA");
        setStepPlus(9,opt_add_map.containsKey(stepInCloud.getStep_Add8()) ? opt_add_map.get(stepInCloud.getStep_Add8()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add8()) ? stepInCloud.getStep_Add8() : "NA");
        setStepPlus(10,opt_add_map.containsKey(stepInCloud.getStep_Add9()) ? opt_add_map.get(stepInCloud.getStep_Add9()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add9()) ? stepInCloud.getStep_Add9() : "NA");
        setStepPlus(11,opt_add_map.containsKey(stepInCloud.getStep_Add10()) ? opt_add_map.get(stepInCloud.getStep_Add10()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add10()) ? stepInCloud.getStep_Add10() : "NA");
        setStepPlus(12,opt_add_map.containsKey(stepInCloud.getStep_Add11()) ? opt_add_map.get(stepInCloud.getStep_Add11()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add11()) ? stepInCloud.getStep_Add11() : "NA");
        setStepPlus(13,opt_add_map.containsKey(stepInCloud.getStep_Add12()) ? opt_add_map.get(stepInCloud.getStep_Add12()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add12()) ? stepInCloud.getStep_Add12() : "NA");
        setStepPlus(14,opt_add_map.containsKey(stepInCloud.getStep_Add13()) ? opt_add_map.get(stepInCloud.getStep_Add13()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add13()) ? stepInCloud.getStep_Add13() : "NA");
        setStepPlus(15,opt_add_map.containsKey(stepInCloud.getStep_Add14()) ? opt_add_map.get(stepInCloud.getStep_Add14()): 0,opt_add_map.containsKey(stepInCloud.getStep_Add14()) ? stepInCloud.getStep_Add14() : "NA");
        setStepPlus(16,opt_add_map.containsKey(stepInCloud.getStep_Add15()) ? opt_add_map.get(stepInCloud.getStep_Add15()) : 0,opt_add_map.containsKey(stepInCloud.getStep_Add15()) ? stepInCloud.getStep_Add15() : "NA");
    }

    /**
     * No file descriptors are written, so the flag value is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(step_index);
        dest.writeInt(step_style);
        dest.writeString(step_style_string);
        dest.writeInt(step_distance);
        dest.writeString(step_distance_string);
        dest.writeInt(step_repetition);
        dest.writeDouble(step_on_time);
        dest.writeByte((byte) (rest_mode ? 1 : 0));
        dest.writeInt(mode);
        dest.writeFloat(step_pace);
        dest.writeInt(step_stroke_pace);
        dest.writeInt(step_plus_num);
        dest.writeInt(lap_count);
        dest.writeIntArray(step_plus_idx);
        dest.writeStringArray(step_plus_string);
    }


    /**
     * Rounds half up, so 59.5 gives 60 and 59.4 gives 59.
     */
    public int getStepOnTimeInt(){
        return (int)Math.round(step_on_time);
    }

    /**
     * Legacy 9-byte layout. Byte 2 ORs a rest flag into bit 7 of the distance byte, so only
     * distances below 128 stay distinct from the flag. Byte 3 packs six repetition bits above
     * on-time bits 9-8, and byte 4 holds the on-time's low eight bits. For on-time 300 (0x12C) and
     * 10 repetitions, byte 3 is (10<<2)|1 = 0x29 and byte 4 is 0x2C.
     */
    public byte[] toByteArray(){
        byte[] data=new byte[9];
        data[0]=(byte)step_index;
        data[1]=(byte)step_style;

        data[2]=(byte)step_distance;
        if(rest_mode)
            data[2]=(byte)(data[2]|0x80);

        data[3]=(byte) (((step_repetition&0x3F)<<2)|(((getStepOnTimeInt()&0x300)>>8)));
        data[4]=(byte)(getStepOnTimeInt()&0xFF);
        // The float pace loses its fraction and keeps only its low 8 bits.
        data[5]=(byte)step_pace;
        // Bit 0 of byte 6 says whether option indices follow; only slots 1 and 2 fit in bytes 7
        // and 8, which stay zero otherwise.
        if(step_plus_num>0) {
            data[6] = (byte) ((((step_stroke_pace & 0x7F) << 1) | 0x01));
            data[7] = (byte) step_plus_idx[0];
            data[8] = (byte) step_plus_idx[1];
        }
        else
            data[6] = (byte) (((step_stroke_pace & 0x7F) << 1));
        return data;
    }

    /**
     * Chooses the packet layout by marlin_version. Every branch first overwrites lap_count with
     * distance over pool length, rounded: 100 on a 25 pool gives 4. pool_length must be positive
     * for that division to give a usable count.
     */
    public byte[] toByteArray(int marlin_version,double pool_length){
        byte[] data=new byte[9];
        lap_count=(int)Math.round((double)step_distance/pool_length);
        if(marlin_version>=0x020800) {
            Log.d("step to byte","2.8.0");

            // Scales pace by pool_length/100 and rounds to the nearest 0.02. Pace 90.1 on a 25
            // pool gives 22.525, stored as 22.52.
            double beep_interval=Math.round((double)step_pace/(100.0/pool_length)*50.0)/50.0;
            Log.d("beep interval",String.valueOf(beep_interval));
            // 22.52 splits into 225 tenths here and a remainder of 2 hundredths, which the next
            // line halves into 1 unit of 0.02 s.
            int beep_1_int=(int)Math.round(beep_interval*100.0)/10; //0.1 sec time resolution
            int beep_2_float=((int)Math.round(beep_interval*100.0))%10/2; //0.02 sec time resolution

            data[0] = (byte) step_index;

            // Style takes the low nibble and bits 11-8 of the tenths value move into the high
            // nibble; 225 has no such bits, so byte 1 is just the style.
            data[1]=(byte)( (step_style & 0x0F) | ((beep_1_int  & 0x0F00) >> 4));

            // Lap count is sent as two bytes, high byte first.
            data[2]=(byte)((lap_count  & 0xFF00) >> 8);
            data[3]=(byte)(lap_count  & 0xFF);

            // The 0.02 s remainder (0..4) goes in bits 7-5 and on-time bits 12-8 in bits 4-0, so
            // on-time values up to 8191 fit.
            data[4]=(byte)( (beep_2_float << 5) | ((getStepOnTimeInt() & 0x1F00) >> 8));
            data[5]=(byte)(getStepOnTimeInt()&0xFF);
            // Low 8 bits of the tenths value; 225 is sent as 0xE1.
            data[6]=(byte)beep_1_int;

            // The flag bit is set, but this layout carries no option indices; those travel in the
            // stepsPlusToByteArray packets.
            if (step_plus_num > 0) {
                data[7] = (byte) (((step_stroke_pace & 0x7F) << 1) | 0x01);

            } else {
                data[7] = (byte) ((step_stroke_pace & 0x7F) << 1);
            }

            // Six repetition bits sit above a rest flag in bit 0, unlike the legacy layout, which
            // puts the rest flag in the distance byte.
            if (rest_mode) {
                data[8] = (byte) ((step_repetition & 0x3F) << 2 | 0x01);

            } else {
                data[8] = (byte) ((step_repetition & 0x3F) << 2);
            }

        }
        else if(marlin_version>=0x020600){
            Log.d("step to byte","2.6.0");
            double temp_pace=step_pace*10.0F;

            temp_pace=temp_pace/(100.0/pool_length);
            int beep_value=(int)temp_pace;

            data[0]=(byte)step_index;
            data[1]=(byte)((step_style&0x0F) | ((beep_value  & 0x0F00) >> 4));

            data[2]=(byte)((lap_count  & 0xFF00) >> 8);
            data[3]=(byte)(lap_count  & 0xFF);

            data[4]=(byte)((getStepOnTimeInt()&0x1F00)>>8);
            data[5]=(byte)(getStepOnTimeInt()&0xFF);
            data[6]=(byte)(beep_value  & 0xFF);

            if(step_plus_num>0)
            {
                data[7]=(byte) (((step_stroke_pace & 0x7F) << 1)|0x01);

            }
            else
            {
                data[7]=(byte) ((step_stroke_pace & 0x7F) << 1);
            }

            if(rest_mode)
            {
                data[8]=(byte)((step_repetition&0x3F)<<2 | 0x01);
            }
            else
            {
                data[8]=(byte)((step_repetition&0x3F)<<2);
            }
        }
        else
        {
            // Same bytes as toByteArray(); lap_count has still been overwritten above even though
            // this layout does not send it.
            data[0]=(byte)step_index;
            data[1]=(byte)step_style;

            data[2]=(byte)step_distance;
            if(rest_mode)
                data[2]=(byte)(data[2]|0x80);

            data[3]=(byte) (((step_repetition&0x3F)<<2)|(((getStepOnTimeInt()&0x300)>>8)));
            data[4]=(byte)(getStepOnTimeInt()&0xFF);
            data[5]=(byte)step_pace;
            if(step_plus_num>0) {
                data[6] = (byte) ((((step_stroke_pace & 0x7F) << 1) | 0x01));
                data[7] = (byte) step_plus_idx[0];
                data[8] = (byte) step_plus_idx[1];
            }
            else
                data[6] = (byte) (((step_stroke_pace & 0x7F) << 1));
        }
        return data;
    }

    public Boolean selectedStepPlus(){
        return (step_plus_num>0) ? true : false;
    }

    /**
     * The legacy layouts carry only slots 1 and 2, so a high-water mark above 2 means later slots
     * are in use.
     */
    public Boolean stepPlusMoreThanTwo(){
        return step_plus_num>2 ? true : false;
    }

    /**
     * Sends the step index followed by option slots 1-8, each truncated to a byte; indices above
     * 127 keep their bits but read as negative bytes.
     */
    public byte[] stepsPlusToByteArray(){
        byte[] data=new byte[9];

        data[0]=(byte)step_index;
        data[1] = (byte)step_plus_idx[0];
        data[2] = (byte)step_plus_idx[1];
        data[3] = (byte)step_plus_idx[2];
        data[4] = (byte)step_plus_idx[3];
        data[5] = (byte)step_plus_idx[4];
        data[6] = (byte)step_plus_idx[5];
        data[7] = (byte)step_plus_idx[6];
        data[8] = (byte)step_plus_idx[7];

        return data;
    }

    /**
     * Sends the step index followed by option slots 9-16, in the same format as
     * stepsPlusToByteArray.
     */
    public byte[] stepsPlusPlusToByteArray(){
        byte[] data=new byte[9];

        data[0]=(byte)step_index;
        data[1] = (byte)step_plus_idx[8];
        data[2] = (byte)step_plus_idx[9];
        data[3] = (byte)step_plus_idx[10];
        data[4] = (byte)step_plus_idx[11];
        data[5] = (byte)step_plus_idx[12];
        data[6] = (byte)step_plus_idx[13];
        data[7] = (byte)step_plus_idx[14];
        data[8] = (byte)step_plus_idx[15];

        return data;
    }

    /**
     * Writes the keys StepInCloud reads, with every value quoted as a string. The style is written
     * from style_string_base by index, so "kick" read in comes back as "Kick". The distance string
     * keeps any "m" suffix, so an old-format value still resolves through dis_idx_map_old_version
     * when read back.
     */
    public String toStringInJson () {
        StringBuilder sb = new StringBuilder();

        sb.append("{"+getJSONUnit("Step_Index",String.valueOf(step_index))+", "+
                        getJSONUnit("Step_Style",style_string_base[step_style])+", "+
                        getJSONUnit("Step_Distance",step_distance_string)+", "+
                        getJSONUnit("Step_Rep",String.valueOf(step_repetition))+", "+
                        getJSONUnit("Step_Mode",String.valueOf(mode))+", "+
                        getJSONUnit("Step_OnTime",String.valueOf(step_on_time))+", "+
                        getJSONUnit("Step_Pace",String.valueOf(step_pace))+", "+
                        getJSONUnit("Step_StrokePace",String.valueOf(step_stroke_pace))+", "+
                        getJSONUnit("Step_Add0",step_plus_string[0])+", "+
                        getJSONUnit("Step_Add1",step_plus_string[1])+", "+
                        getJSONUnit("Step_Add2",step_plus_string[2])+", "+
                        getJSONUnit("Step_Add3",step_plus_string[3])+", "+
                        getJSONUnit("Step_Add4",step_plus_string[4])+", "+
                        getJSONUnit("Step_Add5",step_plus_string[5])+", "+
                        getJSONUnit("Step_Add6",step_plus_string[6])+", "+
                        getJSONUnit("Step_Add7",step_plus_string[7])+", "+
                        getJSONUnit("Step_Add8",step_plus_string[8])+", "+
                        getJSONUnit("Step_Add9",step_plus_string[9])+", "+
                        getJSONUnit("Step_Add10",step_plus_string[10])+", "+
                        getJSONUnit("Step_Add11",step_plus_string[11])+", "+
                        getJSONUnit("Step_Add12",step_plus_string[12])+", "+
                        getJSONUnit("Step_Add13",step_plus_string[13])+", "+
                        getJSONUnit("Step_Add14",step_plus_string[14])+", "+
                        getJSONUnit("Step_Add15",step_plus_string[15])+"}");

        return sb.toString();

    }

    /**
     * Emits "name" : "value" with the value copied exactly as given; a null value becomes the text
     * null inside the quotes.
     */
    private String getJSONUnit(String name,String value){
        return "\""+name+"\" : \""+value+"\"";
    }
}
