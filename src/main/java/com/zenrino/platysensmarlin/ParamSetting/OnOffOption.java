/*
 * Represents one on/off device setting held as a single bit of a parameter byte. It reads its
 * starting state from that byte, records edits through changeOnOff, and exposes its state and
 * position so DeviceConfig can rebuild the byte.
 */
package com.zenrino.platysensmarlin.ParamSetting;

import android.os.Parcel;
import android.os.Parcelable;

public class OnOffOption implements Parcelable{
    private boolean on;
    private boolean isChanged;
    private String option_name;
    private String type;
    private int index;

    /**
     * str_obj slot 0 is the name, slot 1 the bit position and slot 2 the type; param is the byte
     * holding the bit.
     */
    public OnOffOption(String[] str_obj, byte param) {
        option_name = str_obj[0];
        index = Integer.parseInt(str_obj[1]);
        if(index >= 8) {
            // Positions 8 and above map five bits lower, so position 9 tests bit 4 (0x10).
            int pos = index - 5;
            on = ((param & 1 << pos) == 0) ? false: true;
        } else {
            // Positions below 8 test their own bit, e.g. position 2 with byte 0x04 yields 1, so
            // the switch is on.
            on = ((param & 1 << index) >> index != 1) ? false: true;
        }
        type = str_obj[2];
        isChanged = false;
    }

    protected OnOffOption(Parcel in) {
        // Reads in the same order writeToParcel writes.
        option_name = in.readString();
        on = in.readByte() != 0;
        index = in.readInt();
        isChanged = in.readByte() != 0;
        type = in.readString();
    }

    /**
     * Marks the setting changed even when the new state equals the old one.
     */
    public void changeOnOff(boolean on) {
        if (on) {
            this.on = true;
        } else {
            this.on = false;
        }
        this.isChanged = true;
    }

    public String getOptionName() {
        return option_name;
    }

    public String getType() {
        return type;
    }

    public boolean getOnOffStatus() {
        return on;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(option_name);
        dest.writeByte((byte) (on ? 1 : 0));
        dest.writeInt(index);
        dest.writeByte((byte) (isChanged ? 1 : 0));
        dest.writeString(type);
    }

    public static final Parcelable.Creator<OnOffOption> CREATOR = new Parcelable.Creator<OnOffOption>() {
        @Override
        public OnOffOption createFromParcel(Parcel parcel) {
            return new OnOffOption(parcel);
        }

        @Override
        public OnOffOption[] newArray(int i) {
            return new OnOffOption[i];
        }
    };
}
