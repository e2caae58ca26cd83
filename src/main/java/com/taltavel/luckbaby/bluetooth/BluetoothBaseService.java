package com.taltavel.luckbaby.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.taltavel.lmtpdecorder.LMTPDecoder;
import com.taltavel.lmtpdecorder.LMTPDecoderListener;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.luckbaby.utils.Utils;

/**
 * Bound service that talks to a Bluetooth doppler: the subclasses connect (SPP or BLE) and hand
 * every read to the LMTP decoder; decoded FHR frames go to the Callback as dispData, the decoder's
 * commands go to the device, and the heart sound is recorded to MP3 through the decoder.
 * Status strings for dispServiceStatus: "0" connected, "-1" connection lost, "-2" a reconnect
 * failed, "-3" no connection possible. They are handed on on the main thread.
 */
public abstract class BluetoothBaseService extends Service implements LMTPDecoderListener {

    public interface Callback {
        void dispInfor(String infor);

        void dispServiceStatus(String sta);

        void dispData(FhrData data);
    }

    /** Failed reconnects reported as "-2" before "-3". */
    private static final int MAX_RECONNECT = 5;

    protected BluetoothDevice mBluetoothDevice;
    private Callback mCallback;
    protected LMTPDecoder mLMTPDecoder;
    /** Set by cancel: a connection closed on purpose is not reported as lost. */
    protected volatile boolean isCancel = false;
    private volatile boolean dataLostFlag = false;
    private int reconnectCount = 0;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /** Handed to the activity that binds; each subclass is reached as its own BluetoothBinder. */
    public class BluetoothBinder extends Binder {
        public BluetoothBaseService getService() {
            return BluetoothBaseService.this;
        }
    }

    private final IBinder mBinder = new BluetoothBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLMTPDecoder = new LMTPDecoder();
        mLMTPDecoder.setLMTPDecoderListener(this);
    }

    @Override
    public void onDestroy() {
        cancel();
        mLMTPDecoder.release();
        super.onDestroy();
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** Connects to the device set by setBluetoothDevice. */
    public void start() {
        isCancel = false;
        reconnectCount = 0;
        connect();
    }

    /** Connects again after "-1" or "-2". */
    public void reconnectBluetooth() {
        isCancel = false;
        connect();
    }

    /** Closes the connection and stops decoding; nothing more is reported. */
    public void cancel() {
        isCancel = true;
        disconnect();
        if (mLMTPDecoder.isWorking()) {
            mLMTPDecoder.stopWork();
        }
    }

    protected abstract void connect();

    protected abstract void disconnect();

    /** Writes a command to the device. */
    protected abstract void write(byte[] data);

    /** The link is up: a fresh decoder run takes the device's bytes. */
    protected void connected() {
        reconnectCount = 0;
        if (mLMTPDecoder.isWorking()) {
            mLMTPDecoder.stopWork();
        }
        mLMTPDecoder.prepare();
        mLMTPDecoder.startWork();
        postStatus("0");
    }

    protected void connectFailed() {
        if (!isCancel) {
            reconnectCount++;
            postStatus(reconnectCount > MAX_RECONNECT || mBluetoothDevice == null ? "-3" : "-2");
        }
    }

    protected void connectionLost() {
        if (!isCancel) {
            if (mLMTPDecoder.isWorking()) {
                mLMTPDecoder.stopWork();
            }
            postStatus("-1");
        }
    }

    /** Bytes read from the device. */
    protected void putData(byte[] data, int length) {
        mLMTPDecoder.putData(data, 0, length);
    }

    private void postStatus(final String status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.dispServiceStatus(status);
                }
            }
        });
    }

    @Override
    public void fhrDataChanged(FhrData fhrData) {
        dataLostFlag = false;
        if (mCallback != null) {
            mCallback.dispData(fhrData);
        }
    }

    @Override
    public void sendCommand(byte[] cmd) {
        write(cmd);
    }

    public void setFM() {
        mLMTPDecoder.setFM();
    }

    /**
     * Sends the TOCO reset to the device. The activity marks the reset in the record itself, so
     * the decoder does not mark it a second time.
     */
    public void setTocoReset(int value) {
        mLMTPDecoder.sendTocoResetNoCount(value);
    }

    public void startOrStopMonitorToHard(boolean start) {
        mLMTPDecoder.sendStartOrStopCmd(start);
    }

    /** Starts the MP3 of the heart sound beside the .fhr of the same name, once per recording. */
    public void recordStart(String name) {
        if (!mLMTPDecoder.isRecording()) {
            mLMTPDecoder.beginRecordWave(Utils.RecordFile, name);
        }
    }

    public void recordFinished() {
        mLMTPDecoder.finishRecordWave();
    }

    public boolean isDataLostFlag() {
        return dataLostFlag;
    }

    public void setDataLostFlag(boolean flag) {
        dataLostFlag = flag;
    }
}
