/*
 * Sends a 10-byte AGPS start command, zero except its first byte, then suspends until the
 * onAgpsStartAck handler runs and returns true.
 */
package com.zenrino.marlin.SystemHelper

import android.util.Log
import com.zenrino.platysensmarlin.Marlin
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun AgpsHelper.sendAgpsStartTask(marlin: Marlin): Boolean {
    return suspendCancellableCoroutine { cont ->
        val bytes = ByteArray(10)
        bytes[0] = 0x39
        // The handler is set before sending, so a fast ACK is not missed.
        onAgpsStartAck = {
            Log.d(TAG, "sendAgpsStart ACK received")
            cont.resume(true)
        }
        marlin.sendRawBytes(bytes)
    }
}
