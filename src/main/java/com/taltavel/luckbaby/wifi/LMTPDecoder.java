/*
 * Feeds received bytes through a pipe into a ring buffer and plays the sound packets found there.
 * prepare must run first to connect the pipe, create the buffer and start audio output; startWork
 * then launches one thread that reads the pipe into the FhrByteDataBuffer and one that takes
 * packets out and decodes them, and stopWork cancels both. putData is the entry point for network
 * data and only writes while working. release stops work if needed and frees the pipe and the
 * audio track.
 */
package com.taltavel.luckbaby.wifi;

import com.taltavel.luckbaby.activity.WiFiMonitorActivity;
import com.taltavel.luckbaby.bean.ADPCM;

import java.io.File;
import java.io.IOException;

/**
 * 从接收的数据流中分析出TCP包的内容，通知包分析处理对象
 * 
 * 
 */

public class LMTPDecoder {

    private java.io.PipedInputStream mPipedInputStream = null;
    private java.io.PipedOutputStream mPipedOutputStream = null;
    private InputThread mInputThread = null;
    private FhrByteDataBuffer mByteDataBuffer = null;
    private DecodeThread mDecodeThread = null;
    private MyAudioTrack16Bit mMyAudioTrack16Bit = null;
    private boolean isWorking = false;
    private boolean isRecording = false;
    private int fmCounter = 0;
    private int tocoCounter = 0;
    private int docMark = 0;

    /**
     * 预准备
     */

    public boolean prepare() {
        mPipedInputStream = new java.io.PipedInputStream();
        mPipedOutputStream = new java.io.PipedOutputStream();
        try {
            // On failure both ends are closed and cleared and false is returned, leaving no buffer
            // or audio track created.
            mPipedOutputStream.connect(mPipedInputStream);
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            try {
                mPipedInputStream.close();
                mPipedOutputStream.close();
            } catch (java.io.IOException ex2) {
                ex2.printStackTrace();
            }
            mPipedInputStream = null;
            mPipedOutputStream = null;
            isWorking = false;
            return false;
        }
        mByteDataBuffer = new FhrByteDataBuffer();
        mMyAudioTrack16Bit = new MyAudioTrack16Bit();
        // Audio output starts playing here, before any thread runs.
        mMyAudioTrack16Bit.prepareAudioTrack();
        isWorking = false;
        return true;
    }

    /**
     * 工作
     */

    public void startWork() {
        mInputThread = new InputThread();
        mDecodeThread = new DecodeThread();
        if (mDecodeThread != null) {
            // Both threads share mByteDataBuffer, whose synchronized methods keep their index
            // updates apart.
            mDecodeThread.start();
        }
        if (mInputThread != null) {
            mInputThread.start();
        }
        isWorking = true;
    }

    /**
     * 停止工作
     */
    public void stopWork() {
        // Cleared first so putData stops writing into the pipe before the threads are cancelled;
        // the next startWork makes new threads, since a thread can be started only once.
        isWorking = false;
        if (mInputThread != null) {
            mInputThread.cancel();
        }
        mInputThread = null;
        if (mDecodeThread != null) {
            mDecodeThread.cancel();
        }
        mDecodeThread = null;
    }

    /**
     * 释放
     */
    public void release() {
        if (isWorking) {
            stopWork();
        }
        try {
            if (mPipedInputStream != null) {
                mPipedInputStream.close();
            }
            if (mPipedOutputStream != null) {
                mPipedOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mPipedInputStream = null;
        mPipedOutputStream = null;
        mByteDataBuffer = null;
        // The buffer and pipe are gone after this, so prepare must run again before startWork.
        mMyAudioTrack16Bit.releaseAudioTrack();
    }

    public boolean isWorking() {
        return isWorking;
    }

    /**
     * 将接收的数据输入流中
     * 
     * @param data
     * @param offset
     * @param length
     */

    public void putData(byte[] data, int offset, int length) {
        if (isWorking) {
            try {
                // A piped write blocks while the pipe's buffer is full, so the caller waits on
                // InputThread draining it.
                mPipedOutputStream.write(data, offset, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void dataAnalyze(WifiData data) {
        // Runs on the decode thread for each returned packet; FHR and TYPE_NONE packets are
        // dropped without effect.
        if (data.dataType == WifiData.DataType.TYPE_FHR) {
        } else if (data.dataType == WifiData.DataType.TYPE_SOUND) {
            // The decoder takes the packet's 100 bytes from offset 10 and the three trailing bytes
            // 110 to 112. All 200 samples go to playback and, when enabled, to the recorder.
            short[] value = new short[200];
            ADPCM.decodeAdpcm(value, 0, data.mValue, 10, 100, data.mValue[110], data.mValue[111], data.mValue[112]);
            if (mMyAudioTrack16Bit != null) {
                mMyAudioTrack16Bit.writeAudioTrack(value, 0, 200);
            }
            if (WiFiMonitorActivity.mWaveFile != null && WiFiMonitorActivity.isRecord) {
                WiFiMonitorActivity.mWaveFile.encodeMp3(value, 0, value.length);
            }
        }
    }

    public boolean beginRecordWave(File path, String fname) {
        return isRecording;
    }

    public void finishRecordWave() {
        if (!isWorking) {
            return;
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * FM
     */
    private synchronized boolean getFM() {
        // Each setFM adds one pending mark and each call here consumes one, returning true until
        // the count is back to zero; the DocMark and TOCO pairs below count the same way.
        boolean flag;
        if (fmCounter > 0) {
            fmCounter--;
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    public synchronized void setFM() {
        fmCounter++;
    }

    /**
     * 标记DocMark
     */
    private synchronized boolean getDocMark() {
        boolean flag;
        if (docMark > 0) {
            docMark--;
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    public synchronized void setDocMark() {
        docMark++;
    }

    /**
     * 标记TOCO
     */
    private synchronized boolean getToco() {
        boolean flag;
        if (tocoCounter > 0) {
            tocoCounter--;
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    private synchronized void setToco() {
        tocoCounter++;
    }

    /**
     * 输入线程
     * 
     */
    class InputThread extends CycleThread {
        byte[] buffer = new byte[1024];
        int len = 0;

        @Override
        public void cycle() {
            try {
                // Reads up to 1024 bytes, blocking until data is written into the pipe.
                len = mPipedInputStream.read(buffer);
                mByteDataBuffer.addDatas(buffer, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    class DecodeThread extends CycleThread {
        @Override
        public void cycle() {
            // 在buffer中寻找包并解析

            if (mByteDataBuffer.canRead()) {
                WifiData btd = mByteDataBuffer.getBag();
                if (btd != null) {
                    dataAnalyze(btd);
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt from cancel lands here; the loop then sees its flag cleared and
                    // ends.
                    e.printStackTrace();
                }
            }
        }
    }
}
