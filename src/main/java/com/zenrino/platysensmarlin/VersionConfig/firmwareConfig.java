/*
 * Chooses, from a firmware version code, the report parameter tables, audio feedback tables,
 * option maps and column indices that fit that firmware, and serves them for one swim mode. The
 * constructor tests version thresholds from newest to oldest and copies references from the static
 * holder class of the first matching range. Each mode-dependent getter then returns the pool
 * length (PL) or open water (OW) variant by comparing swim_mode with PL_MODE. Only the six main
 * indices, the version code and the mode travel through a Parcel. The tables, maps and additional
 * indices are rebuilt on read by running the version lookup again.
 */
package com.zenrino.platysensmarlin.VersionConfig;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class firmwareConfig implements Parcelable {
    /**
     * Only this exact string selects the pool length set; any other value, OW_MODE included, makes
     * every getter return the open water set.
     */
    public static final String PL_MODE = "pl_mode";
    @SuppressWarnings("unused")
    public static final String OW_MODE = "ow_mode";
    /**
     * Parcelable needs this static CREATOR; it hands each Parcel to the private Parcel
     * constructor, which must read fields in writeToParcel's order.
     */
    public static final Creator<firmwareConfig> CREATOR = new Creator<firmwareConfig>() {
        @Override
        public firmwareConfig createFromParcel(Parcel in) {
            return new firmwareConfig(in);
        }

        @Override
        public firmwareConfig[] newArray(int size) {
            return new firmwareConfig[size];
        }
    };
    // firmware version
    private int versionCode = 0;
    /**
     * Every mode-dependent getter calls swim_mode.equals, so a null mode makes those getters throw
     * NullPointerException.
     */
    private String swim_mode;
    /**
     * These four fields hold references to the static arrays of the chosen version class, not
     * copies, so every config built for the same version range shares one array.
     */
    private String[][] Report_Param_PL;
    private String[][] Report_Param_OW;
    private String[][] PL_audio_feedback;
    private String[][] OW_audio_feedback;
    
    // position of pool len param array
    private int PL_AUDIO_FEEDBACK_IDX;
    /**
     * The four ADDITIONAL indices are set only in the 0x20B00 branch; for older versions they keep
     * the int default 0. They are not written to the Parcel.
     */
    private int PL_ADDITIONAL_AUDIO_FEEDBACK_IDX;
    private int PL_AUDIO_FEEDBACK_CHG_FLG_IDX;
    private int PL_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX;
    private int PL_FLAG_IDX;

    //position of open water param array
    private int OW_AUDIO_FEEDBACK_IDX;
    private int OW_ADDITIONAL_AUDIO_FEEDBACK_IDX;
    private int OW_AUDIO_FEEDBACK_CHG_FLG_IDX;
    private int OW_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX;
    private int OW_FLAG_IDX;

    // HashMap for firmware list variable
    private Map<String, String[]> optionsMap;
    //saved index information
    private Map<String, int[]> subOptionIntMap;
    /**
     * The thresholds are tested top down, so the first one not above ver_code wins. For example,
     * 0x20A05 fails the 0x20B00 test and passes 0x20A03, so it gets the firmware_2_10_03 tables.
     * The 0x20800 and 0x20700 branches load the same firmware_2_7_00 tables. The last two branches
     * load firmware_2_0_25 and never assign subOptionIntMap, so it stays null for those versions.
     */
    public firmwareConfig(int ver_code, String swim_mode) {
        this.swim_mode = swim_mode;
        this.versionCode = ver_code;
        if (ver_code >= 0x20B00) {
            this.Report_Param_PL = com.zenrino.platysensmarlin.VersionConfig.firmware_2_11_00.Report_Param_PL;
            this.Report_Param_OW = com.zenrino.platysensmarlin.VersionConfig.firmware_2_11_00.Report_Param_OW;
            this.PL_audio_feedback = com.zenrino.platysensmarlin.VersionConfig.firmware_2_11_00.PL_audio_feedback;
            this.OW_audio_feedback = com.zenrino.platysensmarlin.VersionConfig.firmware_2_11_00.OW_audio_feedback;
            this.PL_AUDIO_FEEDBACK_IDX = 9;
            // Only this branch fills the additional indices: PL gets 3 and 1, OW gets 8 and 6.
            this.PL_ADDITIONAL_AUDIO_FEEDBACK_IDX = 3;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.PL_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX = 1;
            this.PL_FLAG_IDX = 1;
            this.OW_AUDIO_FEEDBACK_IDX = 9;
            this.OW_ADDITIONAL_AUDIO_FEEDBACK_IDX = 8;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.OW_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX = 6;
            this.OW_FLAG_IDX = 1;
            this.optionsMap = com.zenrino.platysensmarlin.VersionConfig.firmware_2_11_00.getOptionsMap();
            this.subOptionIntMap = com.zenrino.platysensmarlin.VersionConfig.firmware_2_11_00.getSubOptionsIntMap();
        } else if (ver_code >= 0x20A03) {
            this.Report_Param_PL = com.zenrino.platysensmarlin.VersionConfig.firmware_2_10_03.Report_Param_PL;
            this.Report_Param_OW = com.zenrino.platysensmarlin.VersionConfig.firmware_2_10_03.Report_Param_OW;
            this.PL_audio_feedback = com.zenrino.platysensmarlin.VersionConfig.firmware_2_10_03.PL_audio_feedback;
            this.OW_audio_feedback = com.zenrino.platysensmarlin.VersionConfig.firmware_2_10_03.OW_audio_feedback;
            this.PL_AUDIO_FEEDBACK_IDX = 9;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.PL_FLAG_IDX = 1;
            this.OW_AUDIO_FEEDBACK_IDX = 9;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.OW_FLAG_IDX = 1;
            this.optionsMap = com.zenrino.platysensmarlin.VersionConfig.firmware_2_10_03.getOptionsMap();
            this.subOptionIntMap = com.zenrino.platysensmarlin.VersionConfig.firmware_2_10_03.getSubOptionsIntMap();
        } else if (ver_code >= 0x20800) {
            this.Report_Param_PL = firmware_2_7_00.Report_Param_PL;
            this.Report_Param_OW = firmware_2_7_00.Report_Param_OW;
            this.PL_audio_feedback = firmware_2_7_00.PL_audio_feedback;
            this.OW_audio_feedback = firmware_2_7_00.OW_audio_feedback;
            this.PL_AUDIO_FEEDBACK_IDX = 9;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.PL_FLAG_IDX = 1;
            this.OW_AUDIO_FEEDBACK_IDX = 9;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.OW_FLAG_IDX = 1;
            this.optionsMap = firmware_2_7_00.getOptionsMap();
            this.subOptionIntMap = firmware_2_7_00.getSubOptionsIntMap();
        } else if (ver_code >= 0x20700) {
            this.Report_Param_PL = firmware_2_7_00.Report_Param_PL;
            this.Report_Param_OW = firmware_2_7_00.Report_Param_OW;
            this.PL_audio_feedback = firmware_2_7_00.PL_audio_feedback;
            this.OW_audio_feedback = firmware_2_7_00.OW_audio_feedback;
            this.PL_AUDIO_FEEDBACK_IDX = 9;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.PL_FLAG_IDX = 1;
            this.OW_AUDIO_FEEDBACK_IDX = 9;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.OW_FLAG_IDX = 1;
            this.optionsMap = firmware_2_7_00.getOptionsMap();
            this.subOptionIntMap = firmware_2_7_00.getSubOptionsIntMap();
        } else if (ver_code >= 0x20600) {
            this.Report_Param_PL = firmware_2_6_00.Report_Param_PL;
            this.Report_Param_OW = firmware_2_6_00.Report_Param_OW;
            this.PL_audio_feedback = firmware_2_6_00.PL_audio_feedback;
            this.OW_audio_feedback = firmware_2_6_00.OW_audio_feedback;
            this.PL_AUDIO_FEEDBACK_IDX = 9;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.PL_FLAG_IDX = 1;
            this.OW_AUDIO_FEEDBACK_IDX = 9;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.OW_FLAG_IDX = 1;
            this.optionsMap = firmware_2_6_00.getOptionsMap();
            this.subOptionIntMap = firmware_2_6_00.getSubOptionsIntMap();
        } else if (ver_code >= 0x20020) {
            this.Report_Param_PL = firmware_2_0_32.Report_Param_PL;
            this.Report_Param_OW = firmware_2_0_32.Report_Param_OW;
            this.PL_audio_feedback = firmware_2_0_32.PL_audio_feedback;
            this.OW_audio_feedback = firmware_2_0_32.OW_audio_feedback;
            this.PL_AUDIO_FEEDBACK_IDX = 9;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.PL_FLAG_IDX = 1;
            this.OW_AUDIO_FEEDBACK_IDX = 9;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.OW_FLAG_IDX = 1;
            this.optionsMap = firmware_2_0_32.getOptionsMap();
            this.subOptionIntMap = firmware_2_0_32.getSubOptionsIntMap();
        } else if (ver_code >= com.zenrino.platysensmarlin.VersionConfig.firmware_2_0_28.VERSION_CODE) {
            this.Report_Param_PL = firmware_2_0_28.Report_Param_PL;
            this.Report_Param_OW = firmware_2_0_28.Report_Param_OW;
            this.PL_audio_feedback = firmware_2_0_28.PL_audio_feedback;
            this.OW_audio_feedback = firmware_2_0_28.OW_audio_feedback;
            this.PL_AUDIO_FEEDBACK_IDX = 9;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.PL_FLAG_IDX = 1;
            this.OW_AUDIO_FEEDBACK_IDX = 9;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = 5;
            this.OW_FLAG_IDX = 1;
            this.optionsMap = firmware_2_0_28.getOptionsMap();
            this.subOptionIntMap = firmware_2_0_28.getSubOptionsIntMap();
        } else if (ver_code >= firmware_2_0_25.VERSION_CODE) {
            this.Report_Param_PL = firmware_2_0_25.Report_Param_PL;
            this.Report_Param_OW = firmware_2_0_25.Report_Param_OW;
            this.PL_audio_feedback = firmware_2_0_25.PL_audio_feedback;
            this.OW_audio_feedback = firmware_2_0_25.OW_audio_feedback;
            this.optionsMap = firmware_2_0_25.getOptionsMap();
            this.PL_AUDIO_FEEDBACK_IDX = firmware_2_0_25.PL_AUDIO_FEEDBACK_IDX;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = firmware_2_0_25.PL_AUDIO_FEEDBACK_CHG_FLG_IDX;
            this.PL_FLAG_IDX = firmware_2_0_25.PL_FLAG_IDX;
            this.OW_AUDIO_FEEDBACK_IDX = firmware_2_0_25.OW_AUDIO_FEEDBACK_IDX;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = firmware_2_0_25.OW_AUDIO_FEEDBACK_CHG_FLG_IDX;
            this.OW_FLAG_IDX = firmware_2_0_25.OW_FLAG_IDX;
        } else { // firmware version < 2.0.25
            this.Report_Param_PL = firmware_2_0_25.Report_Param_PL;
            this.Report_Param_OW = firmware_2_0_25.Report_Param_OW;
            this.PL_audio_feedback = firmware_2_0_25.PL_audio_feedback;
            this.OW_audio_feedback = firmware_2_0_25.OW_audio_feedback;
            this.optionsMap = firmware_2_0_25.getOptionsMap();
            this.PL_AUDIO_FEEDBACK_IDX = firmware_2_0_25.PL_AUDIO_FEEDBACK_IDX;
            this.PL_AUDIO_FEEDBACK_CHG_FLG_IDX = firmware_2_0_25.PL_AUDIO_FEEDBACK_CHG_FLG_IDX;
            this.PL_FLAG_IDX = firmware_2_0_25.PL_FLAG_IDX;
            this.OW_AUDIO_FEEDBACK_IDX = firmware_2_0_25.OW_AUDIO_FEEDBACK_IDX;
            this.OW_AUDIO_FEEDBACK_CHG_FLG_IDX = firmware_2_0_25.OW_AUDIO_FEEDBACK_CHG_FLG_IDX;
            this.OW_FLAG_IDX = firmware_2_0_25.OW_FLAG_IDX;
            
        }

    }

    /**
     * Reads the six indices, the version code and the swim mode in exactly the order
     * writeToParcel writes them; changing one side without the other shifts every value.
     */
    private firmwareConfig(Parcel in) {
        PL_AUDIO_FEEDBACK_IDX = in.readInt();
        PL_AUDIO_FEEDBACK_CHG_FLG_IDX = in.readInt();
        PL_FLAG_IDX = in.readInt();
        OW_AUDIO_FEEDBACK_IDX = in.readInt();
        OW_AUDIO_FEEDBACK_CHG_FLG_IDX = in.readInt();
        OW_FLAG_IDX = in.readInt();
        versionCode = in.readInt();
        swim_mode = in.readString();
        // The temporary config re-runs the version lookup to recover what the Parcel does not
        // carry: the tables, both maps and the four additional indices. The six indices read above
        // are kept as read rather than taken from c.
        firmwareConfig c = new firmwareConfig(versionCode, swim_mode);
        Report_Param_PL = c.Report_Param_PL;
        Report_Param_OW = c.Report_Param_OW;
        PL_audio_feedback = c.PL_audio_feedback;
        OW_audio_feedback = c.OW_audio_feedback;
        PL_ADDITIONAL_AUDIO_FEEDBACK_IDX = c.PL_ADDITIONAL_AUDIO_FEEDBACK_IDX;
        PL_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX = c.PL_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX;
        OW_ADDITIONAL_AUDIO_FEEDBACK_IDX = c.OW_ADDITIONAL_AUDIO_FEEDBACK_IDX;
        OW_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX = c.OW_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX;
        optionsMap = c.optionsMap;
        subOptionIntMap = c.subOptionIntMap;
    }
    /**
     * This holds 25 fixed values shared by all instances, and getIdDefaultOptions returns this
     * same array object each time.
     */
    private static final String[] default_list = {"0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "10", "15", "20", "25", "30", "40", "50", "60", "70", "80", "90", "100", "150", "200", "250"};

    /**
     * The key is a parameter name, which the version classes take from column 0 of a report row.
     * The result is null for a name with no option list.
     */
    public String[] getIdOptions(String ID){
        return optionsMap.get(ID);
    }
    /**
     * This reads subOptionIntMap, which is null for versions handled by the firmware_2_0_25
     * branches, so a call there throws NullPointerException.
     */
    public int[] getIdOptionsIntValue(String ID) {return subOptionIntMap.get(ID); }
    public String[] getIdDefaultOptions(){
        return default_list;
    }
    // get report parameter list
    public String[][] getReportParam() {
        // This returns the shared static array itself, so any write into it reaches every config
        // of the same version range.
        if (swim_mode.equals(PL_MODE)) {
            return Report_Param_PL;
        } else {
            return Report_Param_OW;
        }
    }
    // get audio param list
    public String[][] getAudioFeedbackParam() {
        if (swim_mode.equals(PL_MODE)) {
            return PL_audio_feedback;
        } else {
            return OW_audio_feedback;
        }
    }
    //get audio feedback array index
    public int getAudioFeedbackIndex() {
        // All branches give 9 for both modes. In the firmware_2_0_25 tables, 9 matches column 1 of
        // the audio_feedback row, whose row position is 8.
        if (swim_mode.equals(PL_MODE)) {
            return PL_AUDIO_FEEDBACK_IDX;
        } else {
            return OW_AUDIO_FEEDBACK_IDX;
        }
    }
    //get additional audio feedback array index
    public int getAdditionalAudioFeedbackIndex() {
        // This returns 0 for any version below 0x20B00, because only that branch assigns the
        // additional indices.
        if (swim_mode.equals(PL_MODE)) {
            return PL_ADDITIONAL_AUDIO_FEEDBACK_IDX;
        } else {
            return OW_ADDITIONAL_AUDIO_FEEDBACK_IDX;
        }
    }
    //get audio feedback change flag array index
    public int getAudioFeedbackChangeFlagIndex() {
        if (swim_mode.equals(PL_MODE)) {
            return PL_AUDIO_FEEDBACK_CHG_FLG_IDX;
        } else {
            return OW_AUDIO_FEEDBACK_CHG_FLG_IDX;
        }
    }
    //get additional audio feedback change flag array index
    public int getAdditionalAudioFeedbackChangeFlagIndex() {
        if (swim_mode.equals(PL_MODE)) {
            return PL_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX;
        } else {
            return OW_ADDITIONAL_AUDIO_FEEDBACK_CHG_FLG_IDX;
        }
    }
    // get flag index
    public int getFlagIndex() {
        // Every branch gives 1, which in the firmware_2_0_25 tables is the column 1 value of the
        // chg_flag row.
        if (swim_mode.equals(PL_MODE)) {
            return PL_FLAG_IDX;
        } else {
            return OW_FLAG_IDX;
        }
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the Parcelable contents flag stays 0.
        return 0;
    }

    /**
     * Writes the six indices, the version code and the swim mode; keep the order in step with
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PL_AUDIO_FEEDBACK_IDX);
        dest.writeInt(PL_AUDIO_FEEDBACK_CHG_FLG_IDX);
        dest.writeInt(PL_FLAG_IDX);
        dest.writeInt(OW_AUDIO_FEEDBACK_IDX);
        dest.writeInt(OW_AUDIO_FEEDBACK_CHG_FLG_IDX);
        dest.writeInt(OW_FLAG_IDX);
        // The version code is what lets the Parcel constructor rebuild the tables, so it must stay
        // in the written data.
        dest.writeInt(versionCode);
        dest.writeString(swim_mode);
    }
}
