/*
 * Connects to a device offering the gyroscope service, checks it for a measurement characteristic
 * and a writable command characteristic, subscribes to measurement notifications, and lets callers
 * write command bytes. The library calls isRequiredServiceSupported first, which caches both
 * characteristics in shared fields, and then initialize, which queues the reads and notification
 * setup. Incoming bytes go from a DataReceivedCallback to the callbacks object built in init and
 * on to the listener. Disconnection clears the cached characteristics, so sends do nothing until
 * services are found again.
 */
package com.zenrino.platysensmarlin.BLE

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.util.Log
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.callback.DataSentCallback
import no.nordicsemi.android.ble.data.Data

class ZenrinoBleManager(
    context: Context, listener: ZenrinoBleListener
) : BleManager<ZenrinoBleManagerCallBacks>(context) {

    var mGatt: BluetoothGatt? = null
    /**
     * Measurement characteristic used by notifications and the first read; null before discovery
     * and after disconnect.
     */
    var rxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Command characteristic that every write targets; both send methods check it for null.
     */
    var txCharacteristic: BluetoothGattCharacteristic? = null

    val MARLIN_CONNECTED: String = "zenrino.ble.MARLIN_CONNECTED"
    val MARLIN_DISCONNECTED = "zenrino.ble.MARLIN_DISCONNECTED"

    val GYROSCOPE_SERVICE: UUID = UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE)
    val GYROSCOPE_MEASUREMENT: UUID = UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT)
    val DEVICE_NAME_REWRITE: UUID = UUID.fromString(ZenrinoGattAttributes.DEVICE_NAME_REWRITE)

    init {
        // Assigns the callbacks field inherited from BleManager
        callbacks = object :
            ZenrinoBleManagerCallBacks {
            override fun onDataReceived(device: BluetoothDevice, data: ByteArray?) {
                listener.OnDataReceived(device.address, data)
            }

            override fun onDeviceConnecting(device: BluetoothDevice) {}

            override fun onDeviceConnected(device: BluetoothDevice) {}

            // Connection is announced on ready rather than at onDeviceConnected, which does
            // nothing.
            override fun onDeviceReady(device: BluetoothDevice) {
                listener.OnBleEvent(MARLIN_CONNECTED, device.address)
            }

            override fun onDeviceDisconnecting(device: BluetoothDevice) {}

            override fun onDeviceDisconnected(device: BluetoothDevice) {
                listener.OnBleEvent(MARLIN_DISCONNECTED, device.address)
            }


            // Link loss reaches the listener as the same disconnected event as an ordinary
            // disconnect.
            override fun onLinkLossOccurred(device: BluetoothDevice) {
                listener.OnBleEvent(MARLIN_DISCONNECTED, device.address)
            }

            override fun onServicesDiscovered(
                device: BluetoothDevice,
                optionalServicesFound: Boolean
            ) {
            }

            override fun onDeviceNotSupported(device: BluetoothDevice){
            }

            override fun shouldEnableBatteryLevelNotifications(device: BluetoothDevice): Boolean {
                return true
            }

            override fun onBondingRequired(device: BluetoothDevice) {}

            override fun onBonded(device: BluetoothDevice) {}

            override fun onBondingFailed(device: BluetoothDevice) {}

            override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {}
        }
    }


    private val mGattCallback: BleManagerGattCallback = object : BleManagerGattCallback() {

        override fun initialize() {
            super.initialize()

            // One callback serves notifications and the first read, so both deliver bytes through
            // callbacks.onDataReceived.
            val callback: DataReceivedCallback = object : DataReceivedCallback {
                override fun onDataReceived(device: BluetoothDevice, data: Data) {
                    callbacks.onDataReceived(device, data.value)
                }
            }

            setNotificationCallback(rxCharacteristic).with(callback)
            readCharacteristic(txCharacteristic)
                .enqueue()

            readCharacteristic(rxCharacteristic)
                .with(callback)
                .enqueue()

            enableNotifications(rxCharacteristic).enqueue()
        }

        // Accepts the device only if the service holds both characteristics and the command one
        // has PROPERTY_WRITE; properties 0x0C give 0x0C and 0x08 = 0x08 > 0, but 0x04 alone gives
        // 0 and the device is refused.
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            mGatt = gatt
            var hasTx: Boolean = false;

            val service: BluetoothGattService? = gatt.getService(GYROSCOPE_SERVICE)
            if (service != null) {
                rxCharacteristic = service.getCharacteristic(GYROSCOPE_MEASUREMENT)
                txCharacteristic = service.getCharacteristic(DEVICE_NAME_REWRITE)

                hasTx =
                    txCharacteristic != null && (txCharacteristic!!.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
            }

            // Same as rx != null && tx != null && hasTx; hasTx stays false when the service is
            // missing.
            return !(rxCharacteristic == null || txCharacteristic == null || !hasTx)
        }

        // Clearing these makes both send methods skip writes until discovery finds the
        // characteristics again.
        override fun onDeviceDisconnected() {
            rxCharacteristic = null
            txCharacteristic = null
        }
    }

    override fun getGattCallback(): BleManagerGattCallback {
        return mGattCallback
    }

    /**
     * Without a command characteristic the bytes are dropped with no error.
     */
    fun sendMarlinCommand(temp: ByteArray) {
        if (txCharacteristic != null) {
            this.writeCharacteristic(txCharacteristic, temp)
                .enqueue()
        }
    }

    /**
     * The callback is never called when there is no command characteristic.
     */
    fun sendMarlinCommandWithCallback(bytes: ByteArray, callback: DataSentCallback) {
        if (txCharacteristic != null) {
            this.writeCharacteristic(txCharacteristic, bytes)
                .with(callback)
                .enqueue()
        }
    }

    override fun log(priority: Int, message: String) {
        Log.println(priority, ZenrinoBleManager::class.java.simpleName, message)
    }

    override fun shouldAutoConnect(): Boolean {
        return true
    }

    /**
     * Clears the device's cached services on disconnect, so the next connection discovers them
     * anew.
     */
    override fun shouldClearCacheWhenDisconnected(): Boolean {
        return true
    }
}
