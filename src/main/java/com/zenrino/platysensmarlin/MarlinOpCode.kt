/*
 * Holds the single-byte codes exchanged with the device: payload kinds, commands and parameters
 * sent to it, and notifications received from it. Values are unique only within a group, not
 * across the object. For example, 0x11 is both RESULT_ACK and MARLIN_CAL_ANGLE, and 6 is both
 * MARLIN_FLASH_ENABLE and BLE_ENABLE. A received byte must therefore be read against the group its
 * message belongs to.
 */
package com.zenrino.platysensmarlin

object MarlinOpCode {
    /**
     * The six payload constants run from 0x00 to 0x05 in order.
     */
    const val PAYLOAD_OP_CODE: Byte = 0x00
    const val PAYLOAD_SWIM_RESULT: Byte = 0x01
    const val PAYLOAD_SENSOR_MEAS: Byte = 0x02
    const val PAYLOAD_HEADING: Byte = 0x03
    const val PAYLOAD_GPS_RAW: Byte = 0x04
    const val PAYLOAD_GPS_RESULT: Byte = 0x05

    /**
     * op code to device
     */
    const val ALL_DATA: Byte = 0
    const val LAST_DATA: Byte = 1
    const val SEQ_DATA: Byte = 2
    /**
     * RESET_DEVICE shares 2 with SEQ_DATA; in a Kotlin when over these constants, the branch
     * listed first wins for 2.
     */
    const val RESET_DEVICE: Byte = 2
    const val FLASH_ENABLE: Byte = 3
    const val FLASH_DISABLE: Byte = 4
    const val MARLIN_FLASH_ENABLE: Byte = 6
    const val MARLIN_FLASH_DISABLE: Byte = 7
    const val BLE_ENABLE: Byte = 6
    const val BLE_DISABLE: Byte = 7
    const val CAL_SENSOR: Byte = 8
    const val CLEAR_FLASH: Byte = 5
    const val SET_DEVICE_NAME: Byte = 1
    const val CHANGE_MODE: Byte = 9

    const val PROGRAM_START: Byte = 0x15
    const val SET:Byte = 0x16
    const val STEP:Byte = 0x17
    const val STEP_PLUS: Byte = 0x18
    const val STEP_PLUS_PLUS: Byte = 0x29

    const val PROGRAM_END: Byte = 0x19
    /**
     * notification op code from device
     */
    const val CONNECTED: Byte = 0x14
    const val MARLIN_INFO: Byte = 8
    const val MARLIN_DATA_SIZE: Byte = 11
    const val MARLIN_POOL_SUMMARY: Byte = 10

    /**
     * Mixing hex and decimal hides overlaps: 0x0F is 15 like MARLIN_OW_COURSE_ID, and 0x0B is 11
     * like MARLIN_DATA_SIZE.
     */
    const val REQUEST_DATA: Byte = 0x0F
    const val REQUEST_GPS_DATA: Byte = 0x10
    const val SET_REAL_TIME: Byte = 0x0B


    const val RESULT_ACK: Byte = 0x11

    const val MARLIN_MANUFACTURE_DATA: Byte = 0x1A
    const val MARLIN_CAL_ANGLE: Byte = 0x11
    const val MARLIN_TRAIN_PROG_ID: Byte = 0x12
    const val MARLIN_OPEN_WATER_SUMMARY: Byte = 9
    const val MARLIN_PAYLOAD_GPS_SV: Byte = 12

    /**
     * Waypoint sync codes 12 to 14 equal MARLIN_PAYLOAD_GPS_SV, MARLIN_REPORT_PARAM and
     * MARLIN_REPORT_PARAM_OW.
     */
    const val SYNC_WAYPOINTS_START: Byte = 12
    const val WAYPOINTS: Byte = 13
    const val SYNC_WAYPOINTS_END: Byte = 14

    /**
     * param to device
     */
    const val MARLIN_REPORT_PARAM: Byte = 13
    const val MARLIN_REPORT_PARAM_OW: Byte = 14
    const val MARLIN_OW_COURSE_ID: Byte = 15
    const val REQUEST_DATA_SIZE: Byte = 18
    const val REQUEST_DEVICE_STATE: Byte = 19

    /**
     * param to device
     */
    const val MARLIN_REPORT_PARAM2: Byte = 36
    const val MARLIN_REPORT_PARAM_OW2: Byte = 37
    const val NEXT_STEP: Byte = 32
    const val MARLIN_OH1_ID: Byte = 34

    const val MARLIN_AGPS_INFO:Byte = 38
    const val MARLIN_AGPS_ACK:Byte = 39
    const val REPORT_OPEN_PARAM: Byte = 0x21
    /**
     * The two mode values reuse 0 and 1, the same bytes as ALL_DATA and LAST_DATA.
     */
    const val OPEN_WATER_MODE: Byte = 0
    const val POOL_MODE: Byte = 1

    const val SPM_CHANGE: Byte = 0X2F
    const val MAG_OFFSET: Byte = 0x30
    const val REPORT_POOL_PARAM: Byte = 10
    const val REPORT_PARAM: Byte = 10


    /**
     * AGPS codes run consecutively from 56 to 61.
     */
    const val AGPS_INFO_REQUEST: Byte = 56
    const val AGPS_START: Byte = 57
    const val AGPS_DATA: Byte = 58
    const val AGPS_END: Byte = 59
    const val AGPS_ERASE: Byte = 60
    const val AGPS_TESTWRITE: Byte = 61
    const val OH1_ID: Byte = 53
    const val REPORT_PARAM_PL_2: Byte = 54
    const val REPORT_PARAM_OW_2: Byte = 55


    /**
     * Swim control codes run consecutively from 43 to 46.
     */
    const val START_STOP_PARAM: Byte = 43
    const val TURN_PARAM: Byte = 44
    const val SWIM_START: Byte = 45
    const val SWIM_STOP: Byte = 46

}
