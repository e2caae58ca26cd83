/*
 * Runs the doppler link over a GATT connection. The link is set up in a fixed order: connect
 * closes any earlier GATT and opens a new one, a connected state triggers service discovery, and
 * discovery checks for the service and its notify characteristic, turns on notifications, keeps
 * the write characteristic and reports the link as up. Notifications then pass their bytes to the
 * base class's decoder, and commands are written to the stored characteristic. The GATT handle,
 * the write characteristic and the isConnected flag are the shared state. Together they decide
 * whether a callback is still current, whether a write can go out, and whether a drop counts as a
 * lost link or a failed connect.
 */
package com.taltavel.luckbaby.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * Doppler over Bluetooth LE: the device's bytes arrive as notifications of fff2 in service fff0,
 * commands are written to fff1, as with the other BLE devices of the app.
 */
public class BLEBluetoothService extends BluetoothBaseService {

    /**
     * These UUIDs use the Bluetooth base UUID form; 2902 is the standard Client Characteristic
     * Configuration descriptor, which switches notifications on at the device.
     */
    public static final UUID FHR_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID FHR_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID FHR_NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The current connection; callbacks from any other GATT handle are ignored.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * True only between a successful service discovery and the next disconnect.
     */
    private boolean isConnected = false;

    @Override
    protected void connect() {
        // Closes any earlier GATT first, so one connect leaves a single open client, and callbacks
        // from the old one fail the identity check.
        disconnect();
        if (mBluetoothDevice == null) {
            connectFailed();
            return;
        }
        // With autoConnect false, this makes one direct attempt; the outcome arrives in
        // onConnectionStateChange.
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
    }

    @Override
    protected synchronized void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            // The handle is cleared, so any later callback from this GATT no longer matches and is
            // dropped.
            mBluetoothGatt = null;
        }
        // Without the characteristic, write does nothing until the next successful discovery.
        mWriteCharacteristic = null;
        isConnected = false;
    }

    @Override
    protected synchronized void write(byte[] data) {
        // A write before discovery has finished, or after a disconnect, is dropped without an
        // error.
        if (mBluetoothGatt != null && mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Drops events from a GATT that a later connect or a disconnect has replaced.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics can only be looked up after discovery, which continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link that was up is lost; one that never came up is a failed connect.
                if (isConnected) {
                    isConnected = false;
                    connectionLost();
                } else {
                    connectFailed();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(FHR_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(FHR_NOTIFY) == null) {
                // isConnected is still false here, so the disconnect that follows is reported
                // through connectFailed as "-2" or "-3", not as a lost link.
                gatt.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(FHR_NOTIFY);
            // This enables notifications only on the phone side; writing the descriptor below
            // tells the device to start sending.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // If the descriptor is missing, only the local setting is made and the device may send
            // nothing.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // May be null if the service lacks fff1, in which case every write stays a no-op.
            mWriteCharacteristic = service.getCharacteristic(FHR_WRITE);
            // Set before connected(), so any disconnect from now on is reported as a lost link.
            isConnected = true;
            connected();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (FHR_NOTIFY.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                // The whole notification payload is handed on as one chunk starting at offset 0.
                putData(data, data.length);
            }
        }
    };
}
