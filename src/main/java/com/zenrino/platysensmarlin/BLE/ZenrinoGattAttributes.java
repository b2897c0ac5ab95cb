package com.zenrino.platysensmarlin.BLE;

/**
 * GATT attributes of the device: its service (16-bit 0x1234), the notify characteristic the device
 * sends on (rx), the write characteristic the app sends on (tx), and the standard CCCD and battery level.
 */
public class ZenrinoGattAttributes {
    public static final String GYROSCOPE_SERVICE = "00001234-0000-1000-8000-00805f9b34fb";
    public static final String GYROSCOPE_MEASUREMENT = "00001235-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NAME_REWRITE = "00001236-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
}
