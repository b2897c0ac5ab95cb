/*
 * Callback for passing a message type, two strings and a Bluetooth device.
 */
package com.zenrino.marlin.Fragment.Home;

import android.bluetooth.BluetoothDevice;

public interface OnFragmentInteractionListener {

	public void OnFragmentInteraction(int messageType, String str1, String str2, BluetoothDevice device);
}
