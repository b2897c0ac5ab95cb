/*
 * Decodes a device status packet into firmware version, magnetometer offsets, mode or variant and
 * language, volume, memory address, battery and run state, and also holds values the app sets
 * later. The byte-array constructor reads fixed offsets up to index 19. It reads byte 10 and bytes
 * 17–18 differently depending on whether the firmware value is below 2.0.28. setManufactureData
 * then fills production, speech, variant, hardware and bootloader fields from a second packet; its
 * bootloader branch relies on the version already decoded by the constructor. Fields a packet does
 * not carry keep their initial values, mostly -1, null or 0.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import com.zenrino.platysensmarlin.DataHelper;

public class DeviceInfo {
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;

    // firmware version 2.0.17 = 0x020011
    public static final int MARLIN_FIRMWARE_VERSION_2_0_17 = 0x020011;
    // firmware version 2.5.00 = 0x020500
    public static final int MARLIN_FIRMWARE_VERSION_2_5_00 = 0x020500;
    // firmware version 2.0.22 = 0x020016
    public static final int MARLIN_FIRMWARE_VERSION_2_0_22 = 0x020016;
    // firmware version 2.6.00 = 0x020600
    public static final int MARLIN_FIRMWARE_VERSION_2_6_00 = 0x020600;
    // firmware version 2.0.25 = 0x020019
    public static final int MARLIN_FIRMWARE_VERSION_2_0_25 = 0x020019;
    // firmware version 2.7.00 = 0x020700
    public static final int MARLIN_FIRMWARE_VERSION_2_7_00 = 0x020700;
    // firmware version 2.0.28 = 0x02001C
    public static final int MARLIN_FIRMWARE_VERSION_2_0_28 = 0x02001C;
    // firmware version 2.8.00 = 0x020800
    public static final int MARLIN_FIRMWARE_VERSION_2_8_00 = 0x020800;
    // firmware version 2.10.03 = 0x020A03
    public static final int MARLIN_FIRMWARE_VERSION_2_10_03 = 0x020A03;
    // firmware version 2.11.00 = 0x020B00
    public static final int MARLIN_FIRMWARE_VERSION_2_11_00 = 0x020B00;

    /**
     * Volume bounds published for callers; the constructor stores byte 11 as-is without clamping
     * to them.
     */
    public static final int MIN_VOLUME_LEVEL = 18;
    public static final int MAX_VOLUME_LEVEL = 63;

    // Marlin variant
    public static final String MARLIN_VARIANT_NORMAL = "Marlin";
    public static final String MARLIN_VARIANT_WITHOUT_GPS = "Marlin P";

    // Marlin mode definition
    public static final String MARLIN_OPEN_MODE_STATE = "Open Water";
    public static final String MARLIN_POOL_MODE_STATE = "Pool";

    // Marlin Device Info
    private int mBatteryLevel = -1; // Battery level
    private String mVersionName = null; // Firmware Version
    private int mVersionValue = 0; // Firmware Version Value
    private String mDeviceMode = null;
    private String mVariant = null; // Marlin Variant: "Marlin" or "Marlin P"
    /**
     * Signed X, Y and Z offsets indexed by the constants above; each is -1 until a packet is
     * decoded.
     */
    private int[] mMagOffset = new int[]{-1, -1, -1};
    private int mVolumeLevel = -1;
    private int mCurrentMemoryAddress = 0;
    private boolean isSensorCalibrated = false;
    private boolean isCoachModeEnabled = false;
    private long mCourseID = -1;
    private long mProgramID = -1;
    /**
     * Stays -1 until decoded, so isMarlinStopped is false for an object built with the no-argument
     * constructor.
     */
    private int mDeviceState = -1;
    private int mSpeechCode = 0;
    private String mCurrentLanguage = "English";
    private int mHardwareID = 0;
    private int mProductionNumber = 0;
    private int mBootloaderAddress = -1;

    public DeviceInfo() {
    }

    public DeviceInfo(byte[] info) {
        // Bytes 1–3 are major, minor and patch, read unsigned. For example, bytes 2, 10, 3 give
        // "2.10.3" and the value 0x020A03. This packing makes the version checks below plain
        // integer comparisons (0x020A03 > 0x02001C).
        mVersionName = String.valueOf(info[1] & 0xFF) + "." + String.valueOf(info[2] & 0xFF) + "." + String.valueOf(info[3] & 0xFF);
        mVersionValue = (info[1] & 0xFF) * 0x10000 + (info[2] & 0xFF) * 0x100 + (info[3] & 0xFF);
        mMagOffset[X] = DataHelper.shortSignedAtOffset(info, 4);
        mMagOffset[Y] = DataHelper.shortSignedAtOffset(info, 6);
        mMagOffset[Z] = DataHelper.shortSignedAtOffset(info, 8);
        // Before 2.0.28, byte 10 is a mode flag (0 open water, else pool) and mVariant stays null.
        // From 2.0.28 it packs the variant in bits 0–1 and a language index in bits 2–7, and
        // mDeviceMode stays null.
        if (mVersionValue < MARLIN_FIRMWARE_VERSION_2_0_28) {
            if (info[10] == 0) {
                mDeviceMode = MARLIN_OPEN_MODE_STATE;
            } else {
                mDeviceMode = MARLIN_POOL_MODE_STATE;
            }
        } else {
            if ((info[10] & 0x03) == 0) {
                mVariant = MARLIN_VARIANT_NORMAL;
            } else {
                mVariant = MARLIN_VARIANT_WITHOUT_GPS;
            }
            // The mask keeps bits 2–7, so the shift yields 0–63 even for a negative byte. For
            // example, 0x09 gives variant "Marlin P" (low bits 01) and language index 2; an index
            // past supportedLanguages falls back to English.
            int languageCode = (info[10] & 0xfc) >> 2;
            SpeechLanguage lang;
            if (languageCode >= 0 && languageCode < SpeechLanguage.supportedLanguages.length) {
                lang = SpeechLanguage.supportedLanguages[languageCode];
            } else {
                lang = SpeechLanguage.English;
            }
            mCurrentLanguage = lang.getBaseName();
        }
        // Volume and battery are stored as signed bytes, so raw values above 127 read negative;
        // the memory address is a 4-byte value starting at offset 12.
        mVolumeLevel = info[11];
        mCurrentMemoryAddress = DataHelper.longUnsignedAtOffset(info, 12);
        mBatteryLevel = info[16];
        // The state byte is read unsigned; isMarlinStopped treats 0 as stopped.
        mDeviceState = (info[19] & 0xFF);
        // The calibration and coach-mode flags are read only from 2.0.28 on, and count as set only
        // when the byte is exactly 1.
        if (mVersionValue >= MARLIN_FIRMWARE_VERSION_2_0_28) {
            isSensorCalibrated = ((info[17] & 0xFF) == 1);
            isCoachModeEnabled = ((info[18] & 0xFF) == 1);
        }
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public int getVersionValue() {
        return mVersionValue;
    }

    public int getVolumeLevel() {
        return mVolumeLevel;
    }

    public int[] getMagOffset() {
        // Returns the internal array, so a caller writing into it changes this object's offsets.
        return mMagOffset;
    }

    public int getCurrentMemoryAddress() {
        return mCurrentMemoryAddress;
    }

    public String getDeviceMode() {
        return mDeviceMode;
    }

    public String getVariant() {
        return mVariant;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public boolean isSensorCalibrated() {
        return isSensorCalibrated;
    }

    public boolean isCoachModeEnabled() {
        return isCoachModeEnabled;
    }

    public void setCourseID(long courseID) {
        mCourseID = courseID;
    }

    public void setProgramID(long programID) {
        mProgramID = programID;
    }

    public long getCourseID() {
        return mCourseID;
    }

    public long getProgramID() {
        return mProgramID;
    }

    public boolean isMarlinStopped() {
        return mDeviceState == 0x00;
    }

    public void setSpeechCode(int speechCode) {
        mSpeechCode = speechCode;
    }

    public int getSpeechCode() {
        return mSpeechCode;
    }

    public void setCurrentLanguage(String lang) {
        mCurrentLanguage = lang;
    }

    public String getCurrentLanguage() {
        return mCurrentLanguage;
    }

    public void setHardwareID(int id) {
        mHardwareID = id;
    }

    public int getHardwareID() {
        return mHardwareID;
    }

    public void setProductionNumber(int number) {
        mProductionNumber = number;
    }

    public int getProductionNumber() {
        return mProductionNumber;
    }

    public int getBootloaderAddress() {
        return mBootloaderAddress;
    }

    public void setBootloaderAddress(int mBootloaderAddress) {
        this.mBootloaderAddress = mBootloaderAddress;
    }

    public void setManufactureData(byte[] mnf) {
        // Bytes 1–4 are taken as signed bytes, and the variant set here overrides whatever the
        // status packet gave.
        mProductionNumber = mnf[1];
        mSpeechCode = mnf[2];
        mVariant = (mnf[3] == 0) ? MARLIN_VARIANT_NORMAL : MARLIN_VARIANT_WITHOUT_GPS;
        mHardwareID = mnf[4];
        // bootloader address is only reported from firmware 2.10.09 (0x020A09) on
        if (mVersionValue >= 0x020A09) {
            // Builds a little-endian value from bytes 5–8. Each shifted byte is masked because
            // Java sign-extends bytes; without the mask, mnf[5] = (byte)0x80 would fill the upper
            // 24 bits with ones.
            mBootloaderAddress = (((mnf[8] << 24) & 0xFF000000) | ((mnf[7] << 16) & 0x00FF0000) | ((mnf[6] << 8) & 0x0000FF00) | (mnf[5] & 0x000000ff));
        } else {
            mBootloaderAddress = -1;
        }
    }
}
