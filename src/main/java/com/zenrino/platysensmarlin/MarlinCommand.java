/*
 * Holds the string keys that name each command the app can issue, grouped into connection,
 * settings, swim, raw data, AGPS and program upload commands. Each value is its constant's name in
 * lower case, except for two, so code should compare against the constants rather than rebuild
 * strings from names. All values are distinct, so they can serve as switch cases or map keys.
 * Because they are Strings, text built at runtime must be compared with equals.
 */
package com.zenrino.platysensmarlin;

/**
 * Internal command message constants
 */
public class MarlinCommand {

    public static final String MARLIN_COMMAND_DISCONNECT_DEVICE = "marlin_command_disconnect_device";
    public static final String MARLIN_COMMAND_CONNECT_DEVICE = "marlin_command_connect_device";
    public static final String MARLIN_COMMAND_REQUEST_DEVICE_INFO = "marlin_command_request_device_info";
    public static final String MARLIN_COMMAND_SYNC_ALL_DATA = "marlin_command_sync_all_data";
    public static final String MARLIN_COMMAND_SYNC_LAST_OW_DATA = "marlin_command_sync_last_ow_data"; // Sync last open water data
    public static final String MARLIN_COMMAND_SYNC_LAST_POOL_DATA = "marlin_command_sync_last_pool_data"; // Sync last pool data
    /**
     * Its value reads sync_data_by_address rather than the constant name in lower case, so match
     * on the constant.
     */
    public static final String MARLIN_COMMAND_SYNC_BY_ADDRESS = "marlin_command_sync_data_by_address"; // Sync data by address
    public static final String MARLIN_COMMAND_DEVICE_RESET = "marlin_command_device_reset";

    public static final String MARLIN_COMMAND_SET_OH1ID = "marlin_command_set_oh1id";
    public static final String MARLIN_COMMAND_MAG_OFFSET = "marlin_command_mag_offset";

    public static final String MARLIN_COMMAND_CLEAR_FLASH = "marlin_command_clear_flash";

    // SETTINGS
    public static final String MARLIN_COMMAND_SET_DEVICE_NAME = "marlin_command_set_device_name";
    public static final String MARLIN_COMMAND_SET_REAL_TIME = "marlin_command_set_real_time";
    public static final String MARLIN_COMMAND_REPORT_PARAM_SET = "marlin_command_report_param_set";


    // SWIM FUNCTION COMMANDS
    public static final String MARLIN_COMMAND_POOL_REPORT_PARAM_SET = "marlin_command_pool_report_param_set";
    /**
     * The pool and open-water report keys and their _2 forms are four separate values, and a
     * handler must list each one.
     */
    public static final String MARLIN_COMMAND_OPEN_REPORT_PARAM_SET = "marlin_command_open_report_param_set";
    public static final String MARLIN_COMMAND_POOL_REPORT_PARAM_2_SET = "marlin_command_pool_report_param_2_set";
    public static final String MARLIN_COMMAND_OPEN_REPORT_PARAM_2_SET = "marlin_command_open_report_param_2_set";
    public static final String MARLIN_COMMAND_SET_POOL_MODE = "marlin_command_set_pool_mode";
    public static final String MARLIN_COMMAND_SET_OPEN_WATER_MODE = "marlin_command_set_open_water_mode";
    public static final String MARLIN_COMMAND_SET_START_STOP_PARAM = "marlin_command_set_start_stop_param";
    public static final String MARLIN_COMMAND_SET_TURN_PARAM = "marlin_command_set_turn_param";
    public static final String MARLIN_COMMAND_SET_WAYPOINTS = "marlin_command_set_waypoints";
    /**
     * Waypoint sync and sensor calibration each come as a start and stop pair. Nothing in this
     * class ties the two keys of a pair together or enforces their order.
     */
    public static final String MARLIN_COMMAND_SYNC_WAYPOINTS_START = "marlin_command_sync_waypoints_start";
    public static final String MARLIN_COMMAND_SYNC_WAYPOINTS_STOP = "marlin_command_sync_waypoints_stop";
    public static final String MARLIN_COMMAND_CALIBRATE_SENSORS_START = "marlin_command_calibrate_sensors_start";
    public static final String MARLIN_COMMAND_CALIBRATE_SENSORS_STOP = "marlin_command_calibrate_sensors_stop";

    // DATA TRANSMISSION
    public static final String MARLIN_COMMAND_RAW_BYTES = "marlin_command_raw_bytes";

    // AGPS
    public static final String MARLIN_COMMAND_AGPS_INFO_REQUEST = "marlin_command_agps_info_request";
    /**
     * The AGPS group has start, erase, data and end keys. This class only names them and holds no
     * state about which ones have been sent.
     */
    public static final String MARLIN_COMMAND_AGPS_START = "marlin_command_agps_start";
    /**
     * The value is spelled errase, unlike the constant name, and must be matched exactly as
     * written.
     */
    public static final String MARLIN_COMMAND_AGPS_ERASE = "marlin_command_agps_errase";
    public static final String MARLIN_COMMAND_AGPS_DATA = "marlin_command_agps_data";
    public static final String MARLIN_COMMAND_AGPS_END = "marlin_command_agps_end";

    // APP UPDATE
    public static final String MARLIN_COMMAND_UPLOAD_PROGRAM_START = "marlin_command_upload_program_start";
    /**
     * The three step keys differ only by their _plus suffixes, so each must be matched as a full
     * string and not by prefix, because marlin_command_upload_program_step is a prefix of the
     * other two.
     */
    public static final String MARLIN_COMMAND_UPLOAD_PROGRAM_STEP = "marlin_command_upload_program_step";
    public static final String MARLIN_COMMAND_UPLOAD_PROGRAM_STEP_PLUS = "marlin_command_upload_program_step_plus";
    public static final String MARLIN_COMMAND_UPLOAD_PROGRAM_STEP_PLUS_PLUS = "marlin_command_upload_program_step_plus_plus";
    public static final String MARLIN_COMMAND_UPLOAD_PROGRAM_END = "marlin_command_upload_program_end";
    public static final String MARLIN_COMMAND_UPLOAD_PROGRAM_SET = "marlin_command_upload_program_set";
}
