/*
 * Runs a TCP server inside an Android bound service, accepting probe connections over Wi-Fi,
 * parsing their packets and pushing the decoded values to a registered Callback. A client binds,
 * gets the service from WifiBinder, calls setCallback and then start. start launches
 * ConnectThread, which accepts sockets and hands each one to a new ServerThread. That thread reads
 * packets, replies with start commands or acknowledgements, and feeds sound packets to the
 * LMTPDecoder. The isReading flag, mServerSocket and mServerThread are shared between these
 * threads and cancel, which closes the sockets to unblock them, while the probe_type preference
 * read in onCreate decides which probe types get a start command.
 */
package com.taltavel.luckbaby.wifi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiService extends Service {

    private static final String TAG = "WifiService";
    /**
     * Opened in onCreate from the private "config" file and only used there to read probe_type.
     */
    private SharedPreferences sp = null;

    /**
     * Receives parsed values and status; every method is called from ConnectThread or
     * ServerThread, never the main thread, so an implementation that updates views has to move
     * that work there itself.
     */
    public interface Callback {
        void dispFhr1Data(int data);

        void dispFhr2Data(int data);

        void dispTocoData(int data);

        void dispServiceStatus(String s);

        /**
         * Receives the cmd byte widened to int with its sign, so the 0xA1 connect packet arrives
         * as -95.
         */
        void dispConnectStatus(int status);

        /**
         * All three battery methods receive byte 13 of the packet widened with its sign, so raw
         * values from 0x80 upward arrive negative.
         */
        void dispFHR1DeviceBattery(int deviceBattery);

        void dispFHR2DeviceBattery(int deviceBattery);

        void dispTOCODeviceBattery(int deviceBattery);
    }

    /**
     * Null until setCallback; every call site checks it, so packets are still parsed and
     * acknowledged when no callback is attached.
     */
    private Callback mCallback = null;
    /**
     * Created and prepared in onCreate and nulled in onDestroy; start and cancel switch its work
     * on and off, and ServerThread feeds it sound packets.
     */
    private LMTPDecoder mLMTPDecoder = null;
    /**
     * Shared by all ServerThreads: set true for each accepted client, cleared by cancel or by a
     * read failure, and checked only between reads.
     */
    private boolean isReading = false;

    /**
     * Copy of the probe_type preference (default 0) that decides which reported probe types are
     * started: 0 accepts type 0, 1 accepts 0 or 2, 2 accepts 0, 1 or 2, and any other value
     * accepts none.
     */
    private int probeType = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        mLMTPDecoder = new LMTPDecoder();
        mLMTPDecoder.prepare();

        // Read only here, so a later change to probe_type takes effect only once the service is
        // created again.
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        probeType = sp.getInt("probe_type", 0);
        if (probeType == 0) {
            LogUtils.e("TAG", "probeType: " + probeType);
        } else if (probeType == 1) {
            LogUtils.e("TAG", "probeType: " + probeType);
        } else if (probeType == 2) {
            LogUtils.e("TAG", "probeType: " + probeType);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the server once every client has unbound, so a client that binds again must call
        // start again.
        cancel();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the decoder is null, so start, cancel or an arriving sound packet would throw
        // NullPointerException; inside ServerThread that exception closes the sockets.
        mLMTPDecoder.release();
        mLMTPDecoder = null;
    }

    private class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                // Allows a backlog of 50 pending connections, and with HOST null it listens on all
                // local addresses. The socket is kept in the field so cancel can close it.
                mServerSocket = new ServerSocket(ConstantWifi.PORT, 50,
                        ConstantWifi.HOST == null ? null : InetAddress.getByName(ConstantWifi.HOST));
                while (true) {
                    // Blocks until a probe connects; closing mServerSocket from cancel makes this
                    // throw and ends the loop through the catch below.
                    Socket mClientSocket = mServerSocket.accept();
                    String getInetAddress = mClientSocket.getInetAddress().toString();
                    LogUtils.e(TAG, "客户端：" + getInetAddress + " :连接");

                    // Re-enables reading for each new client, so a connection made after cancel or
                    // after a read failure is served again.
                    isReading = true;
                    // Only the newest thread is kept in the field; earlier ones keep running, but
                    // cancel and sendTOCOResetPackets reach only this one.
                    mServerThread = new ServerThread(mClientSocket);
                    mServerThread.start();
                }
            } catch (IOException e) {
                if (mCallback != null) {
                    mCallback.dispServiceStatus(getResources().getString(R.string.service_get_socket_fail));
                }
            }
        }
    }

    /**
     * Counts the ServerThreads ever constructed; it is used only in the log line.
     */
    int threadCount = 0;

    private class ServerThread extends Thread {

        private Socket socket = null;
        private DataInputStream is = null;
        private DataOutputStream os = null;

        /**
         * Probe type from this connection's latest 0xA1 packet; it starts at 0, so FHR and sound
         * packets that arrive before any 0xA1 go to the FHR1 path.
         */
        private int edisonProbeType = 0;

        public ServerThread(Socket socketClient) {
            socket = socketClient;
            LogUtils.e(TAG, "线程数：" + threadCount++ + " socket为null：" + (socket == null));
            // If a stream can't be opened it stays null, and the first read in run then throws
            // NullPointerException, which closes the sockets.
            try {
                is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // Each read result is parsed as one packet starting at the header, with the command at
            // byte 5.
            byte[] buffer = new byte[1024];
            int len = 0;
            try {
                // Checked only between reads; a blocked read returns only when data arrives or the
                // socket is closed.
                while (isReading) {
                    len = is.read(buffer);
                    // client closed the connection
                    if (len < 0) {
                        break;
                    }
                    byte cmd = buffer[5];
                    LogUtils.e("TAG", "cmd: " + cmd);
                    // Every packet with the right header reports "start" before its command is
                    // examined.
                    if (buffer[0] == ConstantWifi.HEADER1 && buffer[1] == ConstantWifi.HEADER2) {
                        //连接模块成功，已启动测试
                        if (mCallback != null) {
                            mCallback.dispServiceStatus("start");
                        }
                        if (cmd == (byte) 0xA1) {
                            // Takes the top two bits of byte 13, and the mask drops the sign bits
                            // that the shift keeps. Example: 0x85 is -123, -123 >> 6 is -2, and -2
                            // & 0x03 is 2.
                            edisonProbeType = (buffer[13] >> 6) & 0x03;
                            LogUtils.e("TAG", "deviceTypeCmd: " + edisonProbeType);
                            if (edisonProbeType == 0) {
                                LogUtils.e("探头类型： ", "胎心1");
                            } else if (edisonProbeType == 1) {
                                LogUtils.e("探头类型： ", "胎心2");
                            } else if (edisonProbeType == 2) {
                                LogUtils.e("探头类型： ", "宫缩");
                            } else if (edisonProbeType == 3) {
                                LogUtils.e("探头类型： ", "胎心3");
                            }

                            // A type that the probe_type setting does not accept gets neither a
                            // start command nor a connect status, and type 3 is never accepted.
                            if (probeType == 0 && edisonProbeType == 0) {
                                //先发启动，然后上传数据
                                sendStartCmd(os);
                                if (mCallback != null) {
                                    mCallback.dispConnectStatus(cmd);
                                }
                            }
                            if (probeType == 1 && (edisonProbeType == 0 || edisonProbeType == 2)) {
                                //先发启动，然后上传数据
                                sendStartCmd(os);
                                if (mCallback != null) {
                                    mCallback.dispConnectStatus(cmd);
                                }
                            }
                            if (probeType == 2 && (edisonProbeType == 0 || edisonProbeType == 1 || edisonProbeType == 2)) {
                                //先发启动，然后上传数据
                                sendStartCmd(os);
                                if (mCallback != null) {
                                    mCallback.dispConnectStatus(cmd);
                                }
                            }
                        }

                        // Type 0 goes to the FHR1 callbacks and type 1 to FHR2; for any other type
                        // the packet is dropped without an acknowledgement.
                        if (cmd == ConstantWifi.FHR) {
                            if (edisonProbeType == 0) {
                                LogUtils.e("数据类型： ", "胎心111111111111111111111");
                                // Bytes 6 and 7 are echoed back in the acknowledgement, and bytes
                                // 8 to 11 carry four samples.
                                byte[] fhr_temp = new byte[]{buffer[6], buffer[7]};
                                byte[] fhrdata = new byte[]{buffer[8], buffer[9],
                                        buffer[10], buffer[11]};
                                for (int i = 0; i < fhrdata.length; i++) {
                                    // Maps the signed byte to 0 to 255: -116 + 256 = 140, and 140
                                    // % 256 = 140, while 20 + 256 = 276 and 276 % 256 = 20.
                                    fhr1Value = ((fhrdata[i] + 256) % 256);
                                    LogUtils.e("fhr1", "fhr1 = " + fhr1Value);
                                    if (mCallback != null) {
                                        mCallback.dispFhr1Data(fhr1Value);
                                    }
                                }
                                byte FHR1DeviceBattery = buffer[13];
                                if (mCallback != null) {
                                    mCallback.dispFHR1DeviceBattery(FHR1DeviceBattery);
                                }
                                // The acknowledgement goes out on this connection's stream; if the
                                // write fails, sendData sleeps three seconds on this thread before
                                // the next read.
                                sendFhrData(os, fhr_temp[0], fhr_temp[1]);
                            } else if (edisonProbeType == 1) {
                                LogUtils.e("数据类型： ", "胎心222222222222222222222");
                                byte[] fhr_temp = new byte[]{buffer[6], buffer[7]};
                                byte[] fhrdata = new byte[]{buffer[8], buffer[9],
                                        buffer[10], buffer[11]};
                                for (int i = 0; i < fhrdata.length; i++) {
                                    fhr2Value = ((fhrdata[i] + 256) % 256);
                                    LogUtils.e("fhr2", "fhr2 = " + fhr2Value);
                                    if (mCallback != null) {
                                        mCallback.dispFhr2Data(fhr2Value);
                                    }
                                }
                                byte FHR2DeviceBattery = buffer[13];
                                if (mCallback != null) {
                                    mCallback.dispFHR2DeviceBattery(FHR2DeviceBattery);
                                }
                                sendFhrData(os, fhr_temp[0], fhr_temp[1]);
                            }
                        } else if (cmd == ConstantWifi.SOUND) {
                            LogUtils.e("数据类型： ", "声音数据----------------------------------");
                            if (edisonProbeType == 0) {
                                // Passes the whole read, header included, from offset 0 to len;
                                // sound packets from types 2 and 3 are ignored.
                                mLMTPDecoder.putData(buffer, 0, len);
                            } else if (edisonProbeType == 1) {
                                mLMTPDecoder.putData(buffer, 0, len);
                            }
                        } else if (cmd == 0x0C) {
                            LogUtils.e("数据类型： ", "宫缩数据----------------------------------");
                            byte[] toco_temp = new byte[]{buffer[6], buffer[7]};
                            byte[] tocodata = new byte[]{buffer[8], buffer[9],
                                    buffer[10], buffer[11]};
                            for (int i = 0; i < tocodata.length; i++) {
                                tocoValue = ((tocodata[i] + 256) % 256);
                                LogUtils.e("tocodata", "tocodata = " + tocoValue);
                                if (mCallback != null) {
                                    mCallback.dispTocoData(tocoValue);
                                }
                            }
                            byte tocoDeviceBattery = buffer[13];
                            if (mCallback != null) {
                                mCallback.dispTOCODeviceBattery(tocoDeviceBattery);
                            }
                            sendTocoData(os, toco_temp[0], toco_temp[1]);
                        }
                    }
                }
            } catch (IOException e) {
                if (mCallback != null) {
                    mCallback.dispServiceStatus(getResources().getString(R.string.service_read_data_fail));
                }
                isReading = false;
            } catch (NullPointerException e) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    mServerSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } finally {
                // Runs on every exit, including a client closing the connection (len < 0), so the
                // streams and socket are closed whatever ended the loop.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    private ConnectThread mConnectThread = null;
    private ServerThread mServerThread = null;
    private ServerSocket mServerSocket = null;
    /**
     * Handed out by onBind so the bound client can reach this instance directly.
     */
    public WifiBinder mBinder = new WifiBinder();

    /**
     * A Thread can be started only once, so cancel, which nulls mConnectThread, must run before
     * start is called again.
     */
    public void start() {
        if (mConnectThread == null) {
            mConnectThread = new ConnectThread();
        }
        mConnectThread.start();
        mLMTPDecoder.startWork();
    }

    /**
     * Unblocks both kinds of thread by closing their sockets: accept fails in ConnectThread and
     * read fails in the newest ServerThread, while older ServerThreads stop only after their next
     * read returns.
     */
    public void cancel() {
        isReading = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mServerThread != null && mServerThread.socket != null) {
            try {
                mServerThread.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Clearing the references lets the next start create a fresh ConnectThread.
        mServerThread = null;
        mConnectThread = null;
        mLMTPDecoder.stopWork();
    }

    /**
     * Passing null detaches the callback; the threads read the field again on each call.
     */
    public void setCallback(Callback cb) {
        mCallback = cb;
    }

    public class WifiBinder extends Binder {
        public WifiService getService() {
            return WifiService.this;
        }
    }

    public void sendHeartbeatPackets(DataOutputStream os) {
        byte[] byteHeart = makeHeartbeatPackets();
        sendData(os, byteHeart, byteHeart.length);
    }

    /**
     * Seven-byte packet made of the header, byte 2 holding the total length as in every builder
     * here, command 0x0a, and a fixed final byte 0x6F in place of a computed sum.
     */
    public byte[] makeHeartbeatPackets() {
        byte[] bytCmd = new byte[7];

        bytCmd[0] = ConstantWifi.HEADER1;
        bytCmd[1] = ConstantWifi.HEADER2;

        bytCmd[2] = (byte) 0x07;
        bytCmd[3] = (byte) 0x00;
        bytCmd[4] = (byte) 0x00;

        bytCmd[5] = 0x0a;

        bytCmd[6] = (byte) 0x6F;

        return bytCmd;
    }

    public void sendTOCOResetPackets(int cmd) {
        final byte[] bytCmd = makeTOCOResetPackets(cmd);
        // Targets the newest client only and does nothing when none is connected; the local copy
        // keeps the reference usable even if cancel nulls the field meanwhile.
        final ServerThread serverThread = mServerThread;
        if (serverThread != null) {
            // The caller is the UI thread, where Android refuses network writes.
            new Thread() {
                @Override
                public void run() {
                    sendData(serverThread.os, bytCmd, bytCmd.length);
                }
            }.start();
        }
    }

    /**
     * Eight bytes: header, length 8, command 0xA3, the low byte of the argument, and a checksum.
     */
    public byte[] makeTOCOResetPackets(int cmd) {
        byte[] bytCmd = new byte[8];

        bytCmd[0] = ConstantWifi.HEADER1;
        bytCmd[1] = ConstantWifi.HEADER2;

        bytCmd[2] = (byte) 0x08;
        bytCmd[3] = (byte) 0x00;
        bytCmd[4] = (byte) 0x00;

        bytCmd[5] = (byte) 0xA3;

        bytCmd[6] = (byte) cmd;

        // Byte 7 starts at 0, and the compound += narrows each step back to a byte, so it ends as
        // the sum of bytes 0 to 6 modulo 256. Example with argument 1: 0x08 + 0xA3 + 0x01 = 0xAC,
        // plus the two header bytes.
        for (int i = 0; i < 7; i++) {
            bytCmd[7] += bytCmd[i];
        }

        return bytCmd;
    }

    public void sendFhrData(DataOutputStream os, int packageNum1, int packageNum2) {
        byte[] bytefhr = makeFhrData(packageNum1, packageNum2);
        sendData(os, bytefhr, bytefhr.length);
    }

    /**
     * Nine-byte acknowledgement with command 3 that echoes the bytes taken from offsets 6 and 7 of
     * the received packet and ends with the fixed byte 0x14.
     */
    public byte[] makeFhrData(int packageNum1, int packageNum2) {
        byte[] bytCmd = new byte[9];

        bytCmd[0] = ConstantWifi.HEADER1;
        bytCmd[1] = ConstantWifi.HEADER2;

        bytCmd[2] = (byte) 0x09;
        bytCmd[3] = (byte) 0x00;
        bytCmd[4] = (byte) 0x00;

        bytCmd[5] = 3;
        bytCmd[6] = (byte) (packageNum1);
        bytCmd[7] = (byte) (packageNum2);
        bytCmd[8] = (byte) 0x14;

        return bytCmd;
    }

    public void sendTocoData(DataOutputStream os, int packageNum1, int packageNum2) {
        byte[] bytefhr = makeTocoData(packageNum1, packageNum2);
        sendData(os, bytefhr, bytefhr.length);
    }

    /**
     * Same layout as makeFhrData, but with command 12 (0x0C) to match the contraction packets it
     * answers.
     */
    public byte[] makeTocoData(int packageNum1, int packageNum2) {
        byte[] bytCmd = new byte[9];

        bytCmd[0] = ConstantWifi.HEADER1;
        bytCmd[1] = ConstantWifi.HEADER2;

        bytCmd[2] = (byte) 0x09;
        bytCmd[3] = (byte) 0x00;
        bytCmd[4] = (byte) 0x00;

        bytCmd[5] = 12;
        bytCmd[6] = (byte) (packageNum1);
        bytCmd[7] = (byte) (packageNum2);
        bytCmd[8] = (byte) 0x14;

        return bytCmd;
    }

    /**
     * Returns 1 after a successful write and flush, or 0 when os is null or the write fails; a
     * failure sleeps three seconds on the caller's thread, which for acknowledgements is the
     * reading ServerThread.
     */
    public int sendData(DataOutputStream os, byte[] bytSend, int sendlen) {
        int ret = 0;
        /* 发送 */
        if (os != null) {
            try {
                // Write chunk out to the stream
                os.write(bytSend, 0, sendlen);
                os.flush();
                ret = 1;
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }


    /**
     * Last converted samples, written only by ServerThread.
     */
    private int fhr1Value;
    private int fhr2Value;

    private int tocoValue;

    /**
     * Eight-byte control packet with command 0x66, the argument byte and a checksum over bytes 0
     * to 6; it is sent with 0 to start and 0xFF to stop.
     */
    public byte[] makeFhrCommand(byte cmd) {
        byte[] bytCmd = new byte[8];

        bytCmd[0] = ConstantWifi.HEADER1;
        bytCmd[1] = ConstantWifi.HEADER2;

        bytCmd[2] = (byte) 0x08;
        bytCmd[3] = (byte) 0x00;
        bytCmd[4] = (byte) 0x00;

        bytCmd[5] = 0x66;

        bytCmd[6] = cmd;

        for (int i = 0; i < 7; i++) {
            bytCmd[7] += bytCmd[i];
        }
        return bytCmd;
    }

    /**
     * Same layout with command 0x10; it is sent with 1 to start and 0 to stop.
     */
    public byte[] makeSoundCommand(byte cmd) {
        byte[] bytCmd = new byte[8];

        bytCmd[0] = ConstantWifi.HEADER1;
        bytCmd[1] = ConstantWifi.HEADER2;

        bytCmd[2] = (byte) 0x08;
        bytCmd[3] = (byte) 0x00;
        bytCmd[4] = (byte) 0x00;

        bytCmd[5] = 0x10;

        bytCmd[6] = cmd;

        for (int i = 0; i < 7; i++) {
            bytCmd[7] += bytCmd[i];
        }
        return bytCmd;
    }

    /**
     * Sends the FHR command with 0, then the sound command with 1; it returns 0 whether or not
     * either write succeeded.
     */
    public int sendStartCmd(DataOutputStream os) {
        if (os != null) {
            startData(os, (byte) 0x0);
            startData(os, (byte) 0x01);
        }
        return 0;
    }

    /**
     * Only 0 and 1 build a packet; any other value returns 0 without writing.
     */
    public int startData(DataOutputStream os, byte cmd) {
        int ret = 0;
        byte[] bytefhr;
        if (cmd == 0) {
            bytefhr = makeFhrCommand(cmd);
        } else if (cmd == 1) {
            bytefhr = makeSoundCommand(cmd);
        } else {
            return ret;
        }
        if (os != null) {
            try {
                // Write chunk out to the stream
                os.write(bytefhr, 0, bytefhr.length);
                os.flush();
                ret = 1;
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * (byte) 0xFF is -1, which stopData maps to the FHR command, so the device receives FHR 0xFF
     * followed by sound 0; it returns 0 regardless.
     */
    public int sendStopCmd(DataOutputStream os) {
        stopData(os, (byte) 0xFF);
        stopData(os, (byte) 0x0);
        return 0;
    }

    /**
     * Accepts only -1 and 0, mirroring startData; a null stream or any other value returns 0
     * without writing.
     */
    public int stopData(DataOutputStream os, byte cmd) {
        int ret = 0;
        byte[] bytefhr;
        if (cmd == -1) {
            bytefhr = makeFhrCommand(cmd);
        } else if (cmd == 0) {
            bytefhr = makeSoundCommand(cmd);
        } else {
            return ret;
        }
        if (os != null) {
            try {
                // Write chunk out to the stream
                os.write(bytefhr, 0, bytefhr.length);
                os.flush();
                ret = 1;
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }
}
