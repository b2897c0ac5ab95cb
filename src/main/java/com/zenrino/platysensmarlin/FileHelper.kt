/*
 * Builds the app's output file paths for logs, GPX tracks and swim CSVs. The useScopedStorage flag
 * chooses between the app-specific external files directory and a folder in shared storage. Each
 * path method creates the folder but not the file. migrateToScopedStorage copies the shared folder
 * into the app directory.
 */
package com.zenrino.platysensmarlin

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileHelper(val context: Context) {
    val documentsDirectory: String = Environment.getExternalStorageDirectory().toString() + File.separator + "Zenrino" + File.separator + "Marlin" + File.separator
    var useScopedStorage = true

    fun migrateToScopedStorage() {
        context.getExternalFilesDir(null)?.also {
            val oldDir = File(documentsDirectory)

            if (oldDir.isDirectory && oldDir.exists()) {
                // Copies without overwriting, so a file already present in the target stops the
                // copy with an exception; the old folder is left in place.
                oldDir.copyRecursively(it)
            }
        }
    }

    fun tmpFile(name: String): File {
        return File(context.cacheDir, name)
    }

    fun datFile(swimTime: Long, syncTime: Long): File {
        val dir = if (useScopedStorage) {
            File(context.getExternalFilesDir(null), "Logs")
        } else {
            File(documentsDirectory, "Logs")
        }
        dir.mkdirsIfNotExist()
        return File(dir, "${swimTime}_$syncTime.dat")
    }

    fun gpxFile(swimTime: Long, syncTime: Long): File {
        val dir = if (useScopedStorage) {
            File(context.getExternalFilesDir(null), "GPX")
        } else {
            File(documentsDirectory, "GPX")
        }
        dir.mkdirsIfNotExist()
        return File(dir, "${swimTime}_$syncTime.gpx")
    }

    fun csvFile(isOpenWater: Boolean, swimTime: Long): File {
        val name = if (isOpenWater) "OpenCsv" else "PoolCsv"
        val dir = if (useScopedStorage) {
            File(context.getExternalFilesDir(null), name)
        } else {
            File(documentsDirectory, name)
        }
        // swimTime is in seconds and is multiplied by 1000 for Date; the name uses the device's
        // default time zone.
        val fileName = "${if (isOpenWater) "OpenWaterSwim_" else "PoolSwim_"}${SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(Date(swimTime * 1000))}.csv"
        dir.mkdirsIfNotExist()
        return File(dir, fileName)
    }
}
