/*
 * These tests run the BLE and SPP services with Robolectric's Bluetooth shadows standing in for
 * the doppler. A shared callback records each status string and queues each decoded frame, and
 * idleUntil spins the main looper until the expected number of statuses has arrived. Every service
 * is started through start(), which follows the order MonitorTocoActivity uses. The BLE test feeds
 * notifications through the GATT callback and reads back written commands. The SPP tests end the
 * link by closing the socket's input feeder.
 */
package com.taltavel.luckbaby.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.taltavel.doppler.FhrPacketMaker;
import com.taltavel.lmtpdecorder.data.FhrCommandMaker;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.luckbaby.TestRecords;

import java.io.File;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The two links to the doppler where no screen test reaches them: BLE frames in through the decoder
 * and commands out, and the loss of either link reported.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    /**
     * These collections are thread-safe because the services call the callback from their own
     * threads while the test thread reads.
     */
    private final LinkedBlockingQueue<FhrData> frames = new LinkedBlockingQueue<>();
    private final List<String> status = new CopyOnWriteArrayList<>();
    private final BluetoothBaseService.Callback callback = new BluetoothBaseService.Callback() {
        @Override
        public void dispInfor(String infor) {
        }

        @Override
        public void dispServiceStatus(String sta) {
            status.add(sta);
        }

        @Override
        public void dispData(FhrData data) {
            frames.add(data);
        }
    };
    private BluetoothDevice device;

    @Before
    public void doppler() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The same address and name are used in every test. The name is one the services see on
        // the device.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("iFM10B");
    }

    /** As MonitorTocoActivity does once bound. */
    private <T extends BluetoothBaseService> T start(Class<T> type) {
        T service = Robolectric.setupService(type);
        // The device must be set before start(), which opens the link to it. The callback is
        // attached afterwards, but still before the looper is idled, so the first status is not
        // lost.
        service.setBluetoothDevice(device);
        service.start();
        service.setCallback(callback);
        return service;
    }

    private void idleUntil(int statusCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The loop gives up after 5 s without failing. The assertion that follows reports a
        // missing status.
        while (status.size() < statusCount && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void bleNotificationsAreDecodedAndCommandsWrittenToFff1() throws Exception {
        BLEBluetoothService service = start(BLEBluetoothService.class);

        // A GATT service is built with a notify characteristic, carrying the config descriptor so
        // notifications can be enabled, and a write characteristic.
        BluetoothGattService fff0 = new BluetoothGattService(BLEBluetoothService.FHR_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEBluetoothService.FHR_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BLEBluetoothService.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        fff0.addCharacteristic(notify);
        fff0.addCharacteristic(new BluetoothGattCharacteristic(BLEBluetoothService.FHR_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // This is the connection the service opened in start(). Discovery finds the service added
        // next, and the connection event yields status "0".
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(fff0);
        shadowGatt.notifyConnection(device.getAddress());
        idleUntil(1);
        assertEquals(Arrays.asList("0"), status);

        // the device sends in 20-byte notifications
        byte[] stream = new byte[0];
        for (int i = 0; i < 13; i++) {
            stream = concat(stream, FhrPacketMaker.fhr(130 + i, 0, 10, 0, 3, 4));
        }
        // The 13 frames are cut into 20-byte chunks, and the last one may be shorter. Frame
        // boundaries fall inside chunks, so the decoder must join the pieces.
        for (int off = 0; off < stream.length; off += 20) {
            notify.setValue(Arrays.copyOfRange(stream, off, Math.min(off + 20, stream.length)));
            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
        }
        FhrData first = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        // The first frame decodes back to the values given to FhrPacketMaker: fhr1 130 and device
        // power 4.
        assertEquals(130, first.fhr1);
        assertEquals(4, first.devicePower);

        service.startOrStopMonitorToHard(true);
        // Each command must match FhrCommandMaker's bytes and be written at once, without the
        // looper being idled.
        assertArrayEquals(FhrCommandMaker.makeSatrtOrStopCmd(true, 0), shadowGatt.getLatestWrittenBytes());
        service.setTocoReset(2);
        assertArrayEquals(FhrCommandMaker.tocoReset(2), shadowGatt.getLatestWrittenBytes());

        // Dropping the connection must add "−1" after "0".
        shadowGatt.notifyDisconnection(device.getAddress());
        idleUntil(2);
        assertEquals(Arrays.asList("0", "-1"), status);
    }

    @Test
    public void sppReportsTheDeviceGoingAwayAsLost() throws Exception {
        SPPBluetoothService service = start(SPPBluetoothService.class);
        idleUntil(1);
        assertEquals(Arrays.asList("0"), status);

        // Closing the feeder ends the socket's input, which is how the link loss is produced.
        shadowOf(socketOf(service)).getInputStreamFeeder().close();
        idleUntil(2);
        assertEquals(Arrays.asList("0", "-1"), status);
        // cancel() stops the service's threads before the test ends.
        service.cancel();
    }

    @Test
    public void aRecordingCutByALostLinkIsStillFinished() throws Exception {
        SPPBluetoothService service = start(SPPBluetoothService.class);
        idleUntil(1);
        File wav = new File(TestRecords.dir(), "cut.wav");
        // The recording's .wav is created as soon as recording starts, in the directory
        // TestRecords.dir() returns.
        service.recordStart("cut");
        assertTrue(wav.exists());

        shadowOf(socketOf(service)).getInputStreamFeeder().close();
        idleUntil(2);
        assertEquals(Arrays.asList("0", "-1"), status);
        // Finishing after the link was lost still runs to the end and removes the .wav.
        service.recordFinished();
        assertFalse(wav.exists());
        service.cancel();
    }

    private static BluetoothSocket socketOf(SPPBluetoothService service) throws Exception {
        // The socket is private, so reflection reads the service's mSocket field to reach its
        // shadow.
        Field f = SPPBluetoothService.class.getDeclaredField("mSocket");
        f.setAccessible(true);
        return (BluetoothSocket) f.get(service);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
