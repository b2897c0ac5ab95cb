/*
 * Sends one AGPS data packet to the device, suspends until it counts as delivered, and then
 * returns true. With waitForAck, the device's ACK, delivered through onAgpsDataAck, resumes the
 * call. Otherwise the BLE library's data-sent callback resumes it.
 */
package com.zenrino.marlin.SystemHelper

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.zenrino.platysensmarlin.Marlin
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.callback.DataSentCallback
import no.nordicsemi.android.ble.data.Data
import kotlin.coroutines.resume

internal suspend fun AgpsHelper.sendAgpsDataPacketTask(marlin: Marlin, bytes: ByteArray, waitForAck: Boolean): Boolean {
    return suspendCancellableCoroutine { cont ->
        if (waitForAck) {
            // The handler is installed before the send, so an ACK that arrives at once still finds
            // it.
            onAgpsDataAck = {
                Log.d(TAG, "sendAgpsDataPacket ACK received")
                cont.resume(true)
            }
            marlin.sendRawBytes(bytes)
        } else {
            // Clearing the handler means a late ACK cannot resume this continuation a second time.
            onAgpsDataAck = {}
            marlin.sendRawBytesWithCallback(bytes, object : DataSentCallback {
                override fun onDataSent(device: BluetoothDevice, data: Data) {
                    Log.d(TAG, "sendAgpsDataPacket DataSentCallback received")
                    cont.resume(true)
                }
            })
        }
    }
}
