/*
 * Holds WAV header fields; WaveFile sets the chunk IDs at construction and the numeric fields at
 * save before writing them in order.
 */
package com.taltavel.luckbaby.bean;

/**
 * @dialog WAV 头
 *
 */
public class WaveHeader {
    public byte[] mRiffID;
    public int mRiffSize;
    public byte[] mRiffFormat;
    public byte[] mFmtID;
    public int mFmtSize;
    public short mFormatTag;
    public short mChannels;
    public int mSamplesPerSec;
    public int mAvgBytesPerSec;
    public short mBlockAlign;
    public short mBitsPerSample;
    public byte[] mDataID;
    public int mDataSize;
}
