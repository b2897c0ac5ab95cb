/*
 * Builds File paths for swim logs, GPX tracks, CSV exports and EPO data, and places them either in
 * the app-specific external files directory or in a shared folder on external storage, depending
 * on useScopedStorage. Each path builder creates its directory before returning, but never creates
 * the file itself. migrateToScopedStorage copies the shared folder only while the app directory is
 * empty, so it has to run before any builder creates a subfolder there.
 */
package com.zenrino.marlin.SystemHelper

import android.content.Context
import android.os.Environment
import android.util.Base64
import com.google.android.gms.common.util.Hex
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileHelper(val context: Context) {
    /**
     * Shared root that ends in a separator; it is used when useScopedStorage is false and as the
     * source for migration.
     */
    private val documentsDirectory: String =
        Environment.getExternalStorageDirectory().toString() + File.separator + "Zenrino" + File.separator + "Marlin" + File.separator

    var useScopedStorage: Boolean = true

    // Copies the legacy documents directory into the app-specific directory if that one is still empty
    fun migrateToScopedStorage() {
        // getExternalFilesDir returns null when external storage is unavailable, and then the
        // migration is skipped.
        context.getExternalFilesDir(null)?.run {
            val dir = File(documentsDirectory)
            // A null list(), which means the directory could not be read, counts as empty here.
            if (list().isNullOrEmpty() && dir.isDirectory && dir.exists()) {
                dir.copyRecursively(this)
            }
        }
    }

    fun tmpFile(name: String): File {
        // The cache directory is used whatever useScopedStorage says; a name with subfolders gets
        // its parent directories created.
        return File(context.cacheDir, name).apply {
            parentFile?.mkdirsIfNotExist()
        }
    }

    fun rawDatFile(macAddr: String, syncTime: Long, firmwareVersionCode: Int,
                   lastSyncAddr: Int, curMemAddr: Int, magOffset: IntArray,
                   battery: Int, volume: Int): File {
        // AA:BB:CC:DD:EE:FF becomes 12 hex digits.
        val mac = macAddr.split(":").joinToString(separator = "")
        // Fields are zero-padded to fixed widths: 16 digits for syncTime, 6 for the version and
        // the two addresses, 2 for battery and volume.
        val timeStr = syncTime.run { String.format("%016X", this) }
        val fw = firmwareVersionCode.run { String.format("%06X", this) }
        val start = lastSyncAddr.run { String.format("%06X", this) }
        val end = curMemAddr.run { String.format("%06X", this) }
        // Each offset takes 4 digits, so offsets 1 and 2 give 00010002.
        val magHex = magOffset.joinToString(separator = "") { String.format("%04X", it) }
        val bat = battery.run { String.format("%02X", this) }
        val vol = volume.run { String.format("%02X", this) }
        // The name is a fixed-width hex record packed into bytes and then Base64-encoded in the
        // URL-safe alphabet, which has no '/'. A MAC of 12 hex digits gives 6 bytes, so with two mag
        // offsets the total is 6+8+3+3+3+4+1+1 = 29 bytes.
        val fileName = "raw_" + Base64.encodeToString(Hex.stringToBytes(mac + timeStr + fw + start + end + magHex + bat + vol), Base64.URL_SAFE or Base64.NO_WRAP)
        val dir = if (useScopedStorage)
            File(context.getExternalFilesDir(null), "Logs")
        else
            File(documentsDirectory, "Logs")
        dir.mkdirsIfNotExist()
        // The extension is appended after the Base64 text, which may end in '=' padding.
        return File(dir, "$fileName.dat")
    }

    fun datFile(swimTime: Long, syncTime: Long): File {
        val dir = if (useScopedStorage)
            File(context.getExternalFilesDir(null), "Logs")
        else
            File(documentsDirectory, "Logs")
        dir.mkdirsIfNotExist()
        // For example, swimTime 1000 and syncTime 2000 give 1000_2000.dat.
        return File(dir, "${swimTime}_$syncTime.dat")
    }

    fun gpxFile(swimTime: Long, syncTime: Long, prettyFileName: Boolean = false): File {
        val dir = if (useScopedStorage)
            File(context.getExternalFilesDir(null), "GPX")
        else
            File(documentsDirectory, "GPX")
        dir.mkdirsIfNotExist()
        // swimTime is in seconds and is scaled to milliseconds for Date. Pretty names keep only
        // the minute, formatted in the device locale, so two swims in the same minute get the same
        // path.
        val fileName = if (prettyFileName)
            "Marlin_op_${SimpleDateFormat("yyyy_MM_dd_HHmm", Locale.getDefault()).format(Date(swimTime * 1000L))}"
        else
            "${swimTime}_$syncTime"
        return File(dir, "$fileName.gpx")
    }

    fun csvFile(isOpenWater: Boolean, swimTime: Long): File {
        val fileDir = if (isOpenWater) "OpenCsv" else "PoolCsv"
        val dir = if (useScopedStorage)
            File(context.getExternalFilesDir(null), fileDir)
        else
            File(documentsDirectory, fileDir)
        // Locale.US keeps the digits ASCII. The time is still shown in the default time zone.
        val fileName = "${if (isOpenWater) "OpenWaterSwim_" else "PoolSwim_"}" +
                SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(Date(swimTime * 1000L)) +
                ".csv"
        dir.mkdirsIfNotExist()
        return File(dir, fileName)
    }

    fun epoFile(): File {
        val dir = if (useScopedStorage)
            File(context.getExternalFilesDir(null), "EPO")
        else
            File(documentsDirectory, "EPO")
        dir.mkdirsIfNotExist()
        // The name is fixed, so every call returns the same path.
        return File(dir, "epo.dat")
    }
}

/**
 * The result of mkdirs is ignored, so a failure only shows up later, when the file is opened.
 */
fun File.mkdirsIfNotExist() {
    if (!exists()) {
        mkdirs()
    }
}

@Throws(IOException::class)
fun File.createNewFileIfNotExist() {
    if (!exists()) {
        createNewFile()
    }
}
