/*
 * Runs a bound Android service that holds one BLE GATT connection at a time. Clients bind through
 * LocalBinder, call initialize to get the adapter, then connect by address. The GATT callback
 * drives the rest: on link-up it retries service discovery every two seconds, on discovery it
 * reports MARLIN_CONNECTED and turns on gyroscope notifications, and each gyroscope notification's
 * bytes go to the registered ZenrinoBleListener. On a drop it either closes the GATT or
 * reconnects, depending on close_after_disconnected. initialize, connect and the callbacks call
 * the debug log listener without a null check, so setWriteS3DebugLogListener comes first.
 */
package com.zenrino.platysensmarlin.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zenrino.platysensmarlin.WriteS3DebugLogListener;

import java.lang.reflect.Method;
import java.util.UUID;

public class ZenrinoBleService extends Service {
    /**
     * Log tag taken from the class's simple name.
     */
    private final static String TAG = ZenrinoBleService.class.getSimpleName();

    /* Scanning time out */
    private static final long SCAN_PERIOD = 5000;

    /* Battery info update time */
    private static int BATTERY_UPDATE_TIME = 2000;

    /* Event string */
    public final static String ACTION_DATA_AVAILABLE  = "zenrino.ble.MARLIN_DATA_AVAILABLE";
    /**
     * Sent after services are discovered successfully, not when the link itself comes up.
     */
    public final static String MARLIN_CONNECTED  = "zenrino.ble.MARLIN_CONNECTED";
    /**
     * Sent on every drop, whether the GATT is then closed or reconnected.
     */
    public final static String MARLIN_DISCONNECTED = "zenrino.ble.MARLIN_DISCONNECTED";
    public final static String MARLIN_SERVICES_DISCOVERED = "zenrino.ble.MARLIN_SERVICES_DISCOVERED";
    public final static String ACTION_RSSI_CHANGE  = "zenrino.bl.MARLIN_RSSI_CHANGE";
    public final static String ACTION_BATTERY_CHANGE = "zenrino.ble.MARLIN_BATTERY_CHANGE";

    /* Manage the bluetooth connections */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single current connection, or null when none; connect assigns it later on the
     * main-looper handler, not in the calling thread.
     */
    BluetoothGatt mBluetoothGatt;

    /**
     * Created on the main looper in the constructor, so connectGatt, discovery retries and
     * reconnects all run on the main thread whatever thread calls in.
     */
    private Handler handler;
    /**
     * Only battery_checking posts to this handler.
     */
    private Handler battery_monitor;
    private boolean mScanning;

    /**
     * When true, a disconnect ends in close(); when false, the callback reconnects. Only
     * disconnect(String) sets it, and connect clears it.
     */
    private boolean close_after_disconnected = false;
    private boolean request_data_enable = false;

    /* Handles on the client app */
    private ZenrinoBleListener mZenrinoBleListener;
    /**
     * Receives debug event names, sometimes with a detail string.
     */
    private WriteS3DebugLogListener writeS3DebugLogListener;


    // To maintain a binding connection from the client app, we have to create a binder
    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder to every client, so all of them share this one service instance.
        return mBinder;
    }

    // The client app takes control of the service
    // by a LocalBinder that binds the app with the service
    public class LocalBinder extends Binder {
        public ZenrinoBleService getService() {
            // Gives the bound client direct access to this service object.
            return ZenrinoBleService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, we have to close it
        // so the resource can be released
        close();
        return super.onUnbind(intent);
    }


    public ZenrinoBleService() {
        handler = new Handler(Looper.getMainLooper());
    }

    /* We have to create a bluetooth adapter in order to do more interaction with
       BLE device.
       e.g.  scan, create connection ...
     */
    public boolean initialize() {
        // The manager is cached after the first successful lookup, but the adapter is fetched
        // again on every call; false means either one was unavailable.
        if (mBluetoothManager == null) {
            // android.content.Context.getSystemService return the handle of system-level service by name.
            // Bluetooth service is used to initialize or modify bluetooth connection
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                writeS3DebugLogListener.writeS3DebugLog("mBluetoothManager_isNull");
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            writeS3DebugLogListener.writeS3DebugLog("mBluetoothAdapter_isNull");
            Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_initialized");
        return true;
    }



    public boolean connect(final String address) {
        Log.d(TAG,"ZenrinoBleService.connect is on main thread :" + ((Looper.myLooper() == Looper.getMainLooper()) ? "yes" : "no"));

        Log.i(TAG, "Number of addresses received: " + address);
        writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect", address);

        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized.");
            writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect_mBluetoothAdapter_isNull");

            return false;
        }

        if (address == null) {
            Log.w(TAG, "Unspecified address(es).");
            writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect_address_isNull");
            return false;
        }

        // Cleared so a later unexpected drop reconnects instead of closing.
        close_after_disconnected = false;

        if (mBluetoothGatt != null) {
            writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect_mBluetoothGatt_isNotNull");

            // Same device: reuse the existing GATT and just reconnect it. A different device:
            // close the old GATT first so only one connection is held.
            if (mBluetoothGatt.getDevice().getAddress().equals(address)) {
                mBluetoothGatt.connect();

                refreshDeviceCache(mBluetoothGatt);

                writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect_mBluetoothGatt_isNotNull_connect");
                return true;
            }
            close();
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, "Device with address: " + address + " not found, unable to connect");
            writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect_device_isNull");

        } else {

            // connectGatt runs later on the main looper, so mBluetoothGatt is set only after that
            // post runs, not when connect returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // autoConnect false asks for a direct connection attempt rather than waiting
                    // in the background for the device.
                    mBluetoothGatt = device.connectGatt(ZenrinoBleService.this, false, bluetoothGattCallback);
                }
            });

            Log.d(TAG, "Device with address: " + address + " connecting");
            writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect_device_connectGatt");

            refreshDeviceCache(mBluetoothGatt);
        }
        return true;
    }


    /**
     * Formats each byte as an unsigned decimal followed by a space; for example {0x0A, (byte)
     * 0xFF} becomes "10 255 ".
     */
    private String byte2string(byte[] ary) {
        String return_value = "";
        for (int i = 0; i < ary.length; ++i) {
            return_value += String.valueOf((int) (0xff & ary[i]));
            return_value += " ";
        }
        return return_value;
    }

    public void disconnect(String address) {
        // Only acts when the address matches the current GATT; it sets the flag first so the
        // disconnect callback closes the GATT instead of reconnecting.
        if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            close_after_disconnected = true;
            mBluetoothGatt.disconnect();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " has been disconnected");
        }
    }

    public void disconnect() {
        // Leaves close_after_disconnected unchanged, so after a normal connect the callback
        // reconnects the same device.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " has been disconnected");
        }
    }

    public void close(String address) {
        if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            // close() ends the GATT for good; setting the field to null makes the next connect
            // build a fresh connection.
            mBluetoothGatt.close();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " GATT server has been closed");
            mBluetoothGatt = null;
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " GATT server has been closed");
            mBluetoothGatt = null;
        }
    }


    /**
     * The value arrives later through onCharacteristicRead; this only queues the read.
     */
    private void readCharacteristic(BluetoothGatt aBluetoothGatt, UUID serviceUuid, UUID characUuid) {
        BluetoothGattService serv = aBluetoothGatt.getService(serviceUuid);
        if (serv != null) {
            Log.d(TAG, "service != null");
        }
        BluetoothGattCharacteristic charac = serv.getCharacteristic(characUuid);
        if (charac != null) {
            Log.d(TAG, "characteristic != null");
        }
        aBluetoothGatt.readCharacteristic(charac);
    }

    private void setCharacteristicNotification(BluetoothGatt aBluetoothGatt, UUID serviceUuid, UUID characUuid, boolean enable) {
        BluetoothGattService serv = aBluetoothGatt.getService(serviceUuid);
        BluetoothGattCharacteristic ch = serv.getCharacteristic(characUuid);
        // Enabling locally only routes notifications to the callback; the peripheral also needs
        // its client configuration descriptor written before it starts sending.
        aBluetoothGatt.setCharacteristicNotification(ch, enable);

        BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString(ZenrinoGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Descriptor write is asynchronous; its completion is not handled in this class.
        aBluetoothGatt.writeDescriptor(descriptor);
    }


    /* Writes a command to the given characteristic */
    public boolean writeCharacteristic(BluetoothGatt btGatt, UUID serviceUuid, UUID characUuid, byte[] command) {
        // Returns false when the GATT, service or characteristic is missing; true only means the
        // write was queued.
        if (btGatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService ser = btGatt.getService(serviceUuid);
        if (ser == null) {
            Log.e(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic characteristic = ser.getCharacteristic(characUuid);
        if (characteristic == null) {
            Log.e(TAG, "char not found!");
            return false;
        }
        // The value must be set on the characteristic before the write request, since the write
        // sends whatever the characteristic holds.
        characteristic.setValue(command);
        return btGatt.writeCharacteristic(characteristic);
    }


    /*  The gattCallback is called for different Bluetooth events:
        (callbacks for BLE events)
                     -> onConnectionStateChanged: called when the connection state is changed
                     -> onServiceDiscovered: called when services of the device are discovered
                     -> onCharacteristicRead / onCharacteristicChanged:
                        called when data are read or notified
    */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "GATT state:" + newState);
            // For example, a clean connect logs "status:0,newState:2", since STATE_CONNECTED is 2.
            writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_connect_onConnectionStateChange", String.format("status:%d,newState:%d", status, newState));

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to GATT server of: " + gatt.getDevice().getAddress());
                // Retry service discovery until it is accepted
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The identity check stops retries for a GATT that was closed or replaced;
                        // if discoverServices is refused, it tries again after another 2000 ms.
                        if (gatt == mBluetoothGatt && gatt.discoverServices() == false)
                            handler.postDelayed(this, 2000);
                    }
                }, 2000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clears the cached service table so the next discovery reads services from the
                // device again.
                refreshDeviceCache(mBluetoothGatt);

                // Reconnection reuses the same gatt object on the main looper, and keeps repeating
                // on each drop until disconnect(String) or close() is used.
                if (close_after_disconnected)
                    close();
                else
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.connect();
                        }
                    });

                // Reported after the close or reconnect is started, with the dropped device's
                // address.
                doEvent(MARLIN_DISCONNECTED, gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications are enabled only after a successful discovery, because the gyroscope
            // service lookup needs the discovered service table.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                doEvent(MARLIN_CONNECTED, gatt.getDevice().getAddress());
                enableDataNotification();

            } else {
                Log.d(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic Charac, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String UUID = Charac.getUuid().toString();
                if (UUID.equals(ZenrinoGattAttributes.BATTERY_LEVEL)) {
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic Charact) {
            // Matching is by exact string, and UUID.toString yields lowercase hex, so the
            // attribute constants must use that same form to match.
            String UUID = Charact.getUuid().toString();
            if (UUID.equals(ZenrinoGattAttributes.BATTERY_LEVEL))
            {
            }
            else if (UUID.equals(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT))
            {
                // The raw notification bytes go to the listener unparsed, with the device address.
                byte[] Value_byte = Charact.getValue();
                dataReceived(gatt.getDevice().getAddress(), Value_byte);

                Log.d(TAG, "onCharacteristicChanged");
            }
        }
    };


    // Reschedules itself on the battery monitor handler
    Runnable battery_checking = new Runnable() {
        @Override
        public void run() {
            // Once started, reposts itself every BATTERY_UPDATE_TIME, 2000 ms, and does nothing
            // else.
            battery_monitor.postDelayed(battery_checking, BATTERY_UPDATE_TIME);
        }
    };


    // A listener need to be set
    public void setZenrinoBleListener(ZenrinoBleListener  listener) {
        // Both branches assign, so passing null clears the listener and later events are dropped.
        if (listener != null) {
            mZenrinoBleListener = listener;
        }
        else {
            mZenrinoBleListener = null;
        }
    }

    //Callback connected / disconnected
    private void doEvent(String event, String address) {
        // With no listener set, the event is simply lost; nothing queues it.
        if (mZenrinoBleListener != null) {
            mZenrinoBleListener.OnBleEvent(event, address);
        }
    }


    //Callback battery event
    private void batteryLevelUpdate(String address, int batteryLevel) {
        if (mZenrinoBleListener != null) {
            // Forwards a battery level to the listener; the battery branches in the callback do
            // not call it.
            mZenrinoBleListener.OnBatteryLevelUpdate(address, batteryLevel);
        }
    }

    //Callback data event
    private void dataReceived(final String address, final byte[] data) {
        if (mZenrinoBleListener != null) {
            // Called from the GATT callback, so the listener runs on whatever thread delivered the
            // notification.
            mZenrinoBleListener.OnDataReceived(address, data);
        }
    }

    private void enableDataNotification() {
        // Guards against a GATT closed between discovery and this call.
        if(mBluetoothGatt != null) {
            setCharacteristicNotification(mBluetoothGatt, UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE), UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT), true);
        } else {
            Log.e(TAG, "mBluetoothGatt is null, cannot enable data notification");
        }
    }

    private void disableDataNotification() {
        // Passes false, so the descriptor gets DISABLE_NOTIFICATION_VALUE.
        setCharacteristicNotification(mBluetoothGatt, UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE), UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT), false);
    }


    public boolean sendMarlinCommand(byte[] cmd) {
        if (mBluetoothGatt != null) {
            // Commands go to the DEVICE_NAME_REWRITE characteristic inside the gyroscope service,
            // not to a separate command service.
            return writeCharacteristic(mBluetoothGatt, UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE), UUID.fromString(ZenrinoGattAttributes.DEVICE_NAME_REWRITE), cmd);
        } else {
            Log.e(TAG, "mBluetoothGatt is null, cannot sned marlin command");
            return false;
        }
    }

    // Calls the hidden BluetoothGatt.refresh() via reflection to clear the service cache
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        boolean isRefreshed = false;
        try {
            // refresh is looked up by reflection because it is not public API; if it is absent,
            // getMethod throws and the catch leaves the result false.
            Method refreshMethod = gatt.getClass().getMethod("refresh");

            if (refreshMethod != null) {
                // invoke returns an Object, cast to Boolean and unboxed to give the refresh
                // result.
                isRefreshed = (Boolean) refreshMethod.invoke(gatt);
                writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_refreshDeviceCach_" + (isRefreshed ? "true" : "false"));
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
            // Any reflection failure is logged with its message, and false is returned.
            writeS3DebugLogListener.writeS3DebugLog("ZenrinoBleService_refreshDeviceCach_exception", e.getLocalizedMessage());
        }
        return isRefreshed;
    }

    public void setWriteS3DebugLogListener(WriteS3DebugLogListener writeS3DebugLogListener) {
        // Must be set before initialize, connect or any GATT callback, because they call it
        // without a null check.
        this.writeS3DebugLogListener = writeS3DebugLogListener;
    }
}
