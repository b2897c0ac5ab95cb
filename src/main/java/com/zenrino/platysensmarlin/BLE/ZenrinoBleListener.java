/*
 * Callbacks keyed by a device address string, for incoming raw bytes, named events and battery
 * level.
 */
package com.zenrino.platysensmarlin.BLE;

public interface ZenrinoBleListener {
    void OnDataReceived(String address, byte[] bytes);
    void OnBleEvent(String address, String event);
    void OnBatteryLevelUpdate(String address, int level);
}
