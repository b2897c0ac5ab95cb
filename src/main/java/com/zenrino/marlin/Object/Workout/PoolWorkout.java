/*
 * Holds one pool swim session on top of the shared Workout fields: per-lap device results, a pool
 * length index, the device config, a program and coach-supplied fields. Lap results come in either
 * as one local database string or as a cloud list of JSON strings, each parsed with Gson, and go
 * back out in the same two forms. The summary getters walk swimLapResults, skip laps whose style
 * is "Rest" or "Error", and divide lap sample counts by 50 to get time. When isFromCoach is set,
 * time comes from getActualSwimTimeWithFallback and strokes and styles come from the coach fields.
 * swimLapResults starts null, so a lap setter must run before any lap-based getter.
 */
package com.zenrino.marlin.Object.Workout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.zenrino.marlin.Object.CustomTypes.PoolLength;
import com.zenrino.marlin.Object.DatabaseDataHandler;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.CaloriesCalc;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;
import com.zenrino.platysensmarlin.ParamSetting.DeviceConfig;
import com.zenrino.platysensmarlin.ParamSetting.NumberOption;

import java.util.ArrayList;
import java.util.List;

public class PoolWorkout extends Workout implements Parcelable {
    private static final String TAG = PoolWorkout.class.getSimpleName();

    /**
     * Reads fields in exactly the order writeToParcel writes them, after Workout's fields are read
     * by super, so a change on one side must be matched on the other.
     */
    protected PoolWorkout(Parcel in) {
        super(in);
        total_lap = in.readInt();
        swimLapResults = in.createTypedArrayList(SwimLapResult.CREATOR);
        pool_length_idx = in.readInt();
        poolWorkoutConfig = in.readParcelable(DeviceConfig.class.getClassLoader());
        program = in.readParcelable(Program.class.getClassLoader());
        time_zone = in.readInt();
        coachUserID = in.readString();
        isFromCoach = in.readInt() == 1;
        stylesFromCoach = in.createStringArrayList();
        // readValue gives back null when null was written, so a coach stroke total that was never
        // set stays null instead of becoming 0.
        totalStrokeFromCoach = (Integer) in.readValue(Integer.class.getClassLoader());
        targetStrokeRate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The super call must come first so the Workout fields precede these, matching the read
        // order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(total_lap);
        dest.writeTypedList(swimLapResults);
        dest.writeInt(pool_length_idx);
        dest.writeParcelable(poolWorkoutConfig, flags);
        dest.writeParcelable(program, flags);
        dest.writeInt(time_zone);
        dest.writeString(coachUserID);
        dest.writeInt(isFromCoach ? 1 : 0);
        dest.writeStringList(stylesFromCoach);
        // totalStrokeFromCoach is an Integer written as a value, so null is kept across the parcel.
        dest.writeValue(totalStrokeFromCoach);
        dest.writeInt(targetStrokeRate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PoolWorkout> CREATOR = new Creator<PoolWorkout>() {
        @Override
        public PoolWorkout createFromParcel(Parcel in) {
            return new PoolWorkout(in);
        }

        @Override
        public PoolWorkout[] newArray(int size) {
            return new PoolWorkout[size];
        }
    };

    public int getTargetStrokeRate() {
        return targetStrokeRate;
    }

    public void setTargetStrokeRate(int rate) {
        targetStrokeRate = rate;
    }

    /**
     * total_lap and pool_length_idx start at -1, and the lap list stays null until one of the lap
     * setters replaces it.
     */
    private int total_lap = -1;
    private ArrayList<SwimLapResult> swimLapResults = null;
    private int pool_length_idx = -1;
    private DeviceConfig poolWorkoutConfig;
    private Program program;
    private int time_zone = 0;

    // for coach
    private String coachUserID;
    private boolean isFromCoach = false;
    private List<String> stylesFromCoach;
    private Integer totalStrokeFromCoach;
    private int targetStrokeRate = 0;

    public PoolWorkout() {
    }

    public void setTotal_lap(int total_lap) {
        this.total_lap = total_lap;
    }

    public int getTotal_lap() {
        return total_lap;
    }

    public void setPool_length_idx(int pool_length_idx) {
        this.pool_length_idx = pool_length_idx;
    }

    public int getPool_length_idx() {
        return pool_length_idx;
    }

    public void setSwimLapResults(ArrayList<SwimLapResult> swimLapResults) {
        this.swimLapResults = swimLapResults;
    }

    /**
     * DatabaseDataHandler splits the stored string into JSON strings, and each one is decoded with
     * Gson. A null input gives an empty list. An entry that throws is logged and skipped, so the
     * list can be shorter than the input. Unlike the cloud path, entries are not checked for null
     * and do not go through fixSetIndex.
     */
    public void setSwimLapResultsByLocalDatabase(String jason) {
        if (jason == null) {
            swimLapResults = new ArrayList<>();
        } else {
            DatabaseDataHandler datas = new DatabaseDataHandler(jason);
            ArrayList<String> jsons = datas.getArrayList();
            swimLapResults = new ArrayList<>();
            for (String json : jsons) {
                try {
                    SwimLapResult entity = new Gson().fromJson(json, SwimLapResult.class);
                    swimLapResults.add(entity);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Always starts from a fresh list, so a null input clears any earlier laps. Null Gson results,
     * such as from the text "null", are dropped, and each kept lap runs fixSetIndex before it is
     * added.
     */
    public void setSwimLapResultByCloud(List<String> jsonList) {
        swimLapResults = new ArrayList<>();
        Log.d(TAG, swimLapResults.toString());
        if (jsonList != null) {
            for (String json : jsonList) {
                try {
                    SwimLapResult entity = new Gson().fromJson(json, SwimLapResult.class);
                    if (entity != null) {
                        entity.fixSetIndex();
                        swimLapResults.add(entity);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }

        Log.d(TAG, swimLapResults.toString());
    }

    public ArrayList<SwimLapResult> getSwimLapResults() {
        return swimLapResults;
    }

    /**
     * Each lap is first serialised to a JSON string (the cloud form), and DatabaseDataHandler then
     * packs those strings into one string, the form read back by setSwimLapResultsByLocalDatabase.
     */
    public String getJsonLapInLocalDatabaseFormat() {
        ArrayList<String> jsons = getJsonLapInCloudFormat();
        DatabaseDataHandler database = new DatabaseDataHandler(jsons);
        return database.getString();
    }

    public ArrayList<String> getJsonLapInCloudFormat() {
        ArrayList<String> jsons = new ArrayList<>();
        for (SwimLapResult entity : swimLapResults) {
            jsons.add(new Gson().toJson(entity));
        }
        return jsons;
    }

    /**
     * Besides storing the config, it copies the value of the option named "stroke" into
     * targetStrokeRate. Index 6 is tried first, and the full scan below is used only if index 6 is
     * missing or has another name.
     */
    public void setPoolWorkoutConfig(DeviceConfig poolWorkoutConfig) {
        this.poolWorkoutConfig = poolWorkoutConfig;
        if (poolWorkoutConfig != null && poolWorkoutConfig.getNumberOptions() != null) {
            if (poolWorkoutConfig.getNumberOptions().size() > 6 && poolWorkoutConfig.getNumberOptions().get(6).getOptionName().equals("stroke")) {
                targetStrokeRate = poolWorkoutConfig.getNumberOptions().get(6).getOptionValue();
            } else {
                // Otherwise search all options for the stroke setting
                for (NumberOption numberOption : poolWorkoutConfig.getNumberOptions()) {
                    // The loop has no break, so if several options are named "stroke" the last one
                    // wins. If none is, targetStrokeRate keeps its previous value.
                    if (numberOption.getOptionName().equals("stroke")) {
                        targetStrokeRate = numberOption.getOptionValue();
                    }
                }
            }
        }
    }

    /**
     * Unlike setPoolWorkoutConfig, this leaves targetStrokeRate untouched, and a null json keeps
     * the current config.
     */
    public void setPoolWorkoutConfigByJSON(String json) {
        if (json!=null)
            poolWorkoutConfig = new Gson().fromJson(json, DeviceConfig.class);
    }

    public DeviceConfig getPoolWorkoutConfig() {
        return poolWorkoutConfig;
    }

    public String getConfigJSON() {
        return new Gson().toJson(poolWorkoutConfig);
    }

    // Average lap time over swimming laps, excluding rest and error laps
    public float getAvgLapTime() {
        if (swimLapResults.size() != 0) {
            float sample_count = 0;
            float lap = 0;
            for (SwimLapResult entity: swimLapResults) {
                if (!entity.getSwimStyle().equals("Rest") && !entity.getSwimStyle().equals("Error")) {
                    sample_count += entity.getLapSampleCount();
                    lap++;
                }
            }
            // Example: two swim laps of 1500 and 1600 samples give 3100 / 50 / 2 = 31.0.
            return (float)sample_count/(float)50/lap;
        } else {
            return 0;
        }
    }

    /**
     * Coach workouts take the stored time. Otherwise the sample counts of the swim laps are summed
     * and divided by 50, so 3000 and 3100 samples give 122.0.
     */
    private double getTotalSwimTime() {
        if (isFromCoach) {
            return (double) getActualSwimTimeWithFallback();
        }
        int duration = 0;
        if (swimLapResults.size() != 0) {
            for (SwimLapResult entity: swimLapResults) {
                if (!entity.getSwimStyle().equals("Rest") && !entity.getSwimStyle().equals("Error")) {
                    duration += entity.getLapSampleCount();
                }
            }
            return (double) duration / (double) 50;
        } else {
            return 0;
        }
    }

    public String getAvgPaceInString() {
        // Pace per 100 m, truncated to an int: 122 of time over a 100 m total gives "122s". The
        // distance is the int-truncated metre total.
        return String.valueOf((int) (getTotalSwimTime() / (double) getTotalDistanceInMeter() * 100)) + "s";
    }

    public String getAvgPaceInString(Context context) {
        String rtnString;
        // Uses the actual swim time with fallback instead of summed lap samples, so coach and
        // device workouts share one time source here.
        rtnString = context.getString(R.string.time_ds, (int) ((double) getActualSwimTimeWithFallback() / getTotalDistanceInMeter() * 100));
        return rtnString;
    }

    public String getAvgPaceInString_hms(Context context) {
        // Pace per 100 distance is scaled by the pool unit's getValue() before short_time_str
        // formats it.
        return SystemHelper.short_time_str(context, 100 * getPoolLength().getUnit().getValue() * getActualSwimTimeWithFallback() / getTotalDistanceInMeter());
    }

    public String getTotalDistanceInString() {
        // The pool length is cast to int before multiplying, so a length value of 12.5 counts as
        // 12; 40 laps at 25 gives "1000m".
        return String.valueOf(total_lap * (int) getPoolLengthValue()) + getPoolLengthUnit();
    }

    public double getTotalDistanceRegardlessUnit() {
        return getPoolLengthValue() * (double) getTotal_lap();
    }

    public String getTotalDistanceInString(Context context) {
        String un = getPoolLengthUnit();
        String unitString = SystemHelper.getStringByName(context, "distance unit " + un);
        // If the lookup returns its own key unchanged, the raw unit text "m" or "yard" is shown
        // instead.
        if (unitString.equals("distance unit " + un))
            unitString = un;
        return context.getString(R.string.distance_with_unit_s_s, String.valueOf(total_lap * (int) getPoolLengthValue()), unitString);
    }

    public PoolLength getPoolLength() {
        // Every length, unit and distance getter below goes through PoolLength.get with
        // pool_length_idx.
        return PoolLength.get(pool_length_idx);
    }

    public double getPoolLengthInMeter() {
        return getPoolLength().getMeter();
    }
    public double getPoolLengthValue() {
        return getPoolLength().getValue();
    }
    public static double getPoolLengthValue(int pool_length_idx) {
        return PoolLength.get(pool_length_idx).getValue();
    }
    public String getPoolLengthUnit() {
        // Only the yard unit maps to "yard"; any other unit is reported as "m".
        return getPoolLength().getUnit() == (PoolLength.Unit.yard) ? "yard" : "m";
    }
    public static String getPoolLengthUnit(int pool_length_idx) {
        return PoolLength.get(pool_length_idx).getUnit() == (PoolLength.Unit.yard) ? "yard" : "m";
    }

    public String getTotalCaloriesInString(int weight) {
        return String.valueOf(getTotalCalories(weight)) + " kcal";
    }

    public String getTotalCaloriesInString(Context context, int weight) {
        return context.getString(R.string.calories_d_kcal, getTotalCalories(weight));
    }

    /**
     * Runs over every lap, including Rest and Error, and writes each lap's result back with
     * setCalories as a side effect. The sum is truncated to int, and the workout-level calories
     * field is not changed.
     */
    public int getTotalCalories(int weight) {
        double tot_calories = 0;
        for (SwimLapResult entity: swimLapResults) {
            CaloriesCalc calc = new CaloriesCalc(weight, entity.getLap_time(), entity.getSwimStyle(), getPoolLength().getMeter());
            double calories = calc.getCalc();
            entity.setCalories(calories);
            tot_calories += calories;
        }
        return (int) tot_calories;
    }

    public double getPreciseTotalDistanceInMeter() {
        return total_lap * getPoolLength().getMeter();
    }

    private int getTotalDistanceInMeter() {
        // Same product as getPreciseTotalDistanceInMeter but truncated to int; it is the divisor
        // in the pace strings.
        return (int) (total_lap * getPoolLength().getMeter());
    }

    /**
     * Averages only swim laps and returns 0 when there are none. The int cast applies to count
     * before the division, so 25+26+26 strokes over 3 laps gives 77 / 3 = 25.
     */
    public int getAvgLapStrokeCount() {
        int lap = 0;
        float count = 0;
        if (swimLapResults.size() != 0) {
            for (SwimLapResult entity: swimLapResults) {
                if (!entity.getSwimStyle().equals("Rest") && !entity.getSwimStyle().equals("Error")) {
                    count += (float)entity.getStrokeCount();
                    lap++;
                }
            }
            if (lap != 0)
                return (int) count/lap;
            else
                return 0;
        } else {
            return 0;
        }
    }

    /**
     * On the coach path totalStrokeFromCoach is unboxed, so it must be set whenever isFromCoach is
     * true.
     */
    public float getAvgStrokeRate() {
        if (isFromCoach) {
            return (float) totalStrokeFromCoach * 60 / (float) getActualSwimTimeWithFallback();
        }

        float count = 0;
        float time = 0;
        if (swimLapResults.size() != 0) {
            for (SwimLapResult entity: swimLapResults) {
                if (!entity.getSwimStyle().equals("Rest") && !entity.getSwimStyle().equals("Error")) {
                    count += (float) entity.getStrokeCount();
                    // Strokes per minute is strokes × 60 / time, so 60 strokes over 3000 samples
                    // (60) gives 60.
                    time += (float) entity.getLapSampleCount() / 50;
                }
            }
            if (time > 0) {
                return count * 60 / time;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Distinct swim styles in first-seen order; the contains check keeps repeats out, and Rest and
     * Error are never listed.
     */
    public ArrayList<String> getSwimStyleSummary() {
        ArrayList<String> styles = new ArrayList<>();
        if (swimLapResults.size() != 0) {
            for (SwimLapResult entity: swimLapResults) {
                String style = entity.getSwimStyle();
                if (!style.equals("Error") && !style.equals("Rest") && !styles.contains(style))
                    styles.add(entity.getSwimStyle());
            }
            return styles;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Each style is followed by a space, so the result has a trailing space, and no styles gives
     * "".
     */
    public String getStyleString() {
        ArrayList<String> styleSummary = getSwimStyleSummary();
        StringBuilder stringBuilder = new StringBuilder();
        for (String style : styleSummary)
            stringBuilder.append(style).append(" ");
        return stringBuilder.toString();
    }

    public String getStyleString(Context context) {
        // The coach style list is used only when isFromCoach is set and the list is non-null;
        // otherwise styles come from the laps.
        List<String> styleSummary = stylesFromCoach == null || !isFromCoach ? getSwimStyleSummary() : stylesFromCoach;
        String[] swimStyle = context.getResources().getStringArray(R.array.step_option_style);
        String styles = "";
        for (String str : styleSummary) {
            // The four known style names map to fixed positions 0–3 of the step_option_style
            // array. Any other name is left out without notice.
            switch (str) {
                case "Freestyle":
                    styles = styles + swimStyle[0] + " ";
                    break;
                case "Breaststroke":
                    styles = styles + swimStyle[1] + " ";
                    break;
                case "Butterfly":
                    styles = styles + swimStyle[2] + " ";
                    break;
                case "Backstroke":
                    styles = styles + swimStyle[3] + " ";
                    break;
            }
        }
        return styles;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public void setProgramByJson(String program_string) {
    }
    public Program getProgram() {
        return program;
    }

    public void setTimeZone(int t) {
        time_zone = t;
    }
    public int getTimeZone() {
        return time_zone;
    }

    public String getCoachUserID() {
        return coachUserID;
    }

    public void setCoachUserID(String coachUserID) {
        this.coachUserID = coachUserID;
    }

    public boolean isFromCoach() {
        return isFromCoach;
    }

    public void setFromCoach(boolean fromCoach) {
        isFromCoach = fromCoach;
    }

    public List<String> getStylesFromCoach() {
        return stylesFromCoach;
    }

    public void setStylesFromCoach(List<String> stylesFromCoachs) {
        this.stylesFromCoach = stylesFromCoachs;
    }

    public Integer getTotalStrokeFromCoach() {
        return totalStrokeFromCoach;
    }

    public void setTotalStrokeFromCoach(Integer totalStrokeFromCoach) {
        this.totalStrokeFromCoach = totalStrokeFromCoach;
    }
}
