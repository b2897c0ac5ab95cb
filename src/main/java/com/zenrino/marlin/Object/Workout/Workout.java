/*
 * Base record for a recorded workout: timestamps, calories, user and device ids, version strings,
 * an upload flag and an actual swim time, written to a Parcel in a fixed order that PoolWorkout
 * extends by calling super first. Also formats a count of seconds as hour, minute and second text,
 * and locates the workout's dat and gpx files from real_time and sync_time. It also reads a whole
 * file into an int array and builds little-endian unsigned integers from byte values.
 */
package com.zenrino.marlin.Object.Workout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrino.marlin.SystemHelper.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Workout implements Parcelable {

    /**
     * Most numbers start at -1. getTotalTimeInString and getActualSwimTimeInString test for
     * exactly -1, while getActualSwimTimeWithFallback treats any negative swim time as unset.
     */
    private long real_time = -1;
    private long total_time = -1;
    private double calories = -1;
    private long sync_time = -1;
    private String user_id = null;
    private String device_id = null;
    private String app_version = null;
    private long last_edit_time = -1;
    private boolean is_uploaded_cloud = false;
    private String firm_vers = null;
    private int mActualSwimTime = -1;

    public Workout() {
    }

    /**
     * The read order must mirror writeToParcel, and PoolWorkout reads its own fields right after
     * these.
     */
    protected Workout(Parcel in) {
        real_time = in.readLong();
        total_time = in.readLong();
        calories = in.readDouble();
        sync_time = in.readLong();
        user_id = in.readString();
        device_id = in.readString();
        app_version = in.readString();
        last_edit_time = in.readLong();
        is_uploaded_cloud = in.readInt() == 1;
        firm_vers = in.readString();
        mActualSwimTime = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(real_time);
        dest.writeLong(total_time);
        dest.writeDouble(calories);
        dest.writeLong(sync_time);
        dest.writeString(user_id);
        dest.writeString(device_id);
        dest.writeString(app_version);
        dest.writeLong(last_edit_time);
        dest.writeInt(is_uploaded_cloud ? 1 : 0);
        dest.writeString(firm_vers);
        dest.writeInt(mActualSwimTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Workout> CREATOR = new Creator<Workout>() {
        @Override
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        @Override
        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };

    public void setCalories(double cal) {
        calories = cal;
    }

    public void setReal_time(long real_time) {
        this.real_time = real_time;
    }

    public void setTotal_time(long total_time) {
        this.total_time = total_time;
    }

    public void setSync_time(long sync_time) {
        this.sync_time = sync_time;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setFirm_vers(String ver) {
        firm_vers = ver;
    }

    public void uploaded_cloud(boolean result) {
        is_uploaded_cloud = result;
    }

    public boolean is_uploaded_cloud() {
        return is_uploaded_cloud;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public long getReal_time() {
        return real_time;
    }

    public double getCalories() {
        return calories;
    }

    public long getTotal_time() {
        return total_time;
    }

    public String getTotalTimeInString() {
        if (total_time != -1)
            return get_time2(total_time);
        else
            return get_time2(0);
    }

    /**
     * With no actual swim time (-1), the total time text is shown instead.
     */
    public String getActualSwimTimeInString() {
        if (mActualSwimTime != -1)
            return get_time2(mActualSwimTime);
        else
            return getTotalTimeInString();
    }

    public long getSync_time() {
        return sync_time;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setLast_edit_time(long last_edit_time) {
        this.last_edit_time = last_edit_time;
    }

    public long getLast_edit_time() {
        return last_edit_time;
    }

    public String getFirmVersion() {
        return firm_vers;
    }

    /**
     * FileHelper builds both file paths from real_time and sync_time, so those two fields select
     * the file.
     */
    public File getDatFile(Context context) {
        return new FileHelper(context).datFile(real_time, sync_time);
    }

    public File getGpxFile(Context context) {
        return new FileHelper(context).gpxFile(real_time, sync_time, false);
    }

    /**
     * The array is sized from f.length(), and each read() stores one byte as an int from 0 to 255.
     * The finally block closes the stream on success and on error, and the catch rethrows the
     * IOException unchanged.
     */
    public static int[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        int bytes[] = new int[size];

        InputStream inputStream = new BufferedInputStream(new FileInputStream(f));
        int value = 0;
        try {
            value = inputStream.read();
            int count = 0;
            while (value != -1) {
                bytes[count] = value;
                value = inputStream.read();
                count++;
            }
        } catch (IOException e) {
            throw e;
        } finally {
            inputStream.close();
        }
        return bytes;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setActualSwimTime(int swimTime) {
        mActualSwimTime = swimTime;
    }

    public int getActualSwimTime() {
        return mActualSwimTime;
    }

    /**
     * A negative swim time falls back to total_time: -1 with a total of 1800 gives 1800.
     */
    public long getActualSwimTimeWithFallback() {
        return (mActualSwimTime < 0) ? total_time: mActualSwimTime;
    }

    public String getApp_version() {
        return app_version;
    }

    /**
     * Little-endian 16-bit value: lsb 0x34 with msb 0x12 gives 0x1234 = 4660.
     */
    public static Integer shortUnsignedAtOffset(int lsb, int msb) {
        return lsb + 0 + msb * 256;
    }

    /**
     * Formats l2 seconds as hours "h", minutes "’" and seconds "”". For example, 3725 gives
     * "1h02’05”", 75 gives "1’15”" and 5 gives "5”".
     */
    public String get_time2(long l2) {
        String str = "";
        double double_temp = (double) l2;
        if (l2 >= 3600) {
            double_temp = (double_temp / (double) 3600);
            int int_hour = (int) double_temp;

            str += String.valueOf(int_hour) + "h";
        }
        if (l2 >= 60) {
            double_temp = (double) l2;
            int int_minute = (int) ((double_temp % (double) 3600) / (double) 60);
            // Minutes are padded to two digits only when an hour part comes before them.
            if (int_minute < 10 && l2 >= 3600) {
                str += '0';
            }
            String min = String.valueOf(int_minute);
            str += min + "\u2019";
        }
        double_temp = (double) l2;
        int int_second = ((int) (double_temp)) % (60);
        // Seconds are padded only when a minute part comes before them.
        if (int_second < 10 && l2 >= 60) {
            str += '0';
        }

        String sec = String.valueOf(int_second);
        str += sec + "\u201D";
        return str;
    }

    /**
     * Little-endian 32-bit value: 0x78, 0x56, 0x34, 0x12 gives 0x12345678. o3 is multiplied as a
     * long so a top byte of 128 or more does not overflow int.
     */
    public static long longUnsignedAtOffset(int o0, int o1, int o2, int o3) {
        return  o0 + 0L + o1 * 0x100 + o2 * 0x10000 + o3 * 0x1000000L;
    }
}
