// Stands in for the radio of the wearable and of a heart-rate strap near the phone, on Robolectric's Bluetooth shadows:
// both advertise to the app's scans, and the wearable accepts each GATT connection with the service the app's
// ZenrinoBleManager looks for (ZenrinoGattAttributes: 0x1234 with rx 0x1235 notify + read and its CCCD, tx 0x1236 write
// + read), hands each written frame to the Wearable and notifies its packets back through the app's GATT callback.
package com.zenrino.marlin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenrino.platysensmarlin.BLE.ZenrinoGattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

final class Radio {
    /** A device advertises every this many milliseconds of the phone's clock. */
    private static final int ADVERTISING_INTERVAL = 100;
    /** Milliseconds between two notifications, and before the first answer to a write. */
    static final int PACKET_GAP = 5;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Wearable wearable;
    final BluetoothDevice device, strap;
    private final List<Link> links = new ArrayList<>();
    private boolean on = true;
    /** When the wearable, restarting, is on the air again (the main looper's uptime). */
    private long backAt;

    Radio(Wearable wearable, String address, String strapAddress) {
        this.wearable = wearable;
        shadowOf(adapter).setEnabled(true);
        // The phone's adapter hands out one BluetoothDevice an address, so a later connect by address (DFU) reaches it too.
        device = adapter.getRemoteDevice(address);
        strap = adapter.getRemoteDevice(strapAddress);
        shadowOf(device).setGattConnectionInterceptor(gatt -> whenBack(() -> new Link(gatt)));
        main.post(this::advertise);
    }

    /** Drops every link and is off the air a while, as the wearable restarting (to advertise a new name). */
    void restart(long millis) {
        backAt = SystemClock.uptimeMillis() + millis;
        for (Link link : new ArrayList<>(links)) if (link.open) shadowOf(link.gatt).notifyDisconnection(device.getAddress());
    }

    /** Runs the task (a connection's completion) once the wearable is on the air, after the caller returns. */
    private void whenBack(Runnable task) {
        main.postAtTime(task, Math.max(SystemClock.uptimeMillis(), backAt));
    }

    void off() {
        on = false;
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    /** Delivers both devices' advertisements to the scans running now that let them through, then waits an interval. */
    private void advertise() {
        if (!on) return;
        List<ShadowBluetoothLeScanner.ScanParams> scans;
        try {
            scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans());
        } catch (ConcurrentModificationException e) { // a scan started or stopped on another thread meanwhile
            scans = List.of();
        }
        List<ScanResult> results = new ArrayList<>();
        if (SystemClock.uptimeMillis() >= backAt) results.add(result(device, adData(new byte[]{0x34, 0x12}, null, wearable.name())));
        results.add(result(strap, adData(new byte[]{0x0D, 0x18}, wearable.strapData(), strap.getName())));
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            for (ScanResult result : results) {
                if (callback != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    private static ScanResult result(BluetoothDevice device, byte[] adData) {
        return new ScanResult(device, ScanRecord.parseFromBytes(adData), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** Flags, one 16-bit service UUID, manufacturer data (company id 107, as the strap's) when given, the local name. */
    private static byte[] adData(byte[] service16, byte[] manufacturerData, String name) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, service16[0], service16[1]});
        if (manufacturerData != null) {
            ad.write(3 + manufacturerData.length);
            ad.writeBytes(new byte[]{(byte) 0xFF, 107, 0});
            ad.writeBytes(manufacturerData);
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ad.write(1 + n.length);
        ad.write(0x09);
        ad.writeBytes(n);
        return ad.toByteArray();
    }

    /**
     * One GATT connection the app made to the wearable: its service, and the app's callback wrapped so each write
     * reaches the wearable (the shadow keeps only the last written bytes).
     */
    final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic rx;
        private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
        private boolean open = true;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(uuid(ZenrinoGattAttributes.GYROSCOPE_SERVICE),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rx = new BluetoothGattCharacteristic(uuid(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            rx.addDescriptor(new BluetoothGattDescriptor(uuid(ZenrinoGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid(ZenrinoGattAttributes.DEVICE_NAME_REWRITE),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            // One byte each: readable at once, and too short to be taken for a packet.
            rx.setValue(new byte[1]);
            tx.setValue(new byte[1]);
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(rx);
            links.add(this);
            shadow.notifyConnection(device.getAddress());
        }

        boolean isOpen() {
            return open;
        }

        /** Queues a packet, notified after the ones before it. */
        void send(byte[] packet) {
            outbox.add(packet);
            if (outbox.size() == 1) main.postDelayed(this::drain, PACKET_GAP);
        }

        private void drain() {
            byte[] packet = outbox.poll();
            if (packet == null) return;
            if (open) {
                rx.setValue(packet);
                app.onCharacteristicChanged(gatt, rx, packet);
            }
            if (!outbox.isEmpty()) main.postDelayed(this::drain, PACKET_GAP);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            main.postDelayed(() -> wearable.receive(this, frame), PACKET_GAP);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && SystemClock.uptimeMillis() < backAt) {
                // a reconnection (gatt.connect()) completes once the wearable is on the air again
                whenBack(() -> {
                    if (shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) onConnectionStateChange(g, status, newState);
                });
                return;
            }
            open = newState == BluetoothProfile.STATE_CONNECTED;
            outbox.clear();
            rx.setValue(new byte[1]); // a new connection reads no old packet
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(g, descriptor, status, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }



    }

    private static UUID uuid(String s) {
        return UUID.fromString(s);
    }
}
