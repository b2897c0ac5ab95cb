/*
 * Holds one numeric device parameter: its name, byte position, length, change-flag bit, type and
 * current value, plus the option lists a chooser can offer for it. The value is read from a
 * parameter byte array at construction and replaced through updateValue, which also marks the
 * option changed. DeviceConfig.getConfig reads it back to rebuild the array. All fields, including
 * the changed mark, survive a Parcel round trip.
 */
package com.zenrino.platysensmarlin.ParamSetting;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zenrino.platysensmarlin.DataHelper;

import java.util.ArrayList;

public class NumberOption implements Parcelable {
    private String option_name;
    private int value;
    private int index;
    private int length;
    private boolean isChanged;
    /**
     * The single-list constructor stores exactly one list, while sub-value options store one list
     * per sub-option.
     */
    private ArrayList<String[]> options;
    /**
     * Int values parallel to options, set only through setOptionsIntValue or a parcel and null
     * otherwise.
     */
    private ArrayList<int[]> options_int_value;
    private int chg_flg_idx; // change flag index
    private String type;

    /**
     * str_obj slots are name, byte index, length, change-flag bit and type. The three numeric
     * slots must parse as ints, or NumberFormatException is thrown.
     */
    public NumberOption(String[] str_obj, byte[] param, String[] multi_options) {
        option_name = str_obj[0];
        index = Integer.parseInt(str_obj[1]);
        length = Integer.parseInt(str_obj[2]);
        chg_flg_idx = Integer.parseInt(str_obj[3]);
        type = str_obj[4];

        switch (length) {
            case 1:
                // These two names keep only the low three bits, so a stored byte 0x2D yields 5.
                if(option_name.equals("pace_sound") || option_name.equals("tempo_sound")) {
                    value = param[index] & 0x07;
                } else {
                    // Masking with 0xFF turns the signed byte into 0 to 255, e.g. byte -1 becomes
                    // 255.
                    value = param[index] & 0xFF;
                }
                break;
            case 2:
                value = DataHelper.shortUnsignedAtOffset(param, index);
                break;
            default:
                // Any length other than 1 or 2 leaves the value at -1.
                value = -1;
                break;
        }

        isChanged = false;
        options = new ArrayList<>();
        options.add(multi_options);
    }

    /**
     * Decodes like the other constructor but without the three-bit masking for pace_sound and
     * tempo_sound, and stores the given list as is.
     */
    public NumberOption(String[] str_obj, byte[] param, ArrayList<String[]> multi_options) {
        option_name = str_obj[0];
        index = Integer.parseInt(str_obj[1]);
        length = Integer.parseInt(str_obj[2]);
        chg_flg_idx = Integer.parseInt(str_obj[3]);
        type = str_obj[4];

        switch (length) {
            case 1:
                value = param[index] & 0xFF;
                break;
            case 2:
                value = DataHelper.shortUnsignedAtOffset(param, index);
                break;
            default:
                value = -1;
                break;
        }

        options = multi_options;
        isChanged = false;
    }

    protected NumberOption(Parcel in) {
        option_name = in.readString();
        length = in.readInt();
        index = in.readInt();
        value = in.readInt();
        isChanged = in.readByte() != 0;
        chg_flg_idx = in.readInt();
        type = in.readString();
        // A count of -1 marks a list that was null when written, so the field stays null here.
        int count = in.readInt();
        if (count >= 0) {
            options = new ArrayList<>();
            for (int i = 0; i < count; i++) options.add(in.createStringArray());
        }
        count = in.readInt();
        if (count >= 0) {
            options_int_value = new ArrayList<>();
            for (int i = 0; i < count; i++) options_int_value.add(in.createIntArray());
        }
    }

    /**
     * The changed mark is never cleared, so getConfig keeps flagging this option once any update
     * has happened.
     */
    public void updateValue(int value) {
        Log.e("NumberOption", "number option " + String.valueOf(this.index) + " to " + String.valueOf(value));
        this.value = value;
        this.isChanged = true;
    }

    public String getOptionName() {
        return option_name;
    }

    public int getOptionValue() {
        return value;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public String getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }

    public int getFlag() { return chg_flg_idx; }

    /**
     * Returns the first list, which for single-list options is the only one.
     */
    public String[] getOptions() {
        return options.get(0);
    }

    public String[] getOptions(int num) { return options.get(num); }

    public void setOptionsIntValue(ArrayList<int[]> values) {
        this.options_int_value = values;
    }

    public int[] getOptions_int_value(int num) {
        return options_int_value.get(num);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(option_name);
        dest.writeInt(length);
        dest.writeInt(index);
        dest.writeInt(value);
        dest.writeByte((byte) (isChanged ? 1 : 0));
        dest.writeInt(chg_flg_idx);
        dest.writeString(type);
        // Writes -1 for a null list so the reader can tell null apart from empty.
        dest.writeInt(options == null ? -1 : options.size());
        if (options != null) {
            for (String[] o : options) dest.writeStringArray(o);
        }
        dest.writeInt(options_int_value == null ? -1 : options_int_value.size());
        if (options_int_value != null) {
            for (int[] v : options_int_value) dest.writeIntArray(v);
        }
    }

    public static final Parcelable.Creator<NumberOption> CREATOR = new Parcelable.Creator<NumberOption>() {
        @Override
        public NumberOption createFromParcel(Parcel parcel) {
            return new NumberOption(parcel);
        }

        @Override
        public NumberOption[] newArray(int i) {
            return new NumberOption[i];
        }
    };
}
