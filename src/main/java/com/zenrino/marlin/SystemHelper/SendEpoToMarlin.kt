/*
 * Streams an EPO file to the device as a start packet, 20-byte data packets and an end packet,
 * resending each while its send does not return true. EpoPassthroughListener stays attached for
 * the transfer and is removed on success, abort or exception. Progress reaches the optional
 * listener on the main dispatcher.
 */
package com.zenrino.marlin.SystemHelper

import android.util.Log
import com.zenrino.marlin.SystemHelper.AgpsHelper.SendEPOStatus
import com.zenrino.marlin.SystemHelper.AgpsHelper.TAG
import com.zenrino.marlin.SystemHelper.AgpsHelper.sendAgpsDataPacket
import com.zenrino.marlin.SystemHelper.AgpsHelper.sendAgpsEnd
import com.zenrino.marlin.SystemHelper.AgpsHelper.sendAgpsStart
import com.zenrino.platysensmarlin.Marlin
import java.io.File
import java.io.FileInputStream
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.sendEPOtoMarlinSuspend(
    marlin: Marlin,
    listener: ((status: SendEPOStatus, processed: Long, total: Long) -> Unit)?,
    file: File
): Boolean {
    // add listener
    marlin.addDataPassthroughListener(EpoPassthroughListener)
    try {
    // Abort path: reports ABORT with zero counts, detaches the listener and yields false.
    fun cancel(): Boolean {
        // remove listners
        listener?.invoke(SendEPOStatus.ABORT, 0, 0)
        marlin.removeDataPassthroughListener(EpoPassthroughListener)
        return false
    }

    val epoFileSize = file.length()
    var retry = 5
    Log.d(TAG, "sendEPOtoMarlin send AGPS_START")
    // Five failures in a row, or a lost connection after any failure, abort.
    while (sendAgpsStart(marlin) != true) {
        Log.d(TAG, "sendEPOtoMarlin send AGPS_START timeout")
        if (--retry <= 0) return cancel()
        if (marlin.state != "marlin_state_connected") return cancel()
    }
    launch(Dispatchers.Main) {
        listener?.invoke(SendEPOStatus.START, 0, 0)
    }

    var rv: Int
    var processed: Long = 0
    var dataSize: Long = 0
    Log.d(TAG, "sendEPOtoMarlin reading EPO file")
    FileInputStream(file).use { f ->
        var epoOffset: Int = -72
        val now = Date()
        while (true) {
            // find first epo block with non-expired time (end time > current time)
            val epoStartTimeBuf = ByteArray(4)
            val epoToWeek = 6
            // end of file reached without a valid block
            if (f.read(epoStartTimeBuf, 0, 3) <= 0) return cancel()
            // The fourth buffer byte stays zero.
            val epoStartTime = epoStartTimeBuf.readIntLE(0).toLong()
            f.skip(69) // 72 - 3
            epoOffset += 72
            // Start time in hours plus six gives the block's end, converted to milliseconds and
            // offset by a fixed constant.
            val epoEndTime = Date((epoStartTime + epoToWeek) * 3600 * 1000L + 315964800000L)
            Log.d(TAG, "sendEPOtoMarlin EPO end date $epoEndTime")

            if (epoEndTime < now) continue
            break
        }
        Log.d(TAG, "sendEPOtoMarlin offset $epoOffset")
        // epoOffset starts at -72 so the first block is 0; a third-block match gives 144.
        f.channel.position(epoOffset.toLong()) // the data starts with that first block, not after it

        val buf = ByteArray(20)
        buf[0] = 0x3a
        // A 20000-byte file at offset 144 leaves 19856, capped to 9216.
        dataSize = (epoFileSize - epoOffset).coerceAtMost(9216L)
        // Byte 0 is the 0x3a marker, bytes 1 to 18 carry payload and byte 19 stays zero.
        rv = f.read(buf, 1, 18)
        while (rv > 0 && processed < dataSize) {
            retry = 5
            Log.d(TAG, "sendEPOtoMarlin send AGPS_DATA")
            while (sendAgpsDataPacket(marlin, buf, true) != true) {
                Log.d(TAG, "sendEPOtoMarlin send AGPS_DATA timeout")
                if (--retry <= 0) return cancel()
                if (marlin.state != "marlin_state_connected") return cancel()
            }
            processed += rv
            Log.d(TAG, "sendEPOtoMarlin sent $processed/$dataSize")
            // Copied so the posted coroutine reports this count, not a later one.
            val sent = processed
            launch(Dispatchers.Main) {
                epoChunkSent(sent, dataSize, epoFileSize, listener)
            }
            rv = f.read(buf, 1, 18)
        }
    }

    Log.d(TAG, "sendEPOtoMarlin send AGPS_END")
    retry = 5
    while (sendAgpsEnd(marlin) != true) {
        Log.d(TAG, "sendEPOtoMarlin send AGPS_END timeout")
        if (--retry <= 0) return cancel()
        if (marlin.state != "marlin_state_connected") return cancel()
    }

    Log.d(TAG, "sendEPOtoMarlin done")
    // The END report is awaited, unlike progress posts.
    withContext(Dispatchers.Main) {
        listener?.invoke(SendEPOStatus.END, dataSize, dataSize)
    }
    // remove listener
    marlin.removeDataPassthroughListener(EpoPassthroughListener)
    return true
    } catch (e: Throwable) {
        marlin.removeDataPassthroughListener(EpoPassthroughListener)
        throw e
    }
}
