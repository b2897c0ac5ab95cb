/*
 * Represents one set of a program: a 1-based index, a name index into set_name_base and a list of
 * step entries kept as JSON text. It is read from stored JSON whose key spelling and set names
 * vary, and name_idx_map folds those names onto set_name_base positions. getSetJSON writes the set
 * back with canonical keys and names, which is the form Program stores, and toByteFormat packs
 * index, name index and step count into a 9-byte message. It also travels between components as a
 * Parcelable.
 */
package com.zenrino.marlin.Object.Programs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Set  implements Parcelable {
    private int mSetIndex = -1;
    private int mNameIndex = -1;
    private ArrayList<String> mSteps = null;
    private ArrayList<Step> mStepsObj = null;
    /**
     * Canonical names written by getSetJSON, so any name index must stay within 0 to 23.
     */
    private static String[] set_name_base = new String[]{
                                            "Warm up",//0
                                            "Main set",
                                            "Build set",
                                            "Cool down",
                                                   //every set name begin with number 4
                                            "Set 1",//4
                                            "Set 2",
                                            "Set 3",
                                            "Set 4",
                                            "Set 5",
                                            "Set 6",
                                            "Set 7",
                                            "Set 8",
                                            "Set 9",
                                            "Set 10",
                                            "Set 11",
                                            "Set 12",
                                            "Set 13",
                                            "Set 14",
                                            "Set 15",
                                            "Set 16",
                                            "Set 17",
                                            "Set 18",
                                            "Set 19",
                                            "Set 20",
    };
    private String mNameString = null;
    /**
     * Lifts an index below 1 so the default name still starts at "Set 1"; only the JSON
     * constructor sets it.
     */
    private int SetIndexOffset = 0;
    private static Map<String, Integer> name_idx_map = createNameMap();
    /**
     * Each name maps to a position in set_name_base, so the two arrays below must stay the same
     * length and paired entry by entry; for example "Cool Down Set" maps to 3, which is "Cool
     * down", and "Set 4" maps to 7, also "Set 4".
     */
    private static Map<String, Integer> createNameMap(){
        /* The order of this array must pair with that of the int array specified below*/
        String[] string_array = new String[]{
                "Warm Up Set","Main Set","Cool Down Set",
                        "Set 1",        //3
                        "Set 2",//4
                        "Set 3",
                        "Warm Up",//6
                        "cool down",
                        "Set 4",

                        "Set 5",        //9
                        "Set 6",
                        "Set 7",
                        "Set 8",
                        "Set 9",
                        "Set 10",
                /*---add below-----*/
                        "Warm up",      //15 = >0
                        "Main set",
                        "Build Set",
                        "Cool down",
                        "Build set",    //19 = 2

                        "Set 11",       //20 = 14
                        "Set 12",
                        "Set 13",
                        "Set 14",
                        "Set 15",
                        "Set 16",
                        "Set 17",
                        "Set 18",
                        "Set 19",
                        "Set 20",       //29
                };
        int[] int_array = new int[]{
                0,1,3,
                        4,
                        5,
                        6,
                        0,//6
                        3,
                        7,

                        8,//9
                        9,
                        10,
                        11,
                        12,
                        13,
                0,//15
                        1,
                        2,
                        3,
                        2,//19

                        14,
                        15,
                        16,
                        17,
                        18,
                        19,
                        20,
                        21,
                        22,
                        23,//29
        };
        Map<String, Integer> name_map = new HashMap<>();
        for(int i = 0;i < int_array.length;i++) {
            name_map.put(string_array[i], int_array[i]);
        }
        return name_map;
    }

    private class SetInCloud{
        private String Set_Index = null;
        private String Set_Name = null;
        private ArrayList<String> Steps_Strs = null;

        public SetInCloud(String json){
            try {
                JSONObject object = new JSONObject(json);
                // Each key spelling is tried in turn and the first present one wins, so records
                // written with any of these capitalisations load alike.
                Set_Index = object.optString("Set_Index", object.optString("Set_index", object.optString("set_Index",object.optString("set_index"))));
                Set_Name = object.optString("Set_Name", object.optString("Set_name", object.optString("set_Name",object.optString("set_name"))));
                JSONArray Steps = object.optJSONArray("Steps");
                if(Steps != null) {
                    Steps_Strs = new ArrayList<String>();
                    for (int i = 0; i < Steps.length(); i++) {
                        Steps_Strs.add(Steps.optJSONObject(i).toString());
                    }
                }
            }catch(JSONException e){
                // Malformed JSON is only logged, leaving the fields null, and Integer.parseInt in
                // the Set constructor then throws NumberFormatException.
                Log.e("JSON", e.getMessage());
            }
        }

        public String getSet_Index() {
            return Set_Index;
        }

        public String getSet_Name() {
            return Set_Name;
        }

        public ArrayList<String> getSteps() {
            return Steps_Strs;
        }
    }
    public Set(int set_index) {
        this.mSetIndex = set_index;
        mSteps = new ArrayList<String>();
    }
    public void setName(int name_index ,String name){
        mNameIndex = name_index;
        mNameString = name;
    }
    public Set(String json_string) {
        SetInCloud cloud = new SetInCloud(json_string);
        Log.d("json", json_string);
        // Throws NumberFormatException when the stored index is not a whole number.
        mSetIndex = Integer.parseInt(cloud.getSet_Index());
        if(mSetIndex < 1)
            SetIndexOffset = 1 - mSetIndex;
        mNameString = cloud.getSet_Name();
        if(mNameString != null)
            mNameIndex = name_idx_map.containsKey(mNameString) ? name_idx_map.get(mNameString) : Math.min(mSetIndex + SetIndexOffset + 3, set_name_base.length - 1);//default to start from 4
        // Stays null when the JSON has no Steps array.
        mSteps = cloud.getSteps();

    }
    public int getNameIndex(){
        return mNameIndex;
    }
    public String getNameString(){
        return mNameString;
    }
    public int getSetIndex() {
        return mSetIndex;
    }
    public void setSetIndex(int i){
        mSetIndex = i;
    }
    /**
     * Appends to the current steps rather than replacing them, unlike setOWSteps which clears
     * first.
     */
    public void setSteps(ArrayList<Step> steps){
        if(steps != null) {
            for(Step step : steps){
                mSteps.add(step.toStringInJson());
            }
        }
    }
    public void setOWSteps(ArrayList<OWStep> steps){
        mSteps.clear();
        if(steps != null){
            for(OWStep step : steps){
                mSteps.add(step.toJSON());
            }
        }
    }
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show up here; a
     * null argument leaves the current steps in place.
     */
    public void setStepsByStringList(ArrayList<String> step_string){
        if(step_string != null)
        mSteps = step_string;
    }
    public ArrayList<String> getSteps() {
        return mSteps;
    }


    //=================================== Parcelable ====================
    public static final Parcelable.Creator<Set> CREATOR = new Parcelable.Creator<Set>() {
        @Override
        public Set createFromParcel(Parcel source) {
            return new Set(source);
        }

        @Override
        public Set[] newArray(int i) {
            return new Set[i];
        }
    };
    /**
     * Only index, name index, name text and steps travel through the parcel, read in the order
     * writeToParcel writes them; SetIndexOffset and mStepsObj come back at their defaults.
     */
    protected Set(Parcel in) {
        this.mSetIndex = in.readInt();
        this.mNameIndex = in.readInt();
        this.mNameString = in.readString();
        this.mSteps = in.createStringArrayList();
    }

    @Override
    public int describeContents(){
        return 0;
    }/// end of Parcelable part

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.mSetIndex);
        parcel.writeInt(this.mNameIndex);
        parcel.writeString(this.mNameString);
        parcel.writeStringList(this.mSteps);
    }


    /**
     * Needs a name index from 0 to 23, so a set made with Set(int) must get setName first or the
     * array lookup throws. Step entries are inserted verbatim, so each must already be JSON object
     * text.
     */
    public String getSetJSON() {
        StringBuilder string = new StringBuilder();

        string.append("{");
        string.append(getJSONUnit("Set_Index", String.valueOf(mSetIndex)));
        string.append(", ");
        string.append(getJSONUnit("Set_Name", set_name_base[mNameIndex]));
        string.append(", ");
        string.append("\"Steps\" : [");
        for (int i = 0; i < mSteps.size(); i++) {
            string.append(mSteps.get(i));
            if(i != mSteps.size() - 1){
                string.append(",");
            }
        }
        string.append("]}");
        return string.toString();
    }

    /**
     * Bytes 0 to 2 hold the low 8 bits of index, name index and step count; bytes 3 to 8 stay
     * zero.
     */
    public byte[] toByteFormat(){
        byte[] message = new byte[9];
        message[0] = (byte)(mSetIndex & 0xff);
        Log.e("Set_debug","mSetIndex = " + String.valueOf(mSetIndex));
        message[1] = (byte)(mNameIndex & 0xff);
        message[2] = (byte)(mSteps.size() & 0xff);

        return message;
    }

    private String getJSONUnit(String label, String content) {
        return "\"" + label + "\" : \"" + content + "\"";
    }
}
