/*
 * Runs a bound Android service that scans for a BLE device whose name starts with "LCL7A",
 * connects to it over GATT and exchanges framed commands with it. Notifications from the read
 * characteristic are written into a pipe in broadcastUpdate. ReadThread reads that pipe, parses
 * frames through Healthbuffer and hands the results to the handleToUI callback. Commands queued
 * with WriteData are turned into 0x55 0xAA frames by WriteThread and written to the write
 * characteristic, repeated until ReadThread signals a parsed frame through waitlock. Connection
 * changes reach mHandler one second later, and a disconnect there tears down the pipe and threads
 * and rescans while isOnScreen is set. The callbacks call mHandleToUI without a null check, so
 * setHandleVoid has to come before start().
 */
package com.taltavel.luckbaby.health;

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

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;

public class HealthService extends Service implements BluetoothAdapter.LeScanCallback {
    /**
     * Device picked in onLeScan; startConnect dereferences it, so it has to be set before
     * startConnect runs.
     */
    private BluetoothDevice mBledevice = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Write characteristic stored by ConnectCharacter. It stays null until service discovery
     * succeeds, and while it is null WriteData drops commands and WriteThread skips the write.
     */
    private BluetoothGattCharacteristic gattWrite = null;
    private ReadThread mReadThread = null;
    private WriteThread mWriteThread = null;
    /**
     * Pipe from the GATT notification callback (writer, po) to ReadThread (reader, pi); a new pair
     * is created and connected on every startConnect.
     */
    private PipedInputStream pi;
    private PipedOutputStream po;
    private int mState;
    private handleToUI mHandleToUI;
    /**
     * Taken only by ReadThread, around each read and parse.
     */
    private Object lock = new Object();
    /**
     * waitlock guards waitReceive: WriteThread sets it true before sending a frame and waits on
     * waitlock, and ReadThread clears it and notifies once a frame is parsed.
     */
    private Object waitlock = new Object();
    private boolean waitReceive = false;
    /**
     * mCureBuffer reassembles incoming bytes into frames, mCureDataBagBuffer receives parsed
     * frames before they go to the UI, and mCureWritebuffer is the outgoing command queue that
     * WriteThread polls.
     */
    private Healthbuffer mCureBuffer = new Healthbuffer();
    private HealthDataBagBuffer mCureDataBagBuffer = new HealthDataBagBuffer();
    private HealthDataBagBuffer mCureWritebuffer = new HealthDataBagBuffer();
    /**
     * When true, a disconnect leads to a new scan; start() sets it, and callers may clear it.
     */
    public boolean isOnScreen;

    /**
     * CONNECTED and DISCONNECTING also serve as msg.what codes for mHandler.
     */
    public static final int NONE = 0; // we're doing nothing
    public static final int IDLE = 1; // now initialized
    public static final int SCANNING = 2; // now scanning
    public static final int BLUETOOTH_OFF =3 ;
    public static final int CONNECTING = 4;  // now outgoing connection
    public static final int CONNECTED = 5;
    public static final int DISCONNECTING = 6;
    /**
     * Matched as strings against UUID.toString(), which yields lowercase hex, so these must stay
     * lowercase.
     */
    private static final String bm70_read = "0000fed6-0000-1000-8000-00805f9b34fb";
    private static final String bm70_write ="0000fed5-0000-1000-8000-00805f9b34fb";

    public interface handleToUI{
        void handleData(HealthData data);
        void bleChangeed(boolean isConnected);
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the service; the GATT callback posts here so the UI callback and the teardown run on
     * that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTED: {
                    mHandleToUI.bleChangeed(true);
                    break;
                }
                // Teardown runs here, one second after the disconnect event, followed by a rescan
                // only when isOnScreen is set; bleChangeed(false) is reported whether or not a
                // rescan starts.
                case DISCONNECTING: {
                    disConnect();

                    if(isOnScreen) {
                        startScan();
                    }

                    mHandleToUI.bleChangeed(false);
                    break;
                }

                default:
                    break;
            }
        }
    };

    private final IBinder mBinder = new BleBinder();


    public class BleBinder extends Binder {
        public HealthService getService(){
            return HealthService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Synchronized because the state is set from the main thread, the GATT callback and
     * ReadThread.
     */
    private synchronized void setState(int state) {
        mState = state;
    }

    public void start(){
        isOnScreen = true;
        startScan();
    }


    /**
     * Fetches the adapter again on every scan; with no adapter the state becomes BLUETOOTH_OFF and
     * no scan starts. An existing GATT client is closed first so the next connection opens a fresh
     * one.
     */
    private void startScan(){
        setState(SCANNING);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            setState(BLUETOOTH_OFF);
        } else {
            if(mBluetoothGatt!=null){
                mBluetoothGatt.close();
            }
            mBluetoothAdapter.startLeScan(HealthService.this);
        }
    }

    /**
     * WriteThread checks the cancel flag of the reader it was started with, so cancel() on the
     * reader also ends WriteThread's loop.
     * The pipe and adapter calls sit in their own try blocks, so a null or already closed object
     * only prints a trace and the remaining steps still run.
     */
    public void disConnect(){
        if(mReadThread!=null){
            mReadThread.cancel();
            mReadThread = null;
        }

        if(mWriteThread!=null){
            mWriteThread = null;
        }

        try {
            pi.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            po.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if(mBluetoothGatt != null){
                mBluetoothGatt.close();
            }
            if(gattWrite != null){
                gattWrite = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            mBluetoothAdapter.stopLeScan(HealthService.this);
            mBluetoothAdapter.cancelDiscovery();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: the pipe has to exist and be connected before ReadThread is built,
     * because ReadThread captures pi in its constructor. ReadThread has to be assigned before
     * WriteThread is built, because WriteThread captures mReadThread as the reader whose cancel
     * flag it checks.
     */
    public void startConnect(){
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
        if(gattWrite!=null){
            gattWrite =null;
        }
        // autoConnect is false, so Android makes a direct connection attempt; results arrive in
        // mGattCallback.
        mBluetoothGatt = mBledevice.connectGatt(HealthService.this,false,mGattCallback);
        setState(CONNECTING);

        // Cancels the previous reader; it stops at its next loop check, and the WriteThread tied
        // to it stops with it.
        if(mReadThread!=null){
            mReadThread.cancel();
            mReadThread = null;
        }

        if(mWriteThread!=null){
            mWriteThread = null;
        }

        // A new pipe per connection; an older reader keeps its own reference to the old pi.
        pi = new PipedInputStream();
        po = new PipedOutputStream();

        try {
            pi.connect(po);
        }catch (Exception e){
            e.printStackTrace();
        }

        mReadThread = new ReadThread();
        mReadThread.start();

        mWriteThread = new WriteThread();
        mWriteThread.start();

        // The state passes from CONNECTING to CONNECTED at once, before the GATT link reports in;
        // onConnectionStateChange sets it again when it does.
        setState(CONNECTED);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        String address=device.getAddress();
        if(device != null&&device.getName()!=null && device.getName().startsWith("LCL7A")) {
            if(mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(HealthService.this);
            }
            mBledevice = device;
            startConnect();
        }
    }


    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {


                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // On connect, service discovery starts and CONNECTED is posted with a 1000 ms
                    // delay; on disconnect, DISCONNECTING is posted with the same delay.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothGatt.discoverServices();
                        setState(CONNECTED);
                        Message msg = Message.obtain();
                        msg.what = CONNECTED;
                        mHandler.sendMessageDelayed(msg,1000);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Message msg = Message.obtain();
                        msg.what = DISCONNECTING;
                        mHandler.sendMessageDelayed(msg,1000);
                        setState(NONE);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Only a successful discovery wires up the characteristics; on failure
                    // gattWrite stays null and commands are dropped.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        ConnectCharacter(mBluetoothGatt.getServices());
                    }
                }

                @Override
                public void onCharacteristicRead(
                        BluetoothGatt gatt,
                        BluetoothGattCharacteristic characteristic,
                        int status) {

                }



                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                              int status) {
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Each notification payload goes straight into the pipe; parsing happens on
                    // ReadThread.
                    byte[] data = characteristic.getValue();
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }
            };

    public void setHandleVoid(handleToUI mVoid) {
        mHandleToUI = mVoid;
    }

    OnExceptionExitListener mOnExceptionExitListener;

    public void setOnExceptionExitListener(OnExceptionExitListener listener){
        this.mOnExceptionExitListener = listener;
    }

    public interface OnExceptionExitListener {
        void onExceptionExit();
    }

    // 触发异常退出
    private void connectionLost(){
        setState(NONE);
        if(mOnExceptionExitListener!=null){ // 设置了listener才触发
            mOnExceptionExitListener.onExceptionExit();
        }
    }

    public final static String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";


    /**
     * Whatever the action, writes the characteristic value to po and flushes it so ReadThread can
     * read it. Write failures, such as a pipe already closed by disConnect, are only printed.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        int len=data.length;

        try {
            po.write(data);
            po.flush();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each read is fed to mCureBuffer, and each complete frame getBag returns is handed on in
     * turn. Any parsed frame counts as the reply WriteThread is waiting for.
     */
    private class ReadThread extends Thread {
        private int mPos = 0;
        private int mLen = 0;
        private volatile boolean mCancel = false;
        /**
         * Captured at construction, so a later startConnect that replaces pi does not affect this
         * reader.
         */
        private final PipedInputStream mPi = pi;

        public ReadThread() {

        }

        @Override
        public void run() {
            // Each read returns up to 2048 bytes. mCureBuffer keeps partial frames across reads,
            // so a frame split over several notifications is still assembled.
            byte[] mBuffer = new byte[2048];
            while (!mCancel) {
                synchronized (lock) {
                    try {
                        mLen = mPi.read(mBuffer);
                        mCureBuffer.addDatas(mBuffer,0,mLen);
                        HealthData mBluetoothData;
                        while((mBluetoothData=mCureBuffer.getBag())!=null){
                            if(mBluetoothData.time == 0){
                                mBluetoothData.time = 0;
                            }
                            // Each parsed frame is added and then fetched back; whatever get()
                            // returns is what the UI callback receives.
                            mCureDataBagBuffer.add(mBluetoothData);
                            mHandleToUI.handleData(mCureDataBagBuffer.get());
                            // Checking waitReceive under waitlock means a notify is sent only when
                            // WriteThread has a write pending.
                            synchronized (waitlock) {
                                if (waitReceive) {
                                    waitReceive = false;
                                    waitlock.notify();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // read 抛异常时退出循环，避免空转占用CPU
                        break;
                    }
                }
            }
            // Only a cancelled reader closes its pipe and sets NONE; after a read exception
            // without cancel, the thread just ends.
            if (mCancel) {
                try {
                    mPi.close();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    setState(NONE);
                }
            }
        }

        public void cancel() {
            mCancel = true;
        }
    }

    /**
     * Wraps a command byte in HealthData, which WriteThread matches by dataType. The command is
     * dropped if the write characteristic is not yet known.
     */
    public synchronized void WriteData(byte item){
        if(gattWrite!=null){
            HealthData mBluetoothData = new HealthData(item);
            mCureWritebuffer.add(mBluetoothData);
        }
    }
    /**
     * Takes a prepared HealthData whose time, strength or curentStatus field WriteThread copies
     * into the frame; like the byte overload, it drops the command while gattWrite is null.
     */
    public synchronized void WriteData(HealthData data){
        if(gattWrite!=null){
            mCureWritebuffer.add(data);
        }
    }

    /**
     * Walks every characteristic of every service, so a UUID that occurs more than once ends with
     * the last match. Notifications are enabled on the read characteristic, and the write
     * characteristic is stored for WriteThread.
     */
    private void ConnectCharacter(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid;
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                if (uuid.equals(bm70_read)) {
                    setCharacteristicNotification(gattCharacteristic, true);
                }else if (uuid.equals(bm70_write)){
                    gattWrite = gattCharacteristic;
                }
            }
        }
    }

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Does nothing before a scan has set the adapter or before a GATT client exists. The
        // enabled flag only affects the local setting: when the descriptor is present, it is
        // written with the enable value.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Polls mCureWritebuffer until its reader is cancelled, builds the frame for each command's
     * dataType from the templates below, and sends it under the waitlock handshake.
     */
    public class WriteThread extends Thread {
        byte waitCallbackCount = 0;
        /**
         * Captured at construction, so startConnect has to create the reader first.
         */
        private final ReadThread mReader = mReadThread;
        public WriteThread() {

        }

        @Override
        public void run() {

            while (!mReader.mCancel) {
                byte mBuffer[] =null;
                HealthData mBluetoothData = mCureWritebuffer.get();
                if(mBluetoothData!=null){
                    // temp changes only in the 0xE7 branch, so every other frame gets 0 in the
                    // slot filled from it.
                    byte temp = 0;
                    if(mBluetoothData.dataType == (byte) 0xE1){
                        // waitCallbackCount 1 means this fixed frame is written once, with no wait
                        // for a reply.
                        mBuffer = obtainInfo;
                        waitCallbackCount = 1;
                    }

                    if(mBluetoothData.dataType == (byte) 0xE7){
                        // The flag toggles on each 0xE7 command: starting from isSingle false, the
                        // first sends 0, the next 1, and so on. isSingle is public, so callers can
                        // read or reset it.
                        if(isSingle){
                            temp = 0;
                            isSingle = false;
                        }else {
                            temp = 1;
                            isSingle = true;
                        }

                        setSingle_double[6] = temp;
                        // Each frame ends with the low 8 bits of the sum of all earlier bytes. For
                        // obtainInfo, 0x55+0xAA+0x01+0x00+0x07+0xE1 = 0x1E8, and 0x1E8 & 0xFF =
                        // 0xE8, its last byte. Summing signed Java bytes gives the same low 8
                        // bits.
                        setSingle_double[7] = (byte)((setSingle_double[0]+setSingle_double[1]+setSingle_double[2]+
                                setSingle_double[3]+setSingle_double[4]+setSingle_double[5]+
                                setSingle_double[6])&0xff);
                        mBuffer = setSingle_double;
                        waitCallbackCount = 3;
                    }

                    if(mBluetoothData.dataType == (byte) 0xE4){
                        // time is split big-endian into bytes 6 and 7; for example, 300 (0x012C)
                        // gives 0x01 then 0x2C.
                        setTime[6] = (byte)((mBluetoothData.time>>8)&0xff);
                        setTime[7] = (byte)(mBluetoothData.time&0xff);
                        setTime[8] = temp;
                        setTime[9] = (byte)((setTime[0]+setTime[1]+setTime[2]+
                                setTime[3]+setTime[4]+setTime[5]+
                                setTime[6]+setTime[7]+setTime[8])&0xff);
                        mBuffer = setTime;
                        waitCallbackCount = 3;
                    }
                    //强度设置，Byte6-强度 Byte7保留 Byte8校验和
                    if(mBluetoothData.dataType == (byte) 0xE5){
                        setQiangdu[6] = mBluetoothData.strength;
                        setQiangdu[7] = temp;
                        setQiangdu[8] = (byte)((setQiangdu[0]+setQiangdu[1]+setQiangdu[2]+
                                setQiangdu[3]+setQiangdu[4]+setQiangdu[5]+
                                setQiangdu[6]+setQiangdu[7])&0xff);
                        mBuffer = setQiangdu;
                        waitCallbackCount = 3;
                    }
                    if(mBluetoothData.dataType == (byte) 0xE6){ //治疗项目
                        setItem[6] = mBluetoothData.curentStatus;
                        setItem[7] = temp;
                        setItem[8] = (byte)((setItem[0]+setItem[1]+setItem[2]+
                                setItem[3]+setItem[4]+setItem[5]+
                                setItem[6]+setItem[7])&0xff);
                        mBuffer = setItem;
                        waitCallbackCount = 3;
                    }

                    if(mBluetoothData.dataType == (byte) 0xE2){
                        // setStart keeps its preset byte 6; only byte 7 and the checksum are
                        // rewritten.
                        setStart[7] = temp;
                        setStart[8] = (byte)((setStart[0]+setStart[1]+setStart[2]+
                                setStart[3]+setStart[4]+setStart[5]+
                                setStart[6]+setStart[7])&0xff);
                        mBuffer = setStart;
                        waitCallbackCount = 3;
                    }

                    if(mBluetoothData.dataType == (byte) 0xE3){
                        setStop[6] = temp;
                        setStop[7] = (byte)((setStop[0]+setStop[1]+setStop[2]+
                                setStop[3]+setStop[4]+setStop[5]+
                                setStop[6])&0xff);
                        mBuffer = setStop;
                        waitCallbackCount = 3;
                    }

                    if(mBluetoothData.dataType == (byte) 0xE9){
                        // The checksum is recomputed from the array's current bytes, and the frame
                        // is sent only if its header and command bytes still match.
                        version[7] = (byte)((version[0]+version[1]+version[2]+
                                version[3]+version[4]+version[5]+
                                version[6])&0xff);

                        if(version[0]==0x55&&version[1]==(byte)0xAA&&version[5]==(byte)0xE9){
                            mBuffer = version;
                        }
                        waitCallbackCount = 3;
                    }

                    // With waitCallbackCount 3, the frame is written, then up to two 200 ms waits,
                    // each followed by a rewrite: at most three writes and about 400 ms when no
                    // frame arrives. A parsed frame clears waitReceive and ends the loop at once.
                    // With a count of 1, the loop breaks after the first write and never waits.
                    synchronized (waitlock) {
                        waitReceive = true;
                        while (waitReceive) {

                            if (gattWrite != null) {
                                gattWrite.setValue(mBuffer);

                                mBluetoothGatt.writeCharacteristic(gattWrite);
                            }

                            waitCallbackCount--;
                            if(waitCallbackCount == 0){
                                break;
                            }

                            try {
                                // wait releases waitlock, so ReadThread can take it and notify.
                                waitlock.wait(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Frame templates shared by WriteThread, which rewrites their variable bytes and checksum in
     * place before each send. Each starts with 0x55 0xAA and holds its total length in byte 4 (7
     * for obtainInfo), the same position Healthbuffer reads lengths from.
     */
    byte obtainInfo[] = {(byte)0x55,(byte)0xAA,0x01,0x00,0x07,(byte)0xE1,(byte)0xE8};
    byte setStart[] = {(byte)0x55,(byte)0xAA,0x01,0x00,0x09,(byte)0xE2,0x03,0x01,(byte)0xED};
    byte setStop[] = {(byte)0x55,(byte)0xAA,0x01,0x00,0x08,(byte)0xE3,0x01,(byte)0xEC};
    byte setTime[] = {(byte)0x55,(byte)0xAA,0x01,0x00,0x0A,(byte)0xE4,0x04,(byte)0xEC,0x01,(byte)0xDD};
    byte setQiangdu[] = {(byte) 0x55,(byte) 0xAA,0x01,0x00,0x09,(byte) 0xE5,0x19,0x01,0x06};
    byte setItem[] = {(byte) 0x55,(byte) 0xAA,0x01,0x00,0x09,(byte) 0xE6,0x02,0x01,(byte)0xF0};
    byte setSingle_double[] = {(byte) 0x55,(byte) 0xAA,0x01,0x00,0x08,(byte) 0xE7,0x01,(byte)0xF0};
    byte version[] = {(byte) 0x55,(byte) 0xAA,0x01,0x00,0x08,(byte) 0xE9,0x00,(byte)0xF1};
    public boolean isSingle = false;
}
