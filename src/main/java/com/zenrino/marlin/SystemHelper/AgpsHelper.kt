/*
 * Fetches an EPO data file from an S3 bucket or over HTTP, reads the hour-based GPS timestamps of
 * its records, and launches coroutines that query, erase or send EPO data to a Marlin device. Both
 * download paths share the EPO_LAST_MODIFIED setting (a time in ms, 0 when never set) and skip the
 * transfer when the source is not newer than it. Each launcher runs its work on Dispatchers.IO in
 * the caller's lifecycleScope, so the work is cancelled with that lifecycle. The start, data and
 * end send steps each wrap a task in a 10 second timeout.
 */
package com.zenrino.marlin.SystemHelper

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.amazonaws.services.s3.model.GetObjectRequest
import com.zenrino.marlin.Object.Settings.Setting
import com.zenrino.platysensaws.mobile.AWSMobileClient
import com.zenrino.platysensmarlin.Marlin
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object AgpsHelper {

    val TAG = this::class.java.simpleName
    const val isEnabled = true

    private const val PACKET_SIZE = 20
    private const val PACKET_PAYLOAD_SIZE = 18

    private const val EPO_ONE_DAY_SIZE = 1024 * 9L // bytes
    private const val EPO_PACKET_SIZE = 216
    /**
     * Settings key both download paths read and write; 0 means no download has been stored yet.
     */
    private const val EPO_LAST_MODIFIED = "EPO_LAST_MODIFIED"

    private const val GPS_EPOCH = 315964800000L // ms
    private const val MAX_RETRIES = 5
    private const val TIMEOUT_MILLIS = 10000L // 10sec

    /**
     * The context must also be a LifecycleOwner; otherwise the cast throws on the caller's thread
     * before any coroutine starts.
     */
    fun downloadEPO(context: Context, callback: (File?) -> Unit = { _ -> }) {
        val lifecycleOwner = context as LifecycleOwner
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            AgpsHelperDownloadEpoLambda(context, callback)()
        }
    }

    internal fun downloadEPOFromS3(context: Context): File? {
        try {
            val s3 = AWSMobileClient.defaultMobileClient().amazonS3Client
            val epoFile = FileHelper(context).epoFile()
            epoFile.createNewFileIfNotExist()

            // On the first run the constraint is Date(0), so any object in the bucket counts as
            // modified.
            val epoLastModified: Long = Setting.getDefaults(context, EPO_LAST_MODIFIED, 0L)
            val request = GetObjectRequest("marlinapp", "EPO_GPS_3_1.DAT").apply {
                setModifiedSinceConstraint(Date(epoLastModified))
            }

            // With the AWS SDK, getObject returns null when the modified-since constraint is not
            // met, so the stored time stays unchanged and the existing local file is returned.
            s3.getObject(request, epoFile)?.also {
                it.lastModified?.run {
                    Setting.setDefaults(context, EPO_LAST_MODIFIED, this.time)
                }
            }
            return epoFile
        } catch (e: Exception) {
            return null
        }
    }

    internal fun downloadEPOFromMediatek(context: Context): File? {
        try {
            var lastModifiedDate: Date? = null
            val url = "http://wepodownload.mediatek.com/EPO_GPS_3_1.DAT"
            var conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            // Reading responseCode makes the HEAD request actually run before its headers are
            // read.
            conn.responseCode // force HEAD request

            // A missing or unparsable header leaves lastModifiedDate null, which forces a full
            // download below.
            try {
                val modifiedStr = conn.getHeaderField("Last-Modified")
                val modifiedFormat = SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US)
                lastModifiedDate = modifiedFormat.parse(modifiedStr)
            } catch (e: Exception) {
            }
            val epoFile = FileHelper(context).epoFile()
            epoFile.createNewFileIfNotExist()

            val epoLastModified: Long = Setting.getDefaults(context, EPO_LAST_MODIFIED, 0L)
            if (lastModifiedDate != null && lastModifiedDate.time <= epoLastModified) return epoFile // File not changed from server.

            // A new connection is opened because the HEAD connection has already been used.
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.inputStream.use { input ->
                epoFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // Without a server date 0 is stored, so the next call downloads again unless the
            // header can then be parsed.
            Setting.setDefaults(context, EPO_LAST_MODIFIED, lastModifiedDate?.time ?: 0L)
            return epoFile
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Three bytes go into a 4-byte buffer whose top byte stays zero; the value is hours since
     * GPS_EPOCH, e.g. 24 gives GPS_EPOCH plus 86,400,000 ms.
     */
    fun getEPOStartDate(file: File): Date {
        FileInputStream(file).use { input ->
            val gpsTimestampByte = ByteArray(4)
            input.read(gpsTimestampByte, 0, 3)
            val startGpsTime: Int = gpsTimestampByte.readIntLE(0)
            val gpsTimeMicroSecondStart = startGpsTime * 3600000L + GPS_EPOCH
            return Date(gpsTimeMicroSecondStart)
        }
    }

    /**
     * Walks 72-byte records (3 read, 69 skipped) until one whose start plus 6 hours is not before
     * now, and returns that record's start. If the file ends first, the last record read is used;
     * an empty file yields GPS_EPOCH.
     */
    fun getEPOMostRecentStartDate(file: File): Date {
        FileInputStream(file).use { input ->
            val now = Date()
            var startDate: Date
            var startGpsTime: Long = 0L
            do {
                val gpsTimestampByte = ByteArray(4)
                if (input.read(gpsTimestampByte, 0, 3) < 3) break
                startGpsTime = gpsTimestampByte.readIntLE(0).toLong()
                startDate = Date(GPS_EPOCH + 3600 * 1000 * 6 + startGpsTime * 3600 * 1000) // 6 hours ahead of starttime
                input.skip(69L) // skip to the next record in the EPO file
            } while (startDate < now)
            // EPO file is ordered in GPS time. hours
            return Date(GPS_EPOCH + startGpsTime * 3600 * 1000)
        }
    }

    /**
     * Uses the same scan as getEPOMostRecentStartDate but returns a byte count that includes the
     * matching record. If the first record already qualifies, the result is 72; at end of file it
     * is 72 times the number of full records.
     */
    fun getEPOFileMostRecentOffset(file: File): Long {
        val now = Date()
        var startDate: Date
        var startGpsTime: Long
        var offset = 0L
        FileInputStream(file).use { input ->
            do {
                val gpsTimestampByte = ByteArray(4)
                if (input.read(gpsTimestampByte, 0, 3) < 3) break
                startGpsTime = gpsTimestampByte.readIntLE(0).toLong()
                // startGpsTime is a Long, so the whole product is computed in Long and cannot
                // overflow Int.
                startDate = Date(GPS_EPOCH + 3600 * 1000 * (6 + startGpsTime)) // 6 hours ahead of starttime
                input.skip(69L) // skip to the next record in the EPO file
                offset += 72 // 3 bytes read + 69 bytes skipped
            } while (startDate < now)
            // EPO file is ordered in GPS time. hours
        }
        return offset
    }

    /**
     * Week and seconds-of-week pairs; the dates are recomputed through gpsTime2UTC on every
     * access.
     */
    data class AgpsInfo(val startWeek: Int, val startTOW: Int, val endWeek: Int, val endTOW: Int) {

        val startDate: Date
            get() = Date(gpsTime2UTC(startWeek, startTOW))

        val endDate: Date
            get() = Date(gpsTime2UTC(endWeek, endTOW))
    }

    /**
     * Public vars, so any caller can replace these default ack handlers at run time.
     */
    var onAgpsStartAck: () -> Unit = AgpsHelperOnAgpsStartAckLambda
    var onAgpsDataAck: () -> Unit = AgpsHelperOnAgpsDataAckLambda
    var onAgpsEndAck: () -> Unit = AgpsHelperOnAgpsEndAckLambda

    fun reqeustMarlinAgpsInfo(
        lifecycleOwner: LifecycleOwner,
        marlin: Marlin,
        callback: (AgpsInfo) -> Unit = AgpsHelperReqeustMarlinAgpsInfoCallback
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            AgpsHelperReqeustMarlinAgpsInfoLambda(marlin, callback)()
        }
    }

    fun testwrite(lifecycleOwner: LifecycleOwner, marlin: Marlin) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The fully qualified name targets the package-level testwrite; an unqualified call
            // here would resolve to this member and recurse.
            com.zenrino.marlin.SystemHelper.testwrite(marlin)
        }
    }

    fun erase(lifecycleOwner: LifecycleOwner, marlin: Marlin) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            AgpsHelperEraseLambda(marlin)()
        }
    }

    enum class SendEPOStatus {
        START,
        DATA,
        END,
        ABORT
    }

    /**
     * Send EPO File to Marlin
     * @param file EPO File
     */
    suspend fun sendEPOtoMarlinSuspend(
        file: File,
        marlin: Marlin,
        listener: ((SendEPOStatus, Long, Long) -> Unit)?,
    ): Boolean {
        return coroutineScope {
            // The argument order (marlin, listener, file) selects a different overload, not this
            // function.
            sendEPOtoMarlinSuspend(marlin, listener, file)
        }
    }

    /**
     * Send EPO File to Marlin
     * @param file EPO File
     */
    fun sendEPOtoMarlin(
        lifecycleOwner: LifecycleOwner,
        file: File,
        marlin: Marlin,
        listener: ((SendEPOStatus, Long, Long) -> Unit)? = null,
    ) {
        Log.d(TAG, "sendEPOtoMarlin begin")
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // lifecycleOwner has no default, so this three-argument call cannot resolve to the
            // enclosing function and goes to another overload.
            sendEPOtoMarlin(file, marlin, listener)
        }
    }

    internal suspend fun sendAgpsStart(marlin: Marlin): Boolean? {
        // A null result means the 10 second timeout expired, which callers can tell apart from a
        // false result.
        return withTimeoutOrNull(TIMEOUT_MILLIS) {
            sendAgpsStartTask(marlin)
        }
    }

    internal suspend fun sendAgpsDataPacket(
        marlin: Marlin,
        bytes: ByteArray,
        waitForAck: Boolean = false
    ): Boolean? {
        return withTimeoutOrNull(TIMEOUT_MILLIS) {
            sendAgpsDataPacketTask(marlin, bytes, waitForAck)
        }
    }

    internal suspend fun sendAgpsEnd(marlin: Marlin): Boolean? {
        return withTimeoutOrNull(TIMEOUT_MILLIS) {
            sendAgpsEndTask(marlin)
        }
    }

    fun gpsTime2UTC(week: Int, secondsOfWeek: Int): Long {
        // The 7L factor keeps the arithmetic in Long; for example, week 1 with 0 seconds gives
        // GPS_EPOCH plus 604,800,000 ms.
        return GPS_EPOCH + ((week * 7L * 24L * 3600L + secondsOfWeek) * 1000)
    }
}
