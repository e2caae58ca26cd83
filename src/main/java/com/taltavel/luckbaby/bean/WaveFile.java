/*
 * Takes fetal-monitor packets from Bluetooth, wired and Wi-Fi sources, plays Bluetooth audio
 * through an AudioTrack, and, while recording, writes a .wav file, a .mp3 file through the LAME
 * JNI encoder, and a .fhr file of 6-byte records, all sharing one base name. Each analyse variant
 * watches the record flag: a false-to-true change runs clearFhrData, prepareWav, prepareFhr and
 * (except the byte[] variant) prepareMp3, and a true-to-false change or complete runs saveRecord.
 * FHR records collect in mFhrData under mFhrDataLock and are flushed once more than four are
 * queued. getCurrData marks the newest record as held back, so writeFhr keeps it queued until
 * changeBeat, changeTocoResetState or the end of the recording releases it.
 */
package com.taltavel.luckbaby.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.example.lame.lame.JNIMp3eNCODE;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.activity.MonitorTocoActivity;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.test.Test;
import com.qiniu.android.utils.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * @dialog 波形文件写入
 */
public class WaveFile {

    /**
     * @dialog 蓝牙名称
     */
    private String bluetoothName;
    /**
     * @dialog 是否有宫缩探头
     */
    public boolean isTocoExist;
    /**
     * @dialog wave文件头
     */
    private WaveHeader mWaveHeader = null;
    /**
     * @dialog 上下文管理器
     */
    private Context mContext = null;
    /**
     * @dialog audioTrack
     */
    private AudioTrack mAudioTrack;
    /**
     * @dialog 播放缓存
     */
    private short[] mHandleBuffer16bit = null;
    /**
     * @dialog 缓存index
     */
    private int mHandlePos = 0;
    /**
     * @dialog 待写入文件
     */
    private File mWavFile;
    /**
     * @dialog 音频采样数
     */
    private int mSamples = 0;
    /**
     * LAME encoder from JNIMp3eNCODE.getLamp(), set by prepareMp3 and used by encodeMp3 and
     * stopMp3; it stays non-null after stopMp3.
     */
    public JNIMp3eNCODE mLamp = null;
    public static String LAMETAG = "LAME_MAIN";//lame Tag

    /**
     * @dialog 音频数据输出流
     */
    private DataOutputStream mDos = null;
    /**
     * @dialog fhr输出流
     */
    private DataOutputStream mFHRDos = null;
    /**
     * @dialog 音频采样率
     */
    private final static int FREQ = 4000;

    /**
     * @dialog 待写入文件名
     */
    public String mOutputName;
    /**
     * @dialog fhr数据链表
     */
    private ArrayList<byte[]> mFhrData = new ArrayList<byte[]>();
    /**
     * @dialog fhr数据锁
     */
    private Object mFhrDataLock = new Object();
    /**
     * @dialog fhr数据分析时使用,放入文件链表中
     */
    private int mFhrDataHolderIndex = -1;
    /**
     * @dialog 待写入HRF文件
     */
    private File mFhrFile;
    /**
     * @dialog 是否正在录制
     */
    public boolean isRecord = false;
    /**
     * Last values read from the "online_status" and "current_status" preferences when an output
     * name was chosen.
     */
    private String onlineStatus;
    private String currentStatus;
    /**
     * Counts FHR records from iFM10B devices, so that every Nth record is queued twice; it is
     * reset to 0 each time a duplicate is added.
     */
    public int iFM10BLostDataCount = 0;

    /**
     * The 5120-sample buffer is where Bluetooth audio is decoded; only the four chunk IDs are set
     * here, and writeWaveHeader fills the numeric header fields at save time.
     */
    public WaveFile(Context context) {
        mContext = context;
        if (mHandleBuffer16bit == null) {
            mHandleBuffer16bit = new short[5120];
        }
        if (mWaveHeader == null) {
            mWaveHeader = new WaveHeader();
            mWaveHeader.mRiffID = new byte[] {'R', 'I', 'F', 'F'};
            mWaveHeader.mRiffFormat = new byte[] {'W', 'A', 'V', 'E'};
            mWaveHeader.mFmtID = new byte[] {'f', 'm', 't', ' '};
            mWaveHeader.mDataID = new byte[] {'d', 'a', 't', 'a'};
        }
    }

    /**
     * Same as the one-argument constructor, but the name is also stored and written into the FHR
     * header, which gets "null" when no name is given.
     */
    public WaveFile(Context context, String bluetoothName) {
        mContext = context;
        this.bluetoothName = bluetoothName;
        if (mHandleBuffer16bit == null) {
            mHandleBuffer16bit = new short[5120];
        }
        if (mWaveHeader == null) {
            mWaveHeader = new WaveHeader();
            mWaveHeader.mRiffID = new byte[] {'R', 'I', 'F', 'F'};
            mWaveHeader.mRiffFormat = new byte[] {'W', 'A', 'V', 'E'};
            mWaveHeader.mFmtID = new byte[] {'f', 'm', 't', ' '};
            mWaveHeader.mDataID = new byte[] {'d', 'a', 't', 'a'};
        }
    }

    /**
     * @dialog 暂停结束录制
     * @param complete == true 结束录制
     * @param record == true 录制中
     */
    public void analyse(BluetoothData value, boolean complete, boolean record) {
        // complete ends the session: playback is released, an active recording is saved as
        // complete, and counters and the output name are reset.
        if (complete) {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (isRecord) {
                saveRecord(true);
                isRecord = false;
            }
            clear();
        } else {
            // On a record-flag change, stopping saves the files and starting opens new ones;
            // prepareMp3 must follow prepareWav, because it derives its path from mWavFile.
            if (isRecord != record) {
                if (isRecord && !record) {
                    saveRecord(false);
                } else if (!isRecord && record){
                    clearFhrData();
                    prepareWav();
                    prepareFhr();
                    Utils.yn_phone = null;
                    prepareMp3();
                }
                isRecord = record;
            }
            // Type 0x01 carries 200 audio samples, which are always played; type 0x02 carries one
            // FHR record.
            if (value.dataType == 0x01) {
                int frameCount = 200;
                int currPos = mHandlePos;
                // 100 ADPCM bytes from offset 3 give the packet's 200 samples, as LMTPDecoder
                // decodes them.
                ADPCM.decodeAdpcm(mHandleBuffer16bit, currPos, value.mValue, 3, 100,
                        value.mValue[104], value.mValue[105], value.mValue[106]);
                // Both branches below return mHandlePos to 0, so each packet is decoded into the
                // start of the buffer.
                mHandlePos += frameCount;
                value.isHandled = true;
                if (mAudioTrack == null) {
                    prepareAudioTrack();
                }
                // Plays 200 samples starting at currPos, so currPos + 200 must stay within
                // the 5120-sample buffer.
                mAudioTrack.write(mHandleBuffer16bit, currPos, frameCount);
                mAudioTrack.flush();
                if (!isRecord) {
                    mHandlePos = 0;
                } else {
                    // Always true after a packet adds 200, so each packet's samples are passed to
                    // the MP3 encoder and counted in mSamples for the WAV header.
                    if (mHandlePos >= 200) {
                        try {
                            encodeMp3(mHandleBuffer16bit, 0, mHandlePos);
                            Utils.BigEndian2Bytes(mHandleBuffer16bit, 0, mHandlePos);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                mDos.flush();
                                mDos.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        mSamples += mHandlePos;
                        mHandlePos = 0;
                    }
                }
            } else if (value.dataType == 0x02) {
                // Builds a 6-byte FHR record from packet bytes 3, 5, 6, 7 and 8; byte 5 starts at
                // 0 and is incremented by getCurrData.
                byte[] dataToWrite = new byte[6];
                dataToWrite[0] = value.mValue[3];
                dataToWrite[1] = value.mValue[5];
                dataToWrite[2] = value.mValue[6];
                dataToWrite[3] = value.mValue[7];
                dataToWrite[4] = value.mValue[8];
                dataToWrite[5] = 0x00;
                value.isHandled = true;
                synchronized (mFhrDataLock) {
                    mFhrData.add(dataToWrite);
                    // For iFM10B devices, every second record is queued twice: the counter goes 1,
                    // then 2, which exceeds 1, so it resets to 0 and the same array is added
                    // again.
                    if (BabyApplication.mBluetoothDeviceName.startsWith("iFM10B")) {
                        iFM10BLostDataCount++;
                        if (iFM10BLostDataCount > 1) {
                            iFM10BLostDataCount = 0;
                            mFhrData.add(dataToWrite);
                        }
                    }
                }
                // More than four queued records trigger a flush while recording; when not
                // recording, the queue is trimmed to its newest record.
                if (mFhrData.size() > 4) {
                    if (isRecord) {
                        writeFhr(false, complete);
                    } else {
                        clearFhrData();
                    }
                }
            }
        }
    }

    /**
     * @dialog 保存录制
     */
    public void saveRecord(boolean isComplete) {
        // Order: leftover WAV samples are written and the stream is closed, all FHR records are
        // flushed with no hold-back, the 44-byte WAV header is rewritten from mSamples, and the
        // MP3 is closed.
        try {
            if (mDos != null) {
                writeWav();
                mDos.close();
            }
            if (mFHRDos != null) {
                writeFhr(true, isComplete);
                mFHRDos.close();
            }
            if (mWavFile != null) {
                writeWaveHeader();
            }
            stopMp3();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }  finally {
            // Clearing the streams, files and name makes the next prepareWav and prepareFhr create
            // a new file pair under a new name.
            mDos = null;
            mFHRDos = null;
            mWavFile = null;
            mFhrFile = null;
            mOutputName = null;
        }
    }

    /**
     * FHR-only variant; it opens WAV and FHR files but not an MP3, and every fifth iFM10B record
     * is queued twice (counter threshold 4).
     */
    public void analyse(byte[] fhr, boolean complete, boolean record) {
        if (complete) {
            if (isRecord) {
                saveRecord(true);
                isRecord = false;
            }
            clear();
        } else {
            if (isRecord != record) {
                if (isRecord && !record) {
                    saveRecord(false);
                } else if (!isRecord && record) {
                    clearFhrData();
                    prepareWav();
                    prepareFhr();
                    Utils.yn_phone = null;
                }
                isRecord = record;
            }
            synchronized (mFhrDataLock) {
                mFhrData.add(fhr);
                if (BabyApplication.mBluetoothDeviceName.startsWith("iFM10B")) {
                    iFM10BLostDataCount++;
                    if (iFM10BLostDataCount > 4) {
                        iFM10BLostDataCount = 0;
                        mFhrData.add(fhr);
                    }
                }
            }
            if (mFhrData.size() > 4) {
                if (isRecord) {
                    writeFhr(false, complete);
                } else {
                    clearFhrData();
                }
            }
        }
    }

    /**
     * Wired variant; the audio is not played, but while recording all length samples are encoded
     * to MP3 each call and added to mSamples.
     */
    public void analyseWired(short[] audioData, int length,  byte[] fhr, boolean complete, boolean record) {
        if (complete) {
            if (isRecord) {
                saveRecord(true);
                isRecord = false;
            }
            clear();
        } else {
            int currPos;
            if (isRecord != record) {
                if (isRecord && !record) {
                    saveRecord(false);
                } else if (!isRecord && record){
                    clearFhrData();
                    prepareWav();
                    prepareFhr();
                    prepareMp3();
                    Utils.yn_phone = null;
                }
                isRecord = record;
            }
            currPos = mHandlePos;
            mHandlePos += length;
            if (!isRecord) {
                mHandlePos = 0;
            } else {
                try {
                    encodeMp3(audioData, 0, length);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        mDos.flush();
                        mDos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // mHandlePos equals length here, since it was taken from 0 just above, so mSamples
                // grows by this call's sample count.
                mSamples += mHandlePos;
                mHandlePos = 0;
            }
            synchronized (mFhrDataLock) {
                mFhrData.add(fhr);
            }
            if (mFhrData.size() > 4) {
                if (isRecord) {
                    writeFhr(false, complete);
                } else {
                    clearFhrData();
                }
            }
        }
    }

    /**
     * Wi-Fi variant; it only queues FHR records, with no iFM10B duplication, yet still opens an
     * MP3 encoder when recording starts.
     */
    public void analyseWifi(byte[] fhr, boolean complete, boolean record) {
        if (complete) {
            if (isRecord) {
                saveRecord(true);
                isRecord = false;
            }
            clear();
        } else {
            if (isRecord != record) {
                if (isRecord && !record) {
                    saveRecord(false);
                } else if (!isRecord && record){
                    clearFhrData();
                    prepareWav();
                    prepareFhr();
                    prepareMp3();
                    Utils.yn_phone = null;
                }
                isRecord = record;
            }
            synchronized (mFhrDataLock) {
                mFhrData.add(fhr);

            }
            if (mFhrData.size() > 4) {
                if (isRecord) {
                    writeFhr(false, complete);
                } else {
                    clearFhrData();
                }
            }
        }
    }

    /**
     * @dialog 标记当前fhr数据的节拍变化
     * @param fhr 当前fhr数据
     */
    public void changeBeat(byte[] fhr) {
        // Sets bit 3 of byte 3 in the given record and drops any hold-back, so the next writeFhr
        // flushes the whole queue.
        fhr[3] |= (0x1 << 3);
        synchronized (mFhrDataLock) {
            mFhrDataHolderIndex = -1;
        }
    }

    /**
     * @dialog 清除缓存数据
     */
    public void clearFhrData() {
        // Replaces the queue with a new list holding only the newest record, if any, so
        // getCurrData still has a current record after the trim.
        byte[] last = null;
        synchronized (mFhrDataLock) {
            if (mFhrData.size() > 0) {
                last = mFhrData.get(mFhrData.size() - 1);
            }
            mFhrData = new ArrayList<byte[]>();
            if (last != null) {
                mFhrData.add(last);
            }
        }
    }

    /**
     * @dialog 保存TOCO复位状态
     * @param fhr 当前fhr数据
     */
    public void changeTocoResetState(byte[] fhr) {
        // Sets bit 4 of byte 3 in the given record and drops any hold-back, as changeBeat does.
        fhr[3] |= (0x1 << 4);
        synchronized (mFhrDataLock) {
            mFhrDataHolderIndex = -1;
        }
    }

    /**
     * @dialog 写入wave文件头数据
     */
    private void writeWaveHeader() {
        // Fields for 16-bit mono PCM at FREQ; for example, 4000 samples (one second) give data
        // size 8000, RIFF size 8036 and 8000 bytes per second.
        mWaveHeader.mRiffSize = mSamples * 2 + 36;
        mWaveHeader.mFmtSize = 16;
        mWaveHeader.mFormatTag = 1;
        mWaveHeader.mChannels = 1;
        mWaveHeader.mSamplesPerSec = FREQ;
        mWaveHeader.mBitsPerSample = 16;
        mWaveHeader.mAvgBytesPerSec = mWaveHeader.mSamplesPerSec
            * mWaveHeader.mBitsPerSample / 8;
        mWaveHeader.mBlockAlign = 2;
        mWaveHeader.mDataSize = mSamples * 2;
        // Reset before writing, so the next recording counts from zero even if the write fails.
        mSamples = 0;
        try {
            // Overwrites the 44 zero bytes that prepareWav reserved at offset 0; the fields
            // written add up to exactly 44 bytes.
            RandomAccessFile randomWriteFile = new RandomAccessFile(mWavFile,
                    "rw");
            randomWriteFile.seek(0);
            randomWriteFile.write(mWaveHeader.mRiffID);
            // RandomAccessFile.writeInt and writeShort write big-endian, and WAV header fields are
            // little-endian, so every numeric value goes through the Utils byte-order helpers
            // first.
            randomWriteFile.writeInt(Utils
                    .BigEndian2LittleEndian32(mWaveHeader.mRiffSize));
            randomWriteFile.write(mWaveHeader.mRiffFormat);
            randomWriteFile.write(mWaveHeader.mFmtID);
            randomWriteFile.writeInt(Utils
                    .BigEndian2LittleEndian32(mWaveHeader.mFmtSize));
            randomWriteFile.writeShort(Utils
                    .BigEndian2LittleEndian16(mWaveHeader.mFormatTag));
            randomWriteFile.writeShort(Utils
                    .BigEndian2LittleEndian16(mWaveHeader.mChannels));
            randomWriteFile.writeInt(Utils
                    .BigEndian2LittleEndian32(mWaveHeader.mSamplesPerSec));
            randomWriteFile.writeInt(Utils
                    .BigEndian2LittleEndian32(mWaveHeader.mAvgBytesPerSec));
            randomWriteFile.writeShort(Utils
                    .BigEndian2LittleEndian16(mWaveHeader.mBlockAlign));
            randomWriteFile.writeShort(Utils
                    .BigEndian2LittleEndian16(mWaveHeader.mBitsPerSample));
            randomWriteFile.write(mWaveHeader.mDataID);
            randomWriteFile.writeInt(Utils
                    .BigEndian2LittleEndian32(mWaveHeader.mDataSize));
            randomWriteFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @dialog 清除相刚数据
     */
    public void clear() {
        mSamples = 0;
        mHandlePos = 0;
        mOutputName = null;
        mFhrDataHolderIndex = -1;
    }

    /**
     * @dialog 预处理fhr文件
     */
    public void prepareFhr() {
        // 生成输出文件名
        if (mOutputName == null) {
            // The name is generated only once per recording; whichever of prepareWav and
            // prepareFhr runs first sets it, and both files share it.
            onlineStatus = getSetingStatus(mContext);
            currentStatus = getCurrentStatus(mContext);
            // Only when both preferences equal "true" is the name taken from MonitorTocoActivity;
            // a missing preference counts as not "true".
            if (onlineStatus != null && currentStatus != null
                && currentStatus.equals("true") && onlineStatus.equals("true")) {
                mOutputName = MonitorTocoActivity.nullFileName;
            } else {
                mOutputName = getOutputName();
            }
        }
        if (mFHRDos == null) {
            mFhrFile = new File(Utils.RecordFile, mOutputName + ".fhr");
            try {
                if (!mFhrFile.exists()) {
                    mFhrFile.createNewFile();
                }
                String bluetoothName;
                if (this.bluetoothName == null) {
                    bluetoothName = "null";
                } else {
                    bluetoothName = this.bluetoothName;
                }
                // A 4-part name such as "0_20_3_<millis>" from getOutputName skips its first part;
                // the remaining numbers fill the header, and names with other part counts get no
                // header.
                String[] strInfo = mOutputName.split("_");
                if (strInfo.length == 3) {
                    FhrHeader fhrHeader = new FhrHeader(
                            Integer.valueOf(strInfo[0]), Integer.valueOf(strInfo[1]),
                            bluetoothName, Long.valueOf(strInfo[2]));
                    fhrHeader.writeToFile(mFhrFile);
                } else if (strInfo.length == 4) {
                    FhrHeader fhrHeader = new FhrHeader(
                        Integer.valueOf(strInfo[1]), Integer.valueOf(strInfo[2]),
                        bluetoothName, Long.valueOf(strInfo[3]));
                    fhrHeader.writeToFile(mFhrFile);
                }
                // Opened in append mode, so the header written by FhrHeader is kept and the
                // records follow it.
                mFHRDos = new DataOutputStream(new FileOutputStream(mFhrFile,
                        true));
                // An all-zero leading record; bit 6 of byte 4 is set when isTocoExist is false.
                byte[] headerNoToco = new byte[6];
                if (!this.isTocoExist) {
                    headerNoToco[4] |= (0x1 << 6);
                }
                mFHRDos.write(headerNoToco);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @dialog 获取当前状态
     */
    public String getCurrentStatus(Context context) {
        // Reads "current_status" from the "config" preferences, in mode 0 (private); it returns
        // null if the key is absent.
        SharedPreferences pref = context.getSharedPreferences(
                "config", 0);
        String result = pref.getString("current_status", null);
        return result;
    }

    /**
     * @dialog 获取在线状态
     */
    public String getSetingStatus(Context context) {
        // Reads "online_status" from the same "config" preferences, returning null when it is
        // absent.
        SharedPreferences pref = context.getSharedPreferences(
                "config", 0);
        String result = pref.getString("online_status", null);
        return result;
    }

    /**
     * @dialog 预处理wave文件
     */
    public void prepareWav() {
        // 建wav文件
        if (mOutputName == null) {
            // Same name choice as in prepareFhr; the two methods share mOutputName.
            onlineStatus = getSetingStatus(mContext);
            currentStatus = getCurrentStatus(mContext);
            if (onlineStatus != null && currentStatus != null
                && currentStatus.equals("true") && onlineStatus.equals("true")) {
                mOutputName = MonitorTocoActivity.nullFileName;
            } else {
                mOutputName = getOutputName();
            }
        }
        if (mDos == null) {
            mWavFile = new File(Utils.RecordFile, mOutputName + ".wav");
            try {
                if (!mWavFile.exists()) {
                    mWavFile.createNewFile();
                }
                // Not in append mode, so an existing file of the same name is truncated.
                mDos = new DataOutputStream(
                        new FileOutputStream(mWavFile));
                // Reserves 44 bytes for the header that writeWaveHeader writes once the sample
                // count is known.
                byte[] header = new byte[44];
                mDos.write(header);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (mDos != null) {
                        mDos.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化AudioTrack
     */
    private void prepareAudioTrack() {
        // Android声音设备
        final int SAMPLING_RATE = FREQ;
        // Three times the minimum buffer size for 16-bit mono at 4000 Hz, in streaming mode, so
        // each 200-sample write is queued.
        int minBufSize = AudioTrack.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 3;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufSize,
                AudioTrack.MODE_STREAM);
        // Sets both channels to the maximum volume before playback starts.
        mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
                AudioTrack.getMaxVolume());
        mAudioTrack.flush();
        mAudioTrack.play();
    }

    /**
     * @dialog 写入wave音频数据
     */
    private void writeWav() {
        // Writes whatever samples are still pending in mHandleBuffer16bit to the WAV stream; the
        // analyse paths usually leave none, since they reset mHandlePos.
        if (mHandlePos != 0) {
            try {
                byte[] soundTmp = Utils.BigEndian2Bytes(mHandleBuffer16bit, 0,
                        mHandlePos);
                mDos.write(soundTmp, 0, soundTmp.length);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    mDos.flush();
                    mDos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            mSamples += mHandlePos;
            mHandlePos = 0;
        }
    }

    /**
     * @dialog 写入hrf数据
     * @param isEnd 是否结束录制
     * @param isCostomize 是否停止播放
     */
    public void writeFhr(boolean isEnd, boolean isCostomize) {
        // Captures the current queue; under the lock, a new list replaces it, and the captured
        // list becomes the batch to write.
        ArrayList<byte[]> buffer = mFhrData;
        synchronized (mFhrDataLock) {
            if (isEnd) {
                mFhrDataHolderIndex = -1;
            }
            // Without hold-back, the whole batch is written; otherwise records from the held index
            // onward move to the new queue and the held record ends up at index 0.
            if (mFhrDataHolderIndex == -1) {
                mFhrData = new ArrayList<byte[]>();
            } else {
                // Example: with 5 queued and a held index of 3, records 3 and 4 stay queued and
                // records 0 to 2 (18 bytes) are written.
                int tmp = mFhrDataHolderIndex;
                mFhrData = new ArrayList<byte[]>();
                while (tmp < buffer.size()) {
                    mFhrData.add(buffer.get(tmp++));
                }
                mFhrDataHolderIndex = 0;
                buffer.removeAll(mFhrData);
            }
            // When a recording ends with isCostomize false and nothing is left queued, the last
            // written record is queued again, so getCurrData still returns a current record.
            if (isEnd && !isCostomize && buffer.size() > 0 && mFhrData.size() == 0) {
                mFhrData.add(buffer.get(buffer.size() - 1));
            }
        }
        // Each record contributes its first 6 bytes, in queue order; the records count toward
        // Test.fhrcount even when no stream is open.
        int size = buffer.size();
        Test.fhrcount += size;
        byte[] dataToWrite = new byte[6 * size];
        int index = 0;
        for (int i = 0; i < size; i++) {
            byte[] tmp = buffer.get(i);
            dataToWrite[index++] = tmp[0];
            dataToWrite[index++] = tmp[1];
            dataToWrite[index++] = tmp[2];
            dataToWrite[index++] = tmp[3];
            dataToWrite[index++] = tmp[4];
            dataToWrite[index++] = tmp[5];
        }
        if (mFHRDos == null) {
            return;
        }
        try {
            mFHRDos.write(dataToWrite);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                mFHRDos.flush();
                mFHRDos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * @dialog 获取待写入文件名字
     */
    public String getOutputName() {
        String fileName = null;
        // Week and day come from the first two elements of Pregnant.getTime, for the application's
        // pregnancy calendar against now.
        Calendar birthDate = BabyApplication.pregnant.getCalendar();
        Calendar currentDate = Calendar.getInstance();
        long currentMillis = currentDate.getTimeInMillis();
        int[] time = Pregnant.getTime(birthDate, currentDate);
        int week_now = time[0];
        int day_now = time[1];
        // Prefix precedence: Utils.yn_phone, then BabyApplication.uid, then "0"; the result always
        // has four "_"-separated parts unless the prefix itself contains "_".
        if (!StringUtils.isNullOrEmpty(Utils.yn_phone)) {
            //temp : telNumber + _ + m_w.day + _ + g_w.day + _  + currentTime
            fileName = Utils.yn_phone + "_" + week_now + "_" + day_now + "_" + currentMillis;
        } else {
            if (!StringUtils.isNullOrEmpty(BabyApplication.uid)) {
                // temp : server_yid + _ + m_w.day + _ + g_w.day + _  + currentTime
                fileName = BabyApplication.uid + "_" + week_now + "_" + day_now + "_" + currentMillis;
            } else {
                // temp : 0 + _ + m_w.day + _ + g_w.day + _  + currentTime
                fileName = "0" + "_" + week_now + "_" + day_now + "_" + currentMillis;
            }
        }
        return fileName;
    }

    /**
     * Returns the newest queued record, or null when the queue is empty, and holds it back from
     * the next writeFhr.
     */
    public byte[] getCurrData() {
        synchronized (mFhrDataLock) {
            if (mFhrData.size() == 0) {
                return null;
            }
            mFhrDataHolderIndex = mFhrData.size() - 1;
            byte[] currData = mFhrData.get(mFhrDataHolderIndex);
            // Byte 5 counts how many times this record was handed out; a byte increment wraps past
            // 127.
            currData[5]++;
            return currData;
        }
    }

    /**
     * @dialog 预处理mp3文件文件
     */
    public void prepareMp3() {
        //根据wav的路径，拼接出mp3的文件路径
        mLamp = JNIMp3eNCODE.getLamp();
        mLamp.getVersion();
        // Needs mWavFile set by prepareWav; the MP3 path is the WAV path with its extension
        // replaced, e.g. "x.wav" becomes "x.mp3".
        String wavPost = mWavFile.toString();
        String mp3Post = wavPost.substring(0, wavPost.lastIndexOf(".")) + ".mp3";
        mLamp.initMp3(mp3Post);
    }

    /**
     * @dialog 关闭mp3文件
     */
    public void stopMp3() {
        // Closes the encoder's output if an encoder was obtained; mLamp itself stays set.
        if (mLamp != null) {
            mLamp.closeMp3();
        } else {
            mLamp = null;
        }
    }

    /**
     * @dialog 编码并保存mp3数据
     * @param buf buffer
     * @param start buf 起始位置
     * @param bytesRead 样本数
     */
    public void encodeMp3(short[] buf, int start, int bytesRead) {
        // Hands the buffer and sample count to the encoder that prepareMp3 opened, so it must run
        // after prepareMp3.
        mLamp.encode(buf, bytesRead);
    }
}
