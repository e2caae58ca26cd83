/*
 * Scans for a Bluetooth LE device whose advertised name equals deviceName or deviceName1, connects
 * to it over GATT and turns on notifications for the characteristic whose UUID equals oxtgen_read.
 * Control runs startScan, onLeScan, startConnect, onConnectionStateChange (which starts service
 * discovery), onServicesDiscovered, connectCharacter and setCharacteristicNotification. Each
 * notified value then goes through broadcastUpdate, which sorts frames by length and header and
 * hands unsigned numbers to the handleToUI listener. Connection changes are posted to mHandler
 * with a one-second delay and reported through bleChangeed, and after a disconnect the service
 * scans again while isOnScreen is true. Clients bind to get the instance and must register a
 * listener with setHandleVoid before connecting, because every data and state path calls it
 * directly.
 */
package com.taltavel.luckbaby.oxygen;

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

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * 扫描并连接血氧设备，根据其提供的服务列表找到特征码并接收数据。
 */
public class OxygenBleService extends Service implements BluetoothAdapter.LeScanCallback{

    /** 没有连接 */
    public static final int NONE = 0;
    /** 初始状态 */
    public static final int IDLE = 1;
    /** 蓝牙扫描状态 */
    public static final int SCANNING = 2;
    /** 蓝牙关闭状态 */
    public static final int BLUETOOTH_OFF = 3;
    /** 蓝牙连接状态 */
    public static final int CONNECTING = 4;
    /** 连接建立状态 */
    public static final int CONNECTED = 5;
    /** 连接断开状态*/
    public static final int DISCONNECTING = 6;

    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    /**
     * UUID of the standard Client Characteristic Configuration descriptor;
     * setCharacteristicNotification writes ENABLE_NOTIFICATION_VALUE to it so the device starts
     * sending notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Compared as a string against characteristic UUIDs in connectCharacter; UUID.toString yields
     * lowercase hex, so this constant must stay lowercase to match.
     */
    public static final String oxtgen_read = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * onLeScan connects to the first scanned device whose name equals either of these two strings
     * exactly, case included.
     */
    private String deviceName = "Luck-spo2";
    private String deviceName1 = "Feasycom";

    // 手机的蓝牙连接适配器
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set true by startConnect and false by disConnect; ReadThread keeps reading only while it is
     * true and clears it when a read fails.
     */
    private boolean isReading = false;
    // 当前设备的连接状态
    private int mState;
    // 需要进行连接的设备
    private BluetoothDevice mBledevice = null;
    // 读取连接输入流数据的线程
    private ReadThread mReadThread = null;
    // 蓝牙数据流读取管道
    private PipedInputStream pi;
    private PipedOutputStream po;
    // 蓝牙连接成功之后数据发送和读取的通道
    private BluetoothGatt mBluetoothGatt;
    // 是否在断开后重新扫描设备
    public boolean isOnScreen;
    private Object lock = new Object();
    // 数据回调监听
    private handleToUI mHandleToUI;

    /**
     * Created without a Looper, so it runs on the main thread that constructs the service; GATT
     * callbacks post here so the listener and the rescan run on that thread. what 5 means
     * connected, what 6 means disconnected.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    mHandleToUI.bleChangeed(true);
                    break;
                case 6:
                    // The old GATT is closed and scanning stopped before any rescan, so startScan
                    // begins from a released connection.
                    disConnect();
                    if (isOnScreen) {
                        startScan();
                    }
                    mHandleToUI.bleChangeed(false);
                    break;
                default:
                    break;
            }
        }
    };

    public OxygenBleService() {

    }

    /**
     * Returned from onBind so a bound client in the same process can reach this service instance
     * directly through getService.
     */
    public class BleBinder extends Binder {

        public OxygenBleService getService() {
            return OxygenBleService.this;
        }

    }

    private final IBinder mBinder = new BleBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Synchronized because it is called both from the client's thread and from GATT callback
     * threads.
     */
    private synchronized void setState(int state) {
        mState = state;
    }


    // 开始扫描
    public void start() {
        // Marks that a disconnect should trigger a new scan; this class never clears it, but it is
        // a public field other code can reset.
        isOnScreen = true;
        startScan();
    }

    /**
     * 扫描设备，找到指定设备后自动连接
     */
    private void startScan() {
        // If the adapter is missing or switched off, the state ends as BLUETOOTH_OFF and no scan
        // starts, with no call to the listener.
        setState(SCANNING);
        // 获取到手机蓝牙设备管理器
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // 得到手机蓝牙设配器
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            setState(BLUETOOTH_OFF);
            return;
        }

        // 关闭之前的蓝牙连接
        if (mBluetoothGatt != null) {
            // Releases any previous connection so the connectGatt in startConnect replaces it
            // rather than leaving two clients open.
            mBluetoothGatt.close();
        }
        // Results arrive in onLeScan on this object, which stops the scan itself once a matching
        // name is seen.
        mBluetoothAdapter.startLeScan(this);
    }

    /**
     * 断开连接，停止读取数据并结束扫描
     */
    public void disConnect() {
        isReading = false;

        // 释放蓝牙连接端口
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 结束蓝牙扫描
        try {
            // Runs even if closing the GATT threw; if startScan never ran, mBluetoothAdapter is
            // null and the resulting exception is caught here.
            mBluetoothAdapter.stopLeScan(this);
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启BluetoothGatt连接功能
     */
    public void startConnect() {
        // Drops an existing link before connecting to the newly found device; autoConnect false
        // asks for a direct connection attempt.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        // 开始连接，通过回调监听返回
        mBluetoothGatt = mBledevice.connectGatt(this, false, mGattCallback);
        // 连接状态正在处于中
        setState(CONNECTING);
        // 连接状态已经连接成功
        setState(CONNECTED);
        // 是否允许读取数据
        isReading = true;
    }

    /**
     * These methods run on a Bluetooth binder thread rather than the main thread, which is why
     * connection changes are forwarded through mHandler.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery is started inside the log call, so removing that log line would
            // also stop discoverServices and no notifications would ever be enabled.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 发现可用服务器
                LogUtils.e("TAG", "mBluetoothGatt=====连接成功" + mBluetoothGatt.discoverServices());
                setState(CONNECTED);
                Message msg = Message.obtain();
                msg.what = 5;
                // The listener hears of the connection one second later, on the handler's thread.
                mHandler.sendMessageDelayed(msg, 1000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 当前没有连接
                Message msg = Message.obtain();
                msg.what = 6;
                // Same one-second delay for a disconnect; the handler then closes the GATT,
                // rescans if isOnScreen is set, and reports false.
                mHandler.sendMessageDelayed(msg, 1000);
                setState(NONE);
                // 重连
                LogUtils.e("TAG", "mBluetoothGatt=====需要重连" + mBluetoothGatt.discoverServices());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery leads to enabling notifications; on failure nothing
            // further happens and no data will arrive.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 连接特征码
                connectCharacter(mBluetoothGatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Every notification, whatever its length, is parsed here on the callback thread, so
            // the listener's data methods run off the main thread.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices that advertise no name return null, hence the null check before equals.
        if (device!=null && device.getName()!=null && (device.getName().equals(deviceName)||device.getName().equals(deviceName1))) {
            // 找到指定设备，停止扫描设备。
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(this);
            }
            // Scanning has been stopped first; the found device is kept so startConnect can
            // connect to it.
            mBledevice = device;
            // 自动连接设备
            startConnect();
        }
    }

    /**
     * 接收数据的线程
     */
    private class ReadThread extends Thread {

        public ReadThread() {

        }

        @Override
        public void run() {
            // Reads from the pipe into a fixed 1024-byte buffer while isReading is true; any
            // exception from the read sets the state to NONE, clears isReading and ends the loop.
            byte[] buffer = new byte[1024];

            while (true) {
                try {
                    if (isReading) {
                        pi.read(buffer);
                    } else {
                        break;
                    }
                    byte cmd = buffer[3];
                    if (buffer[0] == Oxygen.HEADER1) {
                        byte b = buffer[1];
                    }
                } catch (Exception e) {
                    setState(NONE);
                    isReading = false;
                    break;
                }
            }
        }

        /**
         * Closes the GATT connection; exceptions are printed, not rethrown.
         */
        public void cancel() {
            try {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setHandleVoid(handleToUI mVoid) {
        this.mHandleToUI = mVoid;
    }


    /**
     * 接收到消息之后进行分类处理
     *
     * @param action
     * @param characteristic
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Dispatches by frame shape, and one frame can match two branches: a 15-byte frame is
        // always read as a reading, and if it also starts with HEADER1 and HEADER2 its bytes 5..14
        // also go out as waveform samples.
        byte[] data = characteristic.getValue();
        String com = byte2HexStr(data);
        int len = data.length;
        Oxygen mOxygen;
        LogUtils.e("TAG", "data=====" + com);
        LogUtils.e("TAG", "len=====" + len);
        // An empty value gives an empty hex string, so nothing is dispatched.
        if (com != null && com.length() > 0) {

            // (b + 256) % 256 maps a signed byte to 0..255: a byte of -56 gives (-56 + 256) % 256
            // = 200, while 98 stays 98. Byte 13 becomes the SpO2 value and byte 12 the pulse rate.
            if (len == 15) {
                // 参数
                int spo2Data = (data[9] + 256) % 256;
                int pulseData = (data[10] + 256) % 256;
                int spo2Value = (data[13] + 256) % 256;
                int pulseValue = (data[12] + 256) % 256;
                mOxygen = new Oxygen(Oxygen.TESTING, (byte) 0x00, (byte) 0x00);
                mOxygen.setStatus(Oxygen.TESTEND);
                // Values above 127 are cast back to byte; Oxygen reads them unsigned again, so
                // 200 stays 200.
                mOxygen.setSpo2((byte) spo2Value);
                mOxygen.setPr((byte) pulseValue);
                mHandleToUI.handleData(mOxygen);
            }
            // Reads up to data[14], so only frames with this header of at least 15 bytes are used.
            // The ten waveform samples are bytes 5..14.
            if (len >= 15 && data[0] == Oxygen.HEADER1 && data[1] == Oxygen.HEADER2) {
                // 血氧波形
                int spo2Data = (data[3] + 256) % 256;
                int pulseData = (data[4] + 256) % 256;
                byte[] temp = {data[5], data[6], data[7], data[8], data[9], data[10],
                        data[11], data[12], data[13], data[14]};
                for (int j = 0; j < temp.length; j++) {
                    int s = (temp[j] + 256) % 256;
                    mHandleToUI.spo2WaveData(s);
                }
            }
            // Each byte of a 6-byte frame goes unsigned, in order, to spo2SickData; 15-byte frames
            // never reach this branch.
            if (len == 6) {
                byte[] temp = {data[0], data[1], data[2], data[3], data[4], data[5]};
                for (int j = 0; j < temp.length; j++) {
                    int s = (temp[j] + 256) % 256;
                    mHandleToUI.spo2SickData(s);
                }
            }
        }
    }

    /**
     * Each byte is masked with 0xFF, padded to two hex digits, and the whole string is
     * upper-cased: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byte2HexStr(byte[] b) {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1)
                hs += ("0" + stmp);
            else
                hs += (stmp);
        }
        return hs.toUpperCase();
    }

    /**
     * Every characteristic of every service is checked, so notifications are enabled on each one
     * whose UUID equals oxtgen_read, not just the first. The READ and WRITE property checks only
     * log; uuid is reassigned to the same string, so the final comparison does not depend on them.
     */
    private void connectCharacter(List<BluetoothGattService> gattServices) {

        if (gattServices == null)
            return;

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                // 遍历所有的特征 找到想要的特征码
                String uuid = gattCharacteristic.getUuid().toString();
                LogUtils.e("UUID:",uuid);
                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                    LogUtils.e("UUID_READ: ", uuid);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    uuid = gattCharacteristic.getUuid().toString();
                    LogUtils.e("UUID_WRITE: ", uuid);
                }
                if (uuid .equals(oxtgen_read)) {
                    setCharacteristicNotification(gattCharacteristic, true);
                }
            }

        }
    }

    /**
     * 加入监听数据
     *
     * @param characteristic
     * @param enabled
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Returns without doing anything until both an adapter and a GATT connection exist.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // Enabling locally only lets Android deliver notifications; the descriptor write tells the
        // device to send them. A characteristic without that descriptor gets only the local part.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Receives all output: handleData gets a reading from a 15-byte frame, spo2WaveData one
     * waveform sample at a time, spo2SickData one byte of a 6-byte frame, and bleChangeed true
     * after connect and false after disconnect.
     */
    public interface handleToUI {

        void handleData(Oxygen oxygen);

        void spo2WaveData(int value);

        void spo2SickData(int value);

        void bleChangeed(boolean is);
    }
}
