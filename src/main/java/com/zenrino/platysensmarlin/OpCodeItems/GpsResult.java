/*
 * Decodes one GPS speech-report record from the device into a report type plus distance, time,
 * split, stroke rate and average heart rate. Any field the record does not carry keeps -1. The
 * byte[] constructor widens bytes to 0–255 ints and hands them to the int[] constructor. That
 * constructor switches on the code at index 4 and reads little-endian 16-bit fields through
 * shortUnsignedAtOffset. The display helpers choose metric or imperial wording from the report
 * type, and the Parcelable members let the object pass between Android components in a fixed field
 * order.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrino.platysensmarlin.R;

public class GpsResult implements Parcelable{
    /**
     * Report codes found at index 4 of the record; only 1, 3, 4, 9 and 10 are decoded, and every
     * other code yields REPORT_UNKNOWN.
     */
    private final static byte SPEECH_REPORT_WAYPOINT = 1;
    private final static byte SPEECH_REPORT_OFFCOURSE = 2;
    private final static byte SPEECH_REPORT_DISTANCE = 3;
    private final static byte SPEECH_REPORT_TIME = 4;
    private final static byte SPEECH_REPORT_ONCOURSE = 5;
    private final static byte SPEECH_REPORT_BACKONCOURSE = 6;
    private final static byte SPEECH_REPORT_WAYPOINT_SKIP = 7;
    private final static byte SPEECH_REPORT_WAYPOINT_DONE = 8;
    private final static byte SPEECH_REPORT_DISTANCE_MILE = 9;
    private final static byte SPEECH_REPORT_TIME_MILE = 10;

    private final static double metre_to_yard = 1.09361;
    private final static String REPORT_OFFCOURSE = "report_offcourse";

    private final static String REPORT_ABSOLUTE_DIRECTION = "report_absolute_direction";
    private final static String REPORT_UNKNOWN = "report_unknown";
    private final static String REPORT_WAYPOINT = "report_waypoint";

    /**
     * Public report-type strings that OpenWaterSummary compares against to decide how splits
     * accumulate; the _MILE variants switch the display to yards and miles.
     */
    public final static String REPORT_DISTANCE       = "report_distance";
    public final static String REPORT_DISTANCE_MILE  = "report_distance_mile";
    public final static String REPORT_TIME           = "report_time";
    public final static String REPORT_TIME_MILE      = "report_time_mile";
    private String ReportType=null;

    /**
     * -1 marks a value the record did not supply; the string getters show it as zero.
     */
    private int Total_Distance=-1;
    private int Total_Time=-1;// total time in Second

    private int Split=-1;
    private int Stroke_Rate=-1;
    private int AvgHeartRate = -1;

    public GpsResult() {
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one order without
     * the other scrambles every unparcelled object.
     */
    protected GpsResult(Parcel in) {
        ReportType = in.readString();
        Total_Distance = in.readInt();
        Total_Time = in.readInt();
        Split = in.readInt();
        Stroke_Rate = in.readInt();
        AvgHeartRate = in.readInt();
    }
    /**
     * Decoding a distance or time report reads up to index 11. When fw is at least 0x20B00, index
     * 13 is also read for the average heart rate. Offsets 5–6 hold distance, 7–8 time, 9–10 split
     * and 11 stroke rate.
     */
    public GpsResult(int[] bytes, int fw)
    {
        int report_type = bytes[4];
        if (fw >= 0x20B00)
            AvgHeartRate = bytes[13] & 0xff;

        switch (report_type)
        {
            // GPS Waypoint
            case SPEECH_REPORT_WAYPOINT:
                ReportType=REPORT_WAYPOINT;
                break;

            // GPS Distance report
            case SPEECH_REPORT_DISTANCE:
                    // Distance reports always carry the distance; the time field is read only when
                    // fw is at least 0x20B00, otherwise Total_Time stays -1.
                    Total_Distance = shortUnsignedAtOffset(bytes[5], bytes[6]);
                if (fw >= 0x20B00)
                    Total_Time = shortUnsignedAtOffset(bytes[7], bytes[8]);
                Split = shortUnsignedAtOffset(bytes[9], bytes[10]);
                // Copied without masking, so its range is whatever the caller put in the array;
                // the byte[] path limits it to 0–255.
                Stroke_Rate = bytes[11];
                ReportType=REPORT_DISTANCE;
                break;
            case SPEECH_REPORT_DISTANCE_MILE:
                Total_Distance = shortUnsignedAtOffset(bytes[5], bytes[6]);
                if (fw >= 0x20B00)
                    Total_Time = shortUnsignedAtOffset(bytes[7], bytes[8]);
                Split = shortUnsignedAtOffset(bytes[9], bytes[10]);
                Stroke_Rate = bytes[11];
                ReportType=REPORT_DISTANCE_MILE;
                break;
            // GPS time report
            case SPEECH_REPORT_TIME:
                // Time reports mirror the distance case: time is always read, distance only when
                // fw is at least 0x20B00.
                Total_Time = shortUnsignedAtOffset(bytes[7], bytes[8]);
                if (fw >= 0x20B00)
                    Total_Distance = shortUnsignedAtOffset(bytes[5], bytes[6]);
                Split = shortUnsignedAtOffset(bytes[9], bytes[10]);
                Stroke_Rate = bytes[11];
                ReportType=REPORT_TIME;
                break;

            case SPEECH_REPORT_TIME_MILE:
                if (fw >= 0x20B00)
                    Total_Distance = shortUnsignedAtOffset(bytes[5], bytes[6]);
                Total_Time = shortUnsignedAtOffset(bytes[7], bytes[8]);
                Split = shortUnsignedAtOffset(bytes[9], bytes[10]);
                Stroke_Rate = bytes[11];
                ReportType=REPORT_TIME_MILE;
                break;

            // Codes such as offcourse or waypoint skip land here, so only ReportType is set and
            // the numeric fields other than heart rate stay -1.
            default:
                ReportType=REPORT_UNKNOWN;
                break;
        }
    }
    /**
     * Masks each signed byte with 0xff so, for example, -1 (0xFF) becomes 255 rather than staying
     * negative.
     */
    private static int[] byteArray2IntArray(byte[] bytes)
    {
        int[] bytess=new int[bytes.length];
        for(int i=0;i<bytes.length;i++)
        {
            bytess[i]=(int) (bytes[i] & 0xff);
        }
        return bytess;
    }
    public GpsResult(byte[] bytes, int fw)
    {
        this(byteArray2IntArray(bytes), fw);

    }
    public String getReportType()
    {
        if (ReportType!=null) {
            return ReportType;
        }
        return null;
    }

    public void setSplit(int sp)
    {
        Split=sp;
    }

    public int getSplit()
    {
        return Split;
    }

    public int getStroke_Rate()
    {
        return Stroke_Rate;
    }

    public void setStroke_Rate(int strokeRate) {
        Stroke_Rate = strokeRate;
    }

    public int getAvgHeartRate() {
        return AvgHeartRate;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        AvgHeartRate = avgHeartRate;
    }


    public void setReportType(String reportType) {
        this.ReportType = reportType;
    }

    public int getTime() {
        return Total_Time;
    }

    public void setTime(int time) {
        Total_Time = time;
    }

    /**
     * Formats through get_time2, showing 0” when no time was decoded.
     */
    public String getTimeInString() {
        if (Total_Time != -1) {
            return get_time2(Total_Time);
        } else
            return get_time2(0);
    }

    public int getDistance() {
        return Total_Distance;
    }

    public void setDistance(int distance) {
        Total_Distance=distance;
    }

    /**
     * Unknown or null report types fall back to metric. Metric switches from metres to km above
     * 999, and imperial switches from yards to miles above 1759, so 1500 gives "1.50 km" and 1760
     * gives "1.00 mile". String.format uses the default locale, so the decimal separator can be a
     * comma.
     */
    public String getDistanceInString() {
        int dis=Total_Distance;
        if (dis==-1) dis=0;
        if (ReportType!=null) {
            switch (ReportType) {
                default:
                case REPORT_DISTANCE:
                case REPORT_TIME:
                    if (dis > 999) return String.format("%.2f", ((double) dis) / 1000.0) + " km";
                    else return String.valueOf(dis) + " m";

                case REPORT_DISTANCE_MILE:
                case REPORT_TIME_MILE:
                    if (dis > 1759) return String.format("%.2f", ((double) dis) / 1760.0) + " mile";
                    else return String.valueOf(dis) + " yard";
            }
        } else {
            if (dis > 999) return String.format("%.2f", ((double) dis) / 1000.0) + " km";
            else return String.valueOf(dis) + " m";
        }
    }

    /**
     * Uses the same thresholds as getDistanceInString but takes the type and distance as arguments
     * and builds text from localized string resources. Km and miles are passed as doubles, metres
     * and yards as ints.
     */
    public static String distance_str(Context mContext, String ReportType, int dis) {
        if (dis==-1) dis=0;
        if (ReportType!=null) {
            switch (ReportType) {
                default:
                case REPORT_DISTANCE:
                case REPORT_TIME:
                    if (dis > 999) return mContext.getString(R.string.distance__2f_km, ((double) dis) / 1000.0);
                    else return mContext.getString(R.string.distance__d_m, ((int) dis));

                case REPORT_DISTANCE_MILE:
                case REPORT_TIME_MILE:
                    if (dis > 1759) return mContext.getString(R.string.distance__2f_mile, ((double) dis) / 1760.0);
                    else return mContext.getString(R.string.distance__d_yard, ((int) dis));
            }
        } else {
            if (dis > 999) return mContext.getString(R.string.distance__2f_km, ((double) dis) / 1000.0);
            else return mContext.getString(R.string.distance__d_m, ((int) dis));
        }
    }
    /**
     * Instance form of distance_str, applied to this object's ReportType and Total_Distance.
     */
    public String getDistanceInString(Context mContext) {
        int dis=Total_Distance;
        if (dis==-1) dis=0;
        if (ReportType!=null) {
            switch (ReportType) {
                default:
                case REPORT_DISTANCE:
                case REPORT_TIME:
                    if (dis > 999) return mContext.getString(R.string.distance__2f_km, ((double) dis) / 1000.0);
                    else return mContext.getString(R.string.distance__d_m, ((int) dis));

                case REPORT_DISTANCE_MILE:
                case REPORT_TIME_MILE:
                    if (dis > 1759) return mContext.getString(R.string.distance__2f_mile, ((double) dis) / 1760.0);
                    else return mContext.getString(R.string.distance__d_yard, ((int) dis));
            }
        } else {
            if (dis > 999) return mContext.getString(R.string.distance__2f_km, ((double) dis) / 1000.0);
            else return mContext.getString(R.string.distance__d_m, ((int) dis));
        }
    }


    /**
     * Combines two bytes little-endian, with b1 as the low byte and b2 as the high one: b1=0x34
     * and b2=0x12 give 0x1234 = 4660. Masking keeps the result within 0–65535.
     */
    private static Integer shortUnsignedAtOffset(int b1,int b2) {
        Integer lowerByte = b1 & 0xFF;
        Integer upperByte = Integer.valueOf(b2) & 0xFF;
        return (upperByte << 8) + lowerByte;
    }
    /**
     * Used by Android to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<GpsResult> CREATOR = new Parcelable.Creator<GpsResult>() {
        @Override
        public GpsResult createFromParcel(Parcel in) {
            return new GpsResult(in);
        }

        @Override
        public GpsResult[] newArray(int size) {
            return new GpsResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ReportType goes first and may be null, followed by the five ints.
        dest.writeString(ReportType);
        dest.writeInt(Total_Distance);
        dest.writeInt(Total_Time);
        dest.writeInt(Split);
        dest.writeInt(Stroke_Rate);
        dest.writeInt(AvgHeartRate);
    }

    /**
     * Builds an hours, minutes, seconds string with ’ after minutes and ” after seconds. Minutes
     * are zero-padded only when hours are shown, and seconds whenever minutes are shown: 3725
     * gives "1h02’05”", 65 gives "1’05”" and 45 gives "45”".
     */
    public  String get_time2(long sec) {
        String time="";
        if (sec>=3600) {
            time += String.valueOf((int) (sec / 3600)) + "h";
        }
        if (sec>=60) {
            if (((int) (sec % 3600 / 60))<10 && sec>=3600){
                time += "0" + String.valueOf((int) (sec % 3600 / 60)) + "’";
            }
            else time += String.valueOf((int) (sec % 3600 / 60)) + "’";
        }
        if (((int) sec %60)<10 && sec >= 60)
            time += "0" + String.valueOf((int) sec % 60) + "”";
        else time += String.valueOf((int) sec % 60) + "”";

        return time;
    }
}
