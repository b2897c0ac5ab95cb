/*
 * Sends a 10-byte AGPS end command, zero except its first byte, then suspends until the
 * onAgpsEndAck handler runs and returns true.
 */
package com.zenrino.marlin.SystemHelper

import android.util.Log
import com.zenrino.platysensmarlin.Marlin
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun AgpsHelper.sendAgpsEndTask(marlin: Marlin): Boolean {
    return suspendCancellableCoroutine { cont ->
        val bytes = ByteArray(10)
        bytes[0] = 0x3B
        // The handler is set before sending, so a fast ACK is not missed.
        onAgpsEndAck = {
            Log.d(TAG, "sendAgpsEnd ACK received")
            cont.resume(true)
        }
        marlin.sendRawBytes(bytes)
    }
}
