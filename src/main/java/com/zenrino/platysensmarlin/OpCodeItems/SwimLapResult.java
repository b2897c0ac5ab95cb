/*
 * Holds one lap of a swim: sample count, strokes, style, lap, segment and set indexes, calories
 * and average heart rate. It is built either by decoding a little-endian device record or from
 * plain values. It converts between firmware style codes 0 to 8 and style strings through
 * firmwareStyleOption. Instances are Parcelable and cloneable, and getLap_time turns the sample
 * count into seconds.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SwimLapResult implements Parcelable, Cloneable{

    private int LapSampleCount;
    private int StrokeCount;
    /**
     * Holds a constant of this class when set from a firmware code, or any string passed to the
     * String constructor or read from a Parcel.
     */
    private String SwimStyle;
    private int LapIndex;
    private int SegmentIndex;
    private int SetIndex;
    /**
     * Set only through setCalories or a Parcel; every constructor except the Parcel one leaves it
     * at 0.
     */
    private double Calories;
    private int AvgHeartRate;

    /*
    Swim Stroke Style => firmware
    0	Idle
    1	Swim
    2	Freestyle
    3	Backstroke
    4	Breaststroke
    5	Butterfly
    6   Not Sure
    7   Unknown
    8   Rest
    */

    //Android translation
    public static final String IDLE = "Idle";
    public static final String SWIM = "Swim";
    public static final String FREESTYLE = "Freestyle";
    public static final String BACKSTROKE = "Backstroke";
    public static final String BREASTSTROKE = "Breaststroke";
    public static final String BUTTERFLY = "Butterfly";
    public static final String NOTSURE = "Not Sure";
    public static final String UNKNOWN = "Unknown";
    public static final String REST = "Rest";
    public static final String ERROR = "Error";


    /**
     * A style's position here is its firmware code, so the order must match the table above: Rest
     * is code 8. Error has no code.
     */
    public static String[] firmwareStyleOption = {IDLE,SWIM,FREESTYLE,BACKSTROKE,BREASTSTROKE,BUTTERFLY,NOTSURE,UNKNOWN,REST};

    //raw data field indexes
    private static final int raw_data_lap_time_index = 5;
    private static final int raw_data_lap_stroke_index = 7;
    private static final int raw_data_lap_style_index = 9;
    private static final int raw_data_lap_index_index = 11;
    private static final int raw_data_lap_seg_idx = 13;
    private static final int raw_data_lap_set_idx = 14;
    private static final int raw_data_lap_avg_hr_idx = 15;

    /**
     * The record must hold at least 16 bytes: 2-byte little-endian fields at 5, 7, 9 and 11, then
     * single bytes at 13, 14 and 15.
     */
    public SwimLapResult(byte[] value)
    {
        this.LapSampleCount = shortUnsignedAtOffset(value, raw_data_lap_time_index);
        this.StrokeCount = shortUnsignedAtOffset(value, raw_data_lap_stroke_index);
        this.LapIndex = shortUnsignedAtOffset(value, raw_data_lap_index_index);
        // The segment and set bytes are sign-extended, so 0xC8 gives -56, while the heart rate
        // byte is masked to 0..255.
        this.SegmentIndex = value[raw_data_lap_seg_idx];
        this.SetIndex = value[raw_data_lap_set_idx];
        // Style codes outside 0..8 become Unknown.
        this.SwimStyle = swimStyleIndexToString(shortUnsignedAtOffset(value, raw_data_lap_style_index));
        this.AvgHeartRate = value[raw_data_lap_avg_hr_idx] & 0xFF;
    }



    public static String swimStyleIndexToString(int index)
    {
        return index >=0 && index < firmwareStyleOption.length ? firmwareStyleOption[index] : UNKNOWN;
    }

    public static int swimStyleStringToFwIndex(String style)
    {
        // Returns -1 for Error or any string not in the list. Matching uses equals.
        return Arrays.asList(firmwareStyleOption).indexOf(style);
    }


    /**
     * style is a firmware code mapped through swimStyleIndexToString, and time is a sample count,
     * not seconds.
     */
    public SwimLapResult(int index, int strokeCount, int style, int time){
        this.LapIndex = index;
        this.StrokeCount = strokeCount;

        this.SwimStyle = SwimLapResult.swimStyleIndexToString(style);

        this.LapSampleCount = time;
    }

    public SwimLapResult(int index, int strokeCount, String style, int time){
        this.LapIndex = index;
        this.StrokeCount = strokeCount;

        this.SwimStyle = style;

        this.LapSampleCount = time;
    }

    /**
     * Returns the int sample count widened to float.
     */
    public float getLapSampleCount() {
        return LapSampleCount;
    }
    public int getStrokeCount(){
        return StrokeCount;
    }

    public int getLapIndex(){
        return LapIndex;
    }
    public void setLapIndex(int LapIndex){
        this.LapIndex = LapIndex;
    }
    public String getSwimStyle(){
        return SwimStyle;
    }

    public int getSegmentIndex(){
        return SegmentIndex;
    }

    public void fixSetIndex()
    {
        // Narrows to a signed byte: 200 becomes -56, and values from -128 to 127 stay as they are.
        SetIndex = (byte)SetIndex;
    }

    public int getSetIndex() {
        return SetIndex;
    }

    // samples are taken at 50 per second
    public float getLap_time() { return LapSampleCount/50.0F;}

    /**
     * Bytes 0xDC then 0x05 give 1500 samples, which getLap_time reports as 30.0 seconds.
     */
    private static Integer shortUnsignedAtOffset(byte[] c, int Offset)
    {
        Integer lowerByte = (int)c[Offset] & 0xFF;
        Integer upperByte = (int)c[Offset+1] & 0xFF;
        return (int) ((upperByte << 8) + lowerByte);
    }

    /**
     * Gives -1 when the style is Error or any string outside firmwareStyleOption.
     */
    public int getSwimStyleIndex() {
        return SwimLapResult.swimStyleStringToFwIndex(this.SwimStyle);
    }


    public void setSwimStyleIndex(int swimStyleIndex) {
        this.SwimStyle = swimStyleIndexToString(swimStyleIndex);
    }

    public void setSegmentIndex(int segmentIndex) {
        this.SegmentIndex = segmentIndex;
    }


    public void setSetIndex(int setIndex) {
        this.SetIndex = setIndex;
    }

    public double getCalories() {
        return Calories;
    }

    public void setCalories(double calories) {
        Calories = calories;
    }

    public int getAvgHeartRate() {
        return AvgHeartRate;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        AvgHeartRate = avgHeartRate;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so changing either side alone
     * breaks unparceling.
     */
    protected SwimLapResult(Parcel in) {
        LapSampleCount = in.readInt();
        StrokeCount = in.readInt();
        SwimStyle = in.readString();
        LapIndex = in.readInt();
        SegmentIndex = in.readInt();
        SetIndex = in.readInt();
        Calories = in.readDouble();
        AvgHeartRate = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(LapSampleCount);
        dest.writeInt(StrokeCount);
        dest.writeString(SwimStyle);
        dest.writeInt(LapIndex);
        dest.writeInt(SegmentIndex);
        dest.writeInt(SetIndex);
        dest.writeDouble(Calories);
        dest.writeInt(AvgHeartRate);
    }

    /**
     * A field-by-field copy. Every field is a primitive or a String, so the copy shares no mutable
     * state. Returns null if super.clone throws.
     */
    @Override
    public SwimLapResult clone()
    {
        SwimLapResult cloned = null;
        try {
            cloned = (SwimLapResult) super.clone();
        } catch (Exception ignored) {
            // do nothing
        }
        return cloned;
    }



    public static final Creator<SwimLapResult> CREATOR = new Creator<SwimLapResult>() {
        @Override
        public SwimLapResult createFromParcel(Parcel in) {
            return new SwimLapResult(in);
        }

        @Override
        public SwimLapResult[] newArray(int size) {
            return new SwimLapResult[size];
        }
    };

    /**
     * Maps firmware codes 3, 4 and 5 (Backstroke, Breaststroke, Butterfly) to 3, 1 and 2. Every
     * other code, including Freestyle's 2, gives 0.
     */
    public static int swimStyleIndexToStepStyleOptionIndex(int swimStyleIndex)
    {
        int index = 0;
        switch (swimStyleIndex)
        {
            case 3:
                index =3;
                break;
            case 4:
                index = 1;
                break;
            case 5:
                index = 2;
                break;
        }
        return index;
    }



}
