/*
 * Adds a raw-byte data callback to the library's standard manager callbacks.
 */
package com.zenrino.platysensmarlin.BLE

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

interface ZenrinoBleManagerCallBacks : BleManagerCallbacks {
    fun onDataReceived(device: BluetoothDevice, data: ByteArray?)
}
