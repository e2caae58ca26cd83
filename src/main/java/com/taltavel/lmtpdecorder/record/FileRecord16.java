/*
 * Records audio by writing a WAV file and running an MP3 encoder next to it. prepareWaveFile
 * creates the WAV file, opens an appending stream, writes the header and then calls prepareMp3,
 * which opens an MP3 file with the same base name. encodeMp3 feeds sample blocks to the encoder.
 * finished closes the stream, rewrites the header with dataLength, deletes the WAV file and closes
 * the encoder, so it must come after prepareWaveFile.
 */
package com.taltavel.lmtpdecorder.record;

import android.util.Log;

import com.example.lame.lame.JNIMp3eNCODE;
import com.taltavel.lmtpdecorder.help.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 录音写文件并且编码成MP3录音文件
 */
public class FileRecord16 {
	/**
	 * File Header
	 */
	private WaveFileHeader16 mWaveFileHeader;
	private File path = Utils.getRecordFilePath();
	private String mFileName = null;
	public static final String mWaveFileSuffix = ".wav";
	File mWaveFile = null;
	private FileOutputStream mWaveFileOutputStream = null;
	private int dataLength = 0;
	public FileRecord16() {
		mWaveFileHeader = null;
		mFileName = String.valueOf(System.currentTimeMillis());
	}

	public void prepareWaveFile(File path,String fileName) {
		// 初始化长度
		dataLength = 0;
		synchronized (FileRecord16.this) {
			try {
				Log.e(LAMETAG, "prepareWaveFile()... ");
				// The file is set up only once while mWaveFile is set; finished clears it, so the
				// same instance can prepare a new recording.
				if (mWaveFile == null) {
					mWaveFile = new File(path,
							fileName + mWaveFileSuffix);
					mWaveFileOutputStream = new FileOutputStream(mWaveFile,true);
					mWaveFileHeader = new WaveFileHeader16();
					mWaveFileHeader.writeFileHeader(mWaveFile);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// prepareMp3 runs whenever mWaveFile was assigned, even if opening the stream then
			// failed.
			if(mWaveFile!=null)
				prepareMp3();
		}
	}

	public void finished() {
		if (mWaveFileOutputStream != null) {
			try {
				mWaveFileOutputStream.close();
				mWaveFileOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mWaveFileHeader != null) {
			mWaveFileHeader.setDataSize(dataLength);
			mWaveFileHeader.writeFileHeader(mWaveFile);
			mWaveFileHeader = null;
		}
		if(mWaveFile!=null&&mWaveFile.exists()){
			mWaveFile.delete();
			mWaveFile = null;
		}
		// Errors from closing the encoder are swallowed so that finished never throws.
		if(mLamp!=null){
			try {
				mLamp.closeMp3();
			} catch (Exception e) {
			}
		}
	}

	public String LAMETAG = "LAME_MAIN";
	public JNIMp3eNCODE mLamp = null;

	public void prepareMp3() {
		Log.e(LAMETAG, "prepareMp3()... ");
		if (mLamp == null) {
			mLamp = new JNIMp3eNCODE();
		}
		if (mWaveFile != null) {
			String tfileName = mWaveFile.toString();
			// Swaps the extension, so "/dir/123.wav" gives "/dir/123.mp3".
			String tettsvFileName = tfileName.substring(0, tfileName.lastIndexOf("."))
					+ ".mp3";
			mLamp.initMp3(tettsvFileName);
		}
	}
	/**
	 * 停止编码
	 */
	public void stopMp3(){
		if(mLamp!=null){
			Log.e(LAMETAG, "stopMp3()... ");
			mLamp.closeMp3();
		}
	}

	/**
	 * 编码
	 */
	public void encodeMp3(final short[] buf,int start,int len){
		// When start is 0 the whole array is passed along with len; otherwise only the range from
		// start to start+len is copied, so the encoder always reads from index 0. mLamp must first
		// be created by prepareMp3.
		mLamp.encode(start == 0 ? buf : Arrays.copyOfRange(buf, start, start + len), len);
	}
}
