/*
 * Asks a Marlin instance for AGPS info and suspends for up to 10000 ms waiting for the reply. A
 * temporary passthrough listener turns the first matching reply into AgpsInfo and resumes the
 * coroutine. The info then goes to the callback on the main thread.
 */
package com.zenrino.marlin.SystemHelper

import com.zenrino.platysensmarlin.Marlin
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("MemberVisibilityCanBePrivate")
class AgpsHelperReqeustMarlinAgpsInfoLambda(private val marlin: Marlin,private val callback: (AgpsHelper.AgpsInfo) -> Unit) {
    suspend operator fun invoke() {
        val listener = withTimeoutOrNull(10000) {
            suspendCancellableCoroutine<AgpsHelper.AgpsInfo> { cont ->
                val listener = object : Marlin.DataPassthroughListner {
                    override fun onDataPassthrough(data: ByteArray?) {
                        // Only the AGPS info reply (first byte 38) is handled
                        if (data != null && data[0] == 38.toByte()) {
                            data.apply {
                                // Values are read at offsets 1, 5, 9 and 13, after the leading
                                // type byte.
                                val x = this.readIntLE(1)
                                val y = this.readIntLE(5)
                                val z = this.readIntLE(9)
                                val bias = this.readIntLE(13)
                                cont.resume(AgpsHelper.AgpsInfo(x, y, z, bias))
                            }
                            // Removing itself stops a later reply from resuming the
                            // already-resumed continuation, which would throw.
                            marlin.removeDataPassthroughListener(this)
                        }
                    }
                }
                // On timeout, cancellation removes the listener, the result is null, and no
                // callback runs.
                cont.invokeOnCancellation { marlin.removeDataPassthroughListener(listener) }
                marlin.addDataPassthroughListener(listener)
                marlin.sendRawBytes(byteArrayOf(0x38,0,0,0,0,0,0,0,0,0))
            }
        }
        if (listener != null) {
            withContext(Dispatchers.Main) {
                callback(listener)
            }
        }
    }
}
