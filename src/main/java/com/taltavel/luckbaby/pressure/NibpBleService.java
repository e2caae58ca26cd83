/*
 * Bound service that scans for a BLE device with one of two set names, connects over GATT, turns
 * on notifications on the fff2 characteristic and keeps fff1 for writing commands. Notified bytes
 * go into the 100-byte ring buffer dataBuf. A Timer task reads them out every 50 ms, finds frames
 * that begin 0x55 0xAA, decodes them into Nibp objects and passes them to the handleToUI listener.
 * The listener should be set with setHandleVoid before start, since callbacks call it without a
 * null check. A dropped link makes the service close the GATT a second later and, while isOnScreen
 * is true, scan again.
 */
package com.taltavel.luckbaby.pressure;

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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.taltavel.luckbaby.utils.LogUtils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class NibpBleService extends Service implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = "NibpBleService";

    /**
     * These codes are written to mState. CONNECTED and DISCONNECTING also serve as message codes
     * for mHandler.
     */
    public static final int NONE = 0; // we're doing nothing
    public static final int IDLE = 1; // now initialized, but not open
    public static final int SCANNING = 2; // now scanning
    public static final int BLUETOOTH_OFF = 3;// system Bluetooth is off
    public static final int CONNECTING = 4;//connecting
    public static final int CONNECTED = 5; // now connected to a remote device
    public static final int DISCONNECTING = 6; //now disconnecting from a remote device

    /**
     * Set to true by start. While it is true, a disconnect leads straight to a new scan.
     */
    public boolean isOnScreen;

    public static final String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    /**
     * Notifications are enabled on nibp_read, and commands are written to nibp_write.
     */
    public static final String nibp_read = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String nibp_write = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * onLeScan connects to the first scanned device whose name equals either of these exactly.
     */
    private String deviceName = "LuckNibp";
    private String deviceName1 = "Feasycom";
    private int mState;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBledevice = null;
    private BluetoothGatt mBluetoothGatt;
    private ReadThread mReadThread = null;
    private boolean isCancel;

    private PipedInputStream pi;
    private PipedOutputStream po;

    private Object lock = new Object();
    private byte[] mBuffer = null;

    private Nibp mNibp = null;
    private handleToUI mHandleToUI;
    private BluetoothGattCharacteristic write_characteristic;


    /**
     * Built with the service's main Looper, so GATT callbacks post here and reach the listener on
     * the main thread rather than the binder thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTED:
                    mHandleToUI.bleChangeed(true);
                    break;
                // Closes the GATT and stops scanning, then scans again if the screen is still
                // active, and finally tells the listener the link is down.
                case DISCONNECTING:
                    disConnect();
                    if (isOnScreen) {
                        startScan();
                    }
                    mHandleToUI.bleChangeed(false);
                    break;
            }
        }
    };


    private final IBinder mBinder = new BleBinder();

    public interface handleToUI {
        void handleData(Nibp nibp);

        void startOrStop(int startOrStop);

        void bleChangeed(boolean state);
    }

    public class BleBinder extends Binder {
        public NibpBleService getService() {
            return NibpBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * synchronized because the state is written from GATT callbacks as well as from calls made on
     * the main thread.
     */
    private synchronized void setState(int state) {
        mState = state;
    }

    /**
     * Entry point for the UI. It marks the screen active so that later disconnects rescan.
     */
    public void start() {
        isOnScreen = true;
        startScan();
    }

    /**
     * The adapter is fetched again on each scan. With no adapter or Bluetooth off, the state
     * becomes BLUETOOTH_OFF and no scan starts.
     */
    private void startScan() {
        setState(SCANNING);
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            setState(BLUETOOTH_OFF);
            return;
        }
        // Any earlier GATT is closed before scanning; startConnect later replaces the reference.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothAdapter.startLeScan(this);
    }


    /**
     * Each step has its own try, so a failure closing the GATT still lets scanning stop. If
     * startScan never ran, mBluetoothAdapter is null, and the second catch absorbs that.
     */
    public void disConnect() {
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mBluetoothAdapter.stopLeScan(this);
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs mBledevice, which onLeScan sets before calling here. The state goes through CONNECTING
     * and is set to CONNECTED at once, before the link is actually up. The parse timer starts now,
     * so frames are decoded as soon as notifications arrive.
     */
    public void startConnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        mBluetoothGatt = mBledevice.connectGatt(this, false, mGattCallback);
        setState(CONNECTING);
        startTimer();
        isCancel = false;
        setState(CONNECTED);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results without a name are skipped, because matching is by name.
        if (device == null || device.getName() == null) {
            return;
        }
        if (device.getName().equals(deviceName) || device.getName().equals(deviceName1)) {
            // Scanning stops at the first match, so later results for the same device do not open
            // a second connection.
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(this);
            }
            mBledevice = device;
            startConnect();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status, int newState) {
            // Service discovery starts as soon as the link is up, and onServicesDiscovered then
            // sets up the characteristics. The listener hears about the connection one second
            // later, through mHandler.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt.discoverServices();
                setState(CONNECTED);
                Message msg = Message.obtain();
                msg.what = CONNECTED;
                mHandler.sendMessageDelayed(msg, 1000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //连接断开
                Message msg = Message.obtain();
                // The DISCONNECTING message runs disConnect a second later. That closes this GATT,
                // and the scan it starts again finds the device to reconnect.
                msg.what = DISCONNECTING;
                mHandler.sendMessageDelayed(msg, 1000);
                setState(NONE);

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Characteristics are set up only when discovery succeeded; on failure nothing is
            // subscribed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectCharacter(mBluetoothGatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * readNums and writeNums index dataBuf, and equal values mean no unread bytes. The GATT
     * callback thread advances writeNums and the Timer thread advances readNums, which is why both
     * are volatile.
     */
    public volatile int readNums = 0;
    public volatile int writeNums = 0;
    public byte[] dataBuf = new byte[100];
    public String bufStr;

    // 将收到的数据写入环形缓冲区 dataBuf
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        // Each byte goes to writeNums, which wraps from 99 back to 0. For example, with writeNums
        // at 98, a 4-byte notification fills indices 98, 99, 0 and 1 and leaves writeNums at 2.
        byte[] data = characteristic.getValue();
        int len = data.length;
        String dataStr = byte2HexStr(data);
        LogUtils.e(TAG, "data===== " + dataStr);
        LogUtils.e(TAG, "dataLen===== " + len);
        for (int i = 0; i < data.length; i++) {
            dataBuf[writeNums] = data[i];
            if (writeNums == 99) {
                writeNums = 0;
            } else {
                writeNums++;
            }
        }
    }

    /**
     * Produces two uppercase hex digits per byte. The & 0xFF keeps negative bytes from
     * sign-extending, so (byte)0xAA gives AA, and one-digit results get a leading zero, so 0x05
     * gives 05.
     */
    public static String byte2HexStr(byte[] b) {
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            String stmp = (Integer.toHexString(b[n] & 0xFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }

        }
        return hs.toUpperCase();
    }

    /**
     * 获取到UUID后初始化读写notify
     *
     * @param gattServices
     */


    private void connectCharacter(List<BluetoothGattService> gattServices) {

        // Walks every characteristic of every service. Notifications go on whichever matches
        // nibp_read, and the one matching nibp_write is kept for writeCharacteristic.
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String uuid = gattCharacteristic.getUuid().toString();
                if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                }
                if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                }
                if (uuid.equals(nibp_read)) {
                    setCharacteristicNotification(gattCharacteristic, true);
                } else if (uuid.equals(nibp_write)) {
                    write_characteristic = gattService.getCharacteristic(UUID.fromString(nibp_write));
                }
            }
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic
                                                      characteristic, boolean enabled) {
        // Does nothing until startScan has set the adapter and startConnect has set the GATT.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // setCharacteristicNotification only turns on delivery on the phone side; the descriptor
        // write is what asks the peripheral to send. A characteristic without that descriptor gets
        // only the phone-side step.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(byte[] cmd) {
        // Commands are dropped without notice until connectCharacter has found the write
        // characteristic.
        if (mBluetoothGatt == null || write_characteristic == null) return;
        write_characteristic.setValue(cmd);
        mBluetoothGatt.writeCharacteristic(write_characteristic);
    }


    /**
     * Parser state that persists between timer runs. packBuf collects the frame after the header
     * and packBufNum is its fill count. headStatus is 1 while inside a frame, and oldData holds
     * the previous byte so a 0x55 0xAA header split across two notifications is still found.
     */
    byte[] packBuf = new byte[20];
    int packBufNum = 0;
    int headStatus = 0;

    byte packData = 0;

    byte oldData = 0;

    /**
     * Registers the receiver of decoded measurements, start and stop signals, and connection
     * changes.
     */
    public void setHandleVoid(handleToUI mVoid) {
        mHandleToUI = mVoid;
    }


    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    // 每 50ms 从环形缓冲区解析数据包 (包头 0x55 0xAA)
    public void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (readNums != writeNums) {
                        while (readNums != writeNums) {
                            packData = dataBuf[readNums];

                            if (readNums == 99) {
                                readNums = 0;
                            } else {
                                readNums++;
                            }
                            if (headStatus == 0) {
                                // The header is 0x55 followed by 0xAA. oldData is cleared so that
                                // the same 0xAA cannot pair with it again.
                                if ((oldData == Nibp.HEADER1)
                                        && (packData == Nibp.HEADER2)) {
                                    headStatus = 1;
                                    oldData = 0;
                                }
                            } else {
                                // packBuf[0] is the length byte, and the frame ends once
                                // packBufNum reaches that length minus 2. A length of 8 ends after
                                // 6 bytes, length byte included, while a length of 3 or less ends
                                // on the first byte.
                                packBuf[packBufNum] = packData;
                                packBufNum++;
                                if (packBufNum >= (packBuf[0] - 2)) {
                                    packBufNum = 0;
                                    headStatus = 0;
                                    mNibp = new Nibp(Nibp.TESTING, (byte) 0);
                                    // packBuf[1] is the command. An unknown command is ignored
                                    // once its frame is complete.
                                    switch (packBuf[1]) {
                                        case Nibp.CMD_DATA:
                                            // CMD_DATA carries the live pressure as a big-endian
                                            // unsigned 16-bit value in bytes 2 and 3; for example
                                            // 0x01 0x2C gives 1*256+44=300.
                                            int p1 = packBuf[2] & 0xff;
                                            int p2 = packBuf[3] & 0xff;
                                            int bp = p1 * 256 + p2;
                                            mNibp.setSys(bp);
                                            mNibp.setStart(Nibp.CMD_DATA);
                                            mHandleToUI.handleData(mNibp);
                                            mHandleToUI.startOrStop(Nibp.CMD_DATA);
                                            break;
                                        // An interrupted measurement only signals stop to the
                                        // listener; the Nibp built for it is not passed on.
                                        case Nibp.CMD_END:
                                            mNibp.setStatus(Nibp.TESTEND);
                                            mNibp.setStop(Nibp.CMD_END);
                                            mHandleToUI.startOrStop(Nibp.CMD_END);
                                            break;
                                        case Nibp.CMD_RESULT:
                                            mNibp.setStatus(Nibp.TESTEND);
                                            // (b+256)%256 maps a signed byte into 0..255, so -56
                                            // becomes 200. Only single bytes 3, 5 and 9 are read
                                            // for systolic, pulse and diastolic.
                                            mNibp.setSys((packBuf[3] + 256) % 256);
                                            mNibp.setHr((packBuf[5] + 256) % 256);
                                            mNibp.setDia((packBuf[9] + 256) % 256);
                                            mHandleToUI.handleData(mNibp);
                                            mHandleToUI.startOrStop(Nibp.CMD_RESULT);
                                            break;
                                    }
                                } else if (packBufNum >= packBuf.length) {
                                    packBufNum = 0;
                                    headStatus = 0;
                                }
                            }
                            // Remembered so the next byte can complete a header.
                            oldData = packData;
                        }
                    }
                }
            };
        }
        if ((mTimer != null) && (mTimerTask != null))
            mTimer.schedule(mTimerTask, 0, 50);
    }

    /**
     * Cancels the Timer itself as well as the task, and clears it so the next startTimer builds a
     * fresh one, because a cancelled Timer cannot schedule again.
     */
    public void stopTimer() {

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Reads from the piped stream pi into a 100-byte buffer while holding lock, until cancel sets
     * isCancel. It then closes the stream; a failed read instead sets the state to NONE and ends
     * the loop.
     */
    private class ReadThread extends Thread {
        public ReadThread() {
        }

        public void handleData(int bytes) {
        }


        public void run() {
            if (mBuffer == null) {
                mBuffer = new byte[100];
            }
            while (!isCancel) {
                synchronized (lock) {
                    int bytes;
                    try {
                        bytes = pi.read(mBuffer);
                        handleData(bytes);
                    } catch (Exception e) {
                        setState(NONE);
                        break;
                    }
                }
            }
            if (isCancel) {
                try {
                    pi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    setState(NONE);
                }
            }
        }

        public void cancel() {
            isCancel = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
        mHandler.removeCallbacksAndMessages(null);
        disConnect();
    }
}
