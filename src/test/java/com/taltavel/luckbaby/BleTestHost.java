package com.taltavel.luckbaby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The test side of a BLE device: Robolectric's adapter and GATT shadows hold the app's callbacks;
 * this finds the app's scan, answers it with a named device, offers the notify and write
 * characteristics, records what the app writes and hands it notification frames.
 */
public class BleTestHost {
    public final BluetoothAdapter adapter;
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ServiceController<? extends Service> service;

    /** Lets the screen's bindService reach a real instance of the service. */
    public BleTestHost(Class<? extends Service> serviceClass) {
        Application context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        service = Robolectric.buildService(serviceClass).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, serviceClass),
                service.get().onBind(new Intent(context, serviceClass)));
    }

    /** Ends the service as the last unbind would. */
    public void close() {
        service.destroy();
    }

    /** Answers the app's LE scan with a device of this name. */
    public void advertise(String name) {
        idle();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
    }

    /** Connects: the app discovers one service with the given characteristics. */
    public void connect(String notifyUuid, String writeUuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        if (writeUuid != null) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
        // the service tells the screen one second after the link is up
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** One notification from the device. */
    public void feed(int... frame) {
        notify.setValue(bytes(frame));
        app.onCharacteristicChanged(gatt, notify);
    }

    /** Whether the app has written exactly this frame. */
    public boolean wrote(int... frame) {
        byte[] expected = bytes(frame);
        synchronized (written) {
            for (byte[] w : written) {
                if (Arrays.equals(w, expected)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's own threads have made the condition true (at most 10 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
