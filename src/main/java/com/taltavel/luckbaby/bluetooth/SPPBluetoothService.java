/*
 * Runs the doppler link over a classic Bluetooth RFCOMM socket. connect drops any current socket
 * and starts a new ConnectThread, recorded as current under the service lock. The thread connects
 * with blocking calls, publishes its socket and output stream only if it is still current, and
 * then reads into a buffer that it passes chunk by chunk to the decoder. mConnectThread and
 * mSocket act as tokens: disconnect or a newer connect changes them, so an old thread discards its
 * socket or ends without reporting a lost link.
 */
package com.taltavel.luckbaby.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Doppler over classic Bluetooth: an RFCOMM socket to the serial port profile, read on its own
 * thread.
 */
public class SPPBluetoothService extends BluetoothBaseService {

    /**
     * The standard Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    /**
     * The newest connect attempt. A thread that finds a different value here after connecting
     * closes its own socket.
     */
    private ConnectThread mConnectThread;

    @Override
    protected void connect() {
        disconnect();
        ConnectThread thread = new ConnectThread();
        // Set under the same lock as the thread's check, so the thread sees either the old value
        // or this one, never a half-done update.
        synchronized (this) {
            mConnectThread = thread;
        }
        thread.start();
    }

    @Override
    protected synchronized void disconnect() {
        // Clearing this does not stop a thread that is still connecting; it makes that thread
        // discard its socket once connect returns.
        mConnectThread = null;
        if (mSocket != null) {
            try {
                // Closing the socket makes a read blocked in the thread fail, which ends its loop.
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
            mOutputStream = null;
        }
    }

    @Override
    protected synchronized void write(byte[] data) {
        // Null until the thread publishes a connected socket, so earlier writes are dropped.
        if (mOutputStream != null) {
            try {
                mOutputStream.write(data);
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Connects, then reads until the socket fails or is closed. */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            BluetoothSocket socket = null;
            InputStream in;
            try {
                // A null device throws here; the catch below turns this into connectFailed.
                socket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or the attempt fails.
                socket.connect();
                in = socket.getInputStream();
                synchronized (SPPBluetoothService.this) {
                    // The attempt has been replaced by disconnect or by a newer connect.
                    if (mConnectThread != this) {
                        socket.close();
                        return;
                    }
                    mSocket = socket;
                    mOutputStream = socket.getOutputStream();
                }
            } catch (Exception e) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                // The base class reports this as "-2", or as "-3" once the retry limit is passed.
                connectFailed();
                return;
            }
            // Called after the output stream is published, so commands the decoder sends when it
            // starts can already be written.
            connected();
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    // Blocks until data arrives; -1 means end of stream.
                    int len = in.read(buffer);
                    if (len < 0) {
                        break;
                    }
                    // The buffer is reused for every read, and only its first len bytes are passed
                    // on.
                    putData(buffer, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The socket is unchanged only when the link dropped by itself. After disconnect or a
            // newer connect it differs, so nothing is reported.
            if (mSocket == socket) {
                connectionLost();
            }
        }
    }
}
