/*
 * Turns passthrough frames from the device into calls of AgpsHelper's start, data and end
 * acknowledgement callbacks, chosen by the frame's second byte once its first byte matches.
 */
package com.zenrino.marlin.SystemHelper

import android.util.Log
import com.zenrino.platysensmarlin.Marlin

internal object EpoPassthroughListener : Marlin.DataPassthroughListner {
    override fun onDataPassthrough(data: ByteArray) {
        Log.d(AgpsHelper.TAG, "sendEPOtoMarlin received data ${data.joinToString(" ", transform = AgpsHelperPassthroughListener)}")

        if (data[0] != 0x27.toByte()) return
        when (data[1]) {
            0x39.toByte() -> AgpsHelper.onAgpsStartAck.invoke()
            0x3a.toByte() -> AgpsHelper.onAgpsDataAck.invoke()
            0x3b.toByte() -> AgpsHelper.onAgpsEndAck.invoke()
        }
    }
}
