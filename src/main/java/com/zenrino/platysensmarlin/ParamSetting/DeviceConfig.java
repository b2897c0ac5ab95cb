/*
 * Decodes a device parameter block into editable option objects and encodes them back into bytes.
 * The constructor builds a firmwareConfig from the device version and mode, and asks it for the
 * layout of the report and audio-feedback parameters. It then creates one NumberOption or
 * OnOffOption per entry, and each one reads its current value out of the given byte array. Callers
 * edit options by list position through changeConfig. getConfig packs the options into a new
 * ten-byte array and sets change-flag bits for the edited ones. The whole object, with its
 * options, can pass between Android components as a Parcelable.
 */
package com.zenrino.platysensmarlin.ParamSetting;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zenrino.platysensmarlin.VersionConfig.firmware;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import java.util.ArrayList;

public class DeviceConfig implements Parcelable {
    private firmwareConfig mFirmwareConfig;
    private ArrayList<OnOffOption> onOffOptions;
    private ArrayList<NumberOption> numberOptions;
    /**
     * Selects the firmware layout together with the device version, and is prefixed to the change
     * log messages.
     */
    private String mode;

    // default
    public DeviceConfig() {}

    /**
     * param must cover every byte index that the firmwareConfig entries name, or building an
     * option throws ArrayIndexOutOfBoundsException.
     */
    public DeviceConfig(int device_ver, String md, byte[] param) {
        this.mode = md;
        mFirmwareConfig = new firmwareConfig(device_ver, md);
        // report param
        numberOptions = new ArrayList<>();
        // Each report entry is read by NumberOption as slot 0 name, 1 byte index, 2 length, 3
        // change-flag bit and 4 type.
        for(String[] find: mFirmwareConfig.getReportParam()) {
            NumberOption obj;
            // These three types get a single option list looked up by the entry's name. The
            // String[] constructor used here also masks pace_sound and tempo_sound to their low
            // three bits.
            if(find[4].equals(firmware.FB_IDX_TYPE)
                    || find[4].equals(firmware.FB_IDX_VAL_TYPE)
                    || find[4].equals(firmware.FB_VAL_MAIN_TYPE)) {
                obj = new NumberOption(find, param, mFirmwareConfig.getIdOptions(find[0]));
            } else if(find[4].equals(firmware.FB_VAL_SUB_TYPE)) {
                // Sub-value entries keep one list per sub-option. Each name returned for the entry
                // is looked up again for its option labels and their int values, which are stored
                // at the same position in the two lists.
                ArrayList<String[]> options = new ArrayList<>();
                ArrayList<int[]> options_value = new ArrayList<>();
                for (String s : mFirmwareConfig.getIdOptions(find[0])) {
                    options.add(mFirmwareConfig.getIdOptions(s));
                    options_value.add(mFirmwareConfig.getIdOptionsIntValue(s));
                }
                obj = new NumberOption(find, param, options);
                obj.setOptionsIntValue(options_value);
            } else {
                // Any other type falls back to the shared default option list.
                obj = new NumberOption(find, param, mFirmwareConfig.getIdDefaultOptions());
            }
            numberOptions.add(obj);
        }

        // audio feedback param
        onOffOptions = new ArrayList<>();
        for(String[] find: mFirmwareConfig.getAudioFeedbackParam()) {
            // Slot 1 is the bit position. Positions 0 to 7 are read from the audio feedback byte
            // and 8 to 12 from the additional audio feedback byte. Any other position produces no
            // option.
            int index = Integer.parseInt(find[1]);
            if(index < 8 && index >= 0) {
                OnOffOption obj = new OnOffOption(find, param[mFirmwareConfig.getAudioFeedbackIndex()]);
                onOffOptions.add(obj);
            } else if(index < 13 && index >= 8){
                OnOffOption obj = new OnOffOption(find, param[mFirmwareConfig.getAdditionalAudioFeedbackIndex()]);
                onOffOptions.add(obj);
            }
        }
    }

    private DeviceConfig(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, so changing either side
        // alone misreads the parcel.
        mFirmwareConfig = in.readParcelable(firmwareConfig.class.getClassLoader());
        numberOptions = in.createTypedArrayList(NumberOption.CREATOR);
        onOffOptions = in.createTypedArrayList(OnOffOption.CREATOR);
        mode = in.readString();
    }

    public byte[] getConfig() {
        // The buffer is new and zeroed on each call. Bytes that no option writes stay 0, and a
        // switch that is off is encoded by leaving its bit clear.
        byte[] param = new byte[10];
        if(numberOptions != null) {
            for (int i = 0; i < numberOptions.size(); i++) {
                NumberOption option = numberOptions.get(i);
                String type = option.getType();
                // Only these seven types are encoded; options of any other type stay in the list
                // but are never written.
                if (type.equals(firmware.FB_IDX_TYPE)
                        || type.equals(firmware.FB_VAL_TYPE)
                        || type.equals(firmware.TP_IDX_TYPE)
                        || type.equals(firmware.TP_VAL_TYPE)
                        || type.equals(firmware.FB_IDX_VAL_TYPE)
                        || type.equals(firmware.FB_VAL_MAIN_TYPE)
                        || type.equals(firmware.FB_VAL_SUB_TYPE)) {
                    if(option.isChanged()) {
                        // An edited option sets its own change-flag bit in the shared flag byte,
                        // e.g. flag 3 ORs 0x08 into it.
                        param[mFirmwareConfig.getFlagIndex()] |= (1 << option.getFlag());
                    }
                    if(option.getLength() == 1) {
                        // One-byte values keep only their low eight bits.
                        param[option.getIndex()] = (byte)(option.getOptionValue() & 0xFF);
                    } else if((mFirmwareConfig.getVersionCode() >= 133635) && (option.getLength() == 2)) {
                        param[option.getIndex()] = (byte)((option.getOptionValue() >> 8) & 0xFF);
                        param[option.getIndex() + 1] = (byte)(option.getOptionValue() & 0xFF);
                    }
                }
            }
        }

        if(onOffOptions != null) {
            for (int i = 0; i < onOffOptions.size(); i++) {
                OnOffOption option = onOffOptions.get(i);
                if (option.getType().equals(firmware.BOOL_FEEDBACK_TYPE)
                        || option.getType().equals(firmware.BOOL_SETUP_TYPE)
                        || option.getType().equals(firmware.FLAG)) {

                    if (option.isChanged()) {
                        // An edited switch raises the change flag of the whole byte its bit lives
                        // in, not a flag of its own.
                        if (option.getIndex() < 8) {
                            param[mFirmwareConfig.getFlagIndex()] |= (1 << mFirmwareConfig.getAudioFeedbackChangeFlagIndex());
                        } else if (option.getIndex() < 13) {
                            param[mFirmwareConfig.getFlagIndex()] |= (1 << mFirmwareConfig.getAdditionalAudioFeedbackChangeFlagIndex());
                        }
                    }

                    if(option.getOnOffStatus()) {
                        if (option.getIndex() < 8) {
                            param[mFirmwareConfig.getAudioFeedbackIndex()] |= (1 << option.getIndex());
                        } else if (option.getIndex() < 13) {
                            // Positions 8 to 12 map to bits 3 to 7 of the additional byte;
                            // position 10, for instance, sets bit 5 (0x20).
                            param[mFirmwareConfig.getAdditionalAudioFeedbackIndex()] |= (1 << (option.getIndex() - 5));
                        }
                    }
                }
            }
        }
        return param;
    }

    public ArrayList<OnOffOption> getOnOffOptions() {
        return onOffOptions;
    }

    public ArrayList<NumberOption> getNumberOptions() {
        return numberOptions;
    }

    /**
     * index is the position in onOffOptions, not the bit position; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public void changeConfig(int index, boolean value) {
        Log.e("DeviceConfig", mode + " change id (" + String.valueOf(index) + ") on : " + String.valueOf(value));
        onOffOptions.get(index).changeOnOff(value);
    }

    /**
     * index is the position in numberOptions; the value is stored without range checks and marks
     * the option changed.
     */
    public void changeConfig(int index, int value) {
        Log.e("DeviceConfig", mode + " change id (" + String.valueOf(index) + ") value : " + String.valueOf(value));
        numberOptions.get(index).updateValue(value);
    }

    public void setNumberOptions (ArrayList<NumberOption> options) {
        this.numberOptions = options;
    }

    public void setOnOffOptions (ArrayList<OnOffOption> options) {
        this.onOffOptions = options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Field order here must match the Parcel constructor.
        out.writeParcelable(this.mFirmwareConfig, i);
        out.writeTypedList(this.numberOptions);
        out.writeTypedList(this.onOffOptions);
        out.writeString(this.mode);
    }

    public static final Parcelable.Creator<DeviceConfig> CREATOR = new Parcelable.Creator<DeviceConfig>() {
        @Override
        public DeviceConfig createFromParcel(Parcel parcel) {
            return new DeviceConfig(parcel);
        }

        @Override
        public DeviceConfig[] newArray(int i) {
            return new DeviceConfig[i];
        }
    };
}
