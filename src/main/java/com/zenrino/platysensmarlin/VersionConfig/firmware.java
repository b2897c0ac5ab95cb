/*
 * Holds the newest known firmware version code and the string tags that the per-version table
 * classes extending this class put in the last column of their rows to mark each row's kind.
 */
package com.zenrino.platysensmarlin.VersionConfig;

public class firmware {
    /**
     * 133888 equals 0x20B00, the same threshold firmwareConfig tests first to pick its newest
     * table set.
     */
    public static final int LATEST_FIRMWARE_VERSION_CODE = 133888; //version code: 0x20b00
    //type
    public static String NO_TYPE = "no_type";
    public static String FLAG = "flag";
    public static String TP_IDX_TYPE = "tp_idx_type";
    public static String TP_VAL_TYPE = "tp_val_type";
    public static String FB_IDX_TYPE = "fb_idx_type";
    public static String FB_IDX_VAL_TYPE = "fb_idx_val_type";
    public static String FB_VAL_MAIN_TYPE = "fb_val_main_type";
    public static String FB_VAL_SUB_TYPE = "fb_val_sub_type";
    public static String FEEDBACK_TYPE = "feedback_type";
    public static String FB_VAL_TYPE = "fb_val_type";
    public static String BOOL_FEEDBACK_TYPE = "bool_feedback_type";
    public static String BOOL_SETUP_TYPE = "bool_setup_type";

    public firmware() {

    }
}
