package com.zenrino.marlin.SystemHelper

import com.zenrino.platysensmarlin.Marlin
import com.zenrino.platysensmarlin.OpCodeItems.DeviceInfo
import com.zenrino.platysensmarlin.OpCodeItems.SpeechLanguage

/**
 * Each part gets one byte-wide slot, so 1.2.3 gives 65536 + 512 + 3 = 66051; codes compare in
 * version order while parts stay below 256.
 */
fun firmwareVersionCode(big: Int, med: Int, small: Int): Int {
    return 256 * 256 * big + 256 * med + small
}

// Parses "major.minor.patch"; unparsable parts count as 0, any other part count gives -1.
fun firmwareVersionCode(version: String): Int {
    val components = version.split(".").map { it.toIntOrNull() ?: 0 }
    if (components.size != 3) return -1
    return firmwareVersionCode(components[0],components[1],components[2])
}

fun DeviceInfo.getFirmwareVersion() = FirmwareVersion(
    versionValue = versionValue,
    hwId = hardwareID,
    speechCode = speechCode,
    isEnglishVoice = (currentLanguage == SpeechLanguage.English.baseName),
    model = if (variant == "Marlin P") FirmwareVersion.Model.P else FirmwareVersion.Model.GPS,
    servedBy = if (bootloaderAddress == -1) null else (bootloaderAddress shr 12 and 0xFF).toByte()
)

fun Marlin.getFirmwareVersion() = FirmwareVersion(
    versionValue = fWVersionValue,
    hwId = hardwareID,
    speechCode = speechCode,
    isEnglishVoice = (currentLanguage == SpeechLanguage.English.baseName),
    model = if (deviceVariant == "Marlin P") FirmwareVersion.Model.P else FirmwareVersion.Model.GPS,
    servedBy = if (bootloaderAddress == -1) null else (bootloaderAddress shr 12 and 0xFF).toByte()
)
