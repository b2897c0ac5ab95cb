/*
 * Describes a device firmware build and converts it to and from its zip file name. fromZipFileName
 * reads every field from the name. fromFWCode reads only a prefix and three version parts, and
 * copies the other fields from the firmware currently on the device. versionString and
 * toZipFileName read versionCode as three base-256 digits, and ordering compares versionCode
 * first. The speech language comes from the speech IC version unless the English flag is set.
 */
package com.zenrino.marlin.SystemHelper

import com.zenrino.platysensmarlin.OpCodeItems.SpeechLanguage
import java.util.Locale

data class FirmwareVersion (
    var versionCode: Int,
    var hardwareVersion: Int,
    var speechICVersion: Int,
    var isEnglish: Boolean,
    var model: Model,
    var withSoftDevice: Boolean = false,
    var customPrefix: String = "",
    var bootloaderAddressByte: Byte? = null
) : Comparable<FirmwareVersion>{

    enum class Model {GPS, P, X, L}

    companion object {

        fun fromZipFileName(zipFileName: String): FirmwareVersion? {
            // The groups are: 1 prefix (lazy), 2 to 4 version parts, 5 hardware, 6 speech IC in
            // hex, 7 optional E, 8 optional model letter, 9 optional SD byte in hex. find matches
            // anywhere in the string.
            val matcher = Regex("(.*?)([0-9]+)_([0-9]+)_([0-9]+)_HW([0-9]+)_V([0-9a-fA-F]+)(?:_(E))?(?:_([PXLW]))?(?:_SD_([0-9a-fA-F]+))?.zip")
                .find(zipFileName)
            // Optional groups that are missing come back as empty strings, so they mean not
            // English, model GPS, no soft device and a null byte. For example,
            // abc01_02_03_HW2_V0A_E_P.zip gives prefix abc, hardware 2, speech IC 10, English,
            // model P. A W letter has no enum value, so the result is null.
            matcher?.groupValues?.let {values ->
                return FirmwareVersion(
                    firmwareVersionCode(
                        values[2].toInt(), values[3].toInt(), values[4].toInt()
                    ), values[5].toInt(), values[6].toInt(16), values[7].isNotEmpty(),
                    Model.values().firstOrNull { it.name == values[8].ifEmpty { "GPS" } } ?: return null,
                    values[9].isNotEmpty(), values[1], values[9].run { takeIf { isNotEmpty() }?.toInt(16)?.toByte() }
                )
            }
            return null
        }

        // Takes the prefix and version from the code, everything else from the current firmware
        fun fromFWCode(fwCode: String, currentFirmwareVersion: FirmwareVersion): FirmwareVersion? {
            // Here the prefix must have at least one character. fw1_2_3 gives prefix fw and parts
            // 1, 2, 3, while 1_2_3 alone does not match and returns null.
            val matcher = Regex("(.+?)([0-9]+)_([0-9]+)_([0-9]+)")
                .find(fwCode)
            matcher?.groupValues?.let {values ->
                return FirmwareVersion(
                    firmwareVersionCode(
                        values[2].toInt(), values[3].toInt(), values[4].toInt()
                    ),
                    currentFirmwareVersion.hardwareVersion, currentFirmwareVersion.speechICVersion,
                    currentFirmwareVersion.isEnglish, currentFirmwareVersion.model,
                    currentFirmwareVersion.withSoftDevice, values[1],
                    currentFirmwareVersion.bootloaderAddressByte
                )
            }
            return null
        }
    }

    /**
     * versionCode 66051 (0x010203) gives 1.2.3.
     */
    val versionString: String
        get() = "${versionCode / 256 / 256}." +
                "${versionCode / 256 % 256}." +
                "${versionCode % 256}"

    // <prefix>XX_YY_ZZ_HW<hw>_V<speech IC>[_E][_<model>][_SD_<bootloader byte>].zip
    fun toZipFileName(): String {
        // Version parts get two decimal digits and the speech IC gets two hex digits, so 66051
        // with IC 10 gives 01_02_03 and V0A. The SD suffix needs both withSoftDevice and a
        // non-null byte.
        return String.format(
            Locale.ROOT,
            "%s%02d_%02d_%02d_HW%d_V%02X%s%s%s.zip",
            customPrefix, versionCode / 256 / 256, versionCode / 256 % 256, versionCode % 256,
            hardwareVersion, speechICVersion, if (isEnglish) "_E" else "",
            if (model != Model.GPS) "_" + model.name else "",
            if (withSoftDevice) bootloaderAddressByte?.run { String.format("_SD_%02X", this) } ?: "" else ""
        )
    }

    private val baseLanguage
        get() = when (speechICVersion) {
            // Each language covers two consecutive IC versions; values outside 0 to 11 fall back
            // to English.
            0, 1 -> SpeechLanguage.English
            2, 3 -> SpeechLanguage.Chinese
            4, 5 -> SpeechLanguage.Russian
            6, 7 -> SpeechLanguage.Japanese
            8, 9 -> SpeechLanguage.Spanish
            10, 11 -> SpeechLanguage.Cantonese
            else -> SpeechLanguage.English
        }


    val speechLanguage: SpeechLanguage
        get() = if (isEnglish) SpeechLanguage.English else baseLanguage

    override operator fun compareTo(other: FirmwareVersion): Int {
        val versionCodeDiff = versionCode - other.versionCode
        // When the codes are equal, an unprefixed build sorts before a prefixed one, and two
        // prefixed builds compare as 0 whatever their text. compareTo can therefore return 0 while
        // the data-class equals is false.
        if (versionCodeDiff == 0) {
            if (customPrefix.isEmpty() && other.customPrefix.isNotEmpty()) return -1
            if (customPrefix.isNotEmpty() && other.customPrefix.isEmpty()) return 1
        }
        return versionCodeDiff
    }
}
