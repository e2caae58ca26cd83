/*
 * Decodes a byte stream from a monitoring device. putData writes bytes into a pipe, InputThread
 * reads them into FhrByteDataBuffer, and DecodeThread takes complete packets and dispatches them
 * by type in dataAnalyze. Audio packets are ADPCM-decoded to 16-bit samples, played and optionally
 * encoded to a file, while FHR packets become FhrData passed to the listener. prepare must run
 * before startWork, because it creates the pipe, buffer and audio track the threads use. Mark
 * counters raised by the caller are used up one per FHR packet, and start, stop and
 * acknowledgement commands go back out through the listener's sendCommand.
 */
package com.taltavel.lmtpdecorder;

import com.taltavel.lmtpdecorder.data.FhrByteDataBuffer;
import com.taltavel.lmtpdecorder.data.FhrCommandMaker;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.lmtpdecorder.record.FileRecord;
import com.taltavel.lmtpdecorder.record.FileRecord16;
import com.taltavel.luckbaby.bean.ADPCM;
import com.taltavel.luckbaby.bean.BluetoothData;
import com.taltavel.luckbaby.wifi.CycleThread;
import com.taltavel.luckbaby.wifi.MyAudioTrack16Bit;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LMTP解码器
 */
public class LMTPDecoder {
	
	/**
	 * 输入流
	 */
	private PipedInputStream mPipedInputStream = null;
	
	/**
	 * 输出流
	 */
	private PipedOutputStream mPipedOutputStream = null;
	
	/**
	 * 把数据写入解码器的模块
	 */
	private InputThread mInputThread = null;
	
	/**
	 * 数据缓存器
	 */
	private FhrByteDataBuffer mByteDataBuffer = null;
	
	/**
	 * 解码数据的模块
	 */
	private DecodeThread mDecodeThread = null;
	
	/**
	 * 音频播放器
	 */
	private MyAudioTrack16Bit mMyAudioTrack16Bit = null;
	
	/**
	 * LMTP解码器事件
	 */
	private LMTPDecoderListener mLMTPDecoderListener = null;

	/**
	 * 判断解码器是否在工作
	 */
	private boolean isWorking = false;
	
	/**
	 * 记录状态
	 */
	private boolean isRecording = false;

	/**
	 * 胎动标记计数
	 */
	private int fmCounter = 0;
	/**
	 * 宫缩归零计数
	 */
	private int tocoCounter = 0;
	/**
	 * 标记计数
	 */
	private int docMark = 0;
	
	/**
	 * 监护计数
	 */
	private int monCount = 0;
	
	/**
	 * 是否需要回译音频数据
	 */
	private boolean needLoopTranslate = false;
	
	public LMTPDecoder() {
		
	}

	/**
	 * 存储FHR和声音数据得文件
	 */
	private FileRecord mFileRecord = null;
	private FileRecord16 mFileRecord16 = null;
	
	
	public boolean monState = false;
	public int startCmdLostCount = 0;
	public int stopCmdLostCount = 0;
	public boolean startCmdLost = false;
	public boolean stopCmdLost = false;
	
	
	public Timer timer=null;
	public TimerTask  task=null;
	
	/**
	 * 准备解码器
	 */
	public boolean prepare() {

		boolean success = true;

		mPipedInputStream = new PipedInputStream();
		mPipedOutputStream = new PipedOutputStream();

		try {
			// If connecting fails, both ends are closed and set to null and prepare returns false,
			// leaving the decoder unusable until prepare succeeds.
			mPipedOutputStream.connect(mPipedInputStream);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				mPipedInputStream.close();
				mPipedOutputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			mPipedInputStream = null;
			mPipedOutputStream = null;
			isWorking = false;
			success = false;
		}

		if (!success) {
			return false;
		}

		/**
		 * 初始化BytaDataBuffer
		 */
		mByteDataBuffer = new FhrByteDataBuffer();
		
		// Only prepare creates and prepares an audio track; stopWork and release call
		// releaseAudioTrack on this same instance.
		mMyAudioTrack16Bit = new MyAudioTrack16Bit();
		mMyAudioTrack16Bit.prepareAudioTrack();

		// Stays false until startWork, so putData drops any bytes written before then.
		isWorking = false;
		return true;
	}

	/**
	 * 让解码器开始工作,在"prepare"指令的基础上
	 */
	public void startWork() {
		/**
		 * 释放资源
		 */
		if(mDecodeThread != null) {
			// The old decode thread is cancelled before a new one is made, so two threads never
			// take packets from the same buffer.
			mDecodeThread.cancel();
			mDecodeThread = null;
		}
		
		if(mDecodeThread == null) {
			mDecodeThread = new DecodeThread();
		}
		if (mInputThread != null) {
			mInputThread.cancel();
		}
		mInputThread = new InputThread();
		
		if (mDecodeThread != null) {
			mDecodeThread.start();
		}
		
		if (mInputThread != null) {
			mInputThread.start();
		}
		
		// Set only after both threads have started; putData starts forwarding bytes from this
		// point.
		isWorking = true;
	}

	/**
	 * 让解码器停止工作
	 */
	public void stopWork() {

		// Cleared first so putData stops writing into the pipe while it is being closed.
		isWorking = false;
		
		if (mInputThread != null) {
			mInputThread.cancel();
			mInputThread = null;
		}
		
		if (mDecodeThread != null) {
			mDecodeThread.cancel();
			mDecodeThread = null;
		}
		
		/**
		 * 关闭输入流
		 */
		try {
			if (mPipedInputStream != null) {
				mPipedInputStream.close();
				mPipedInputStream = null;
			}
			
			if (mPipedOutputStream != null) {
				mPipedOutputStream.close();
				mPipedOutputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (mMyAudioTrack16Bit != null) {
			mMyAudioTrack16Bit.releaseAudioTrack();
		}
		
	}

	/**
	 * 释放资源
	 */
	public void release() {
		try {
			if (mPipedInputStream != null) {
				mPipedInputStream.close();
				mPipedInputStream = null;
			}

			if (mPipedOutputStream != null) {
				mPipedOutputStream.close();
				mPipedOutputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The pipe is already closed and set to null here, so stopWork only cancels the threads
		// and releases the audio track.
		if (isWorking) {
			stopWork();
		}

		if (mByteDataBuffer != null) {
			mByteDataBuffer = null;
		}

		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener = null;
		}
		
		if (mMyAudioTrack16Bit != null) {
			mMyAudioTrack16Bit.releaseAudioTrack();
		}
	}

	/**
	 * 判断解码器是否在工作
	 * 
	 * @return 返回解码器的工作状态
	 */
	public boolean isWorking() {
		return isWorking;
	}

	/**
	 * 把数据写入解码器
	 */
	public void putData(byte[] data, int off, int length) {
		// Bytes arriving while not working are dropped without notice; the length check is on the
		// array, not on the requested length.
		if (isWorking) {
			try {
				if (mPipedOutputStream != null && data.length > 0) {
					// A PipedOutputStream write blocks while the pipe's buffer is full, until
					// InputThread reads from it.
					mPipedOutputStream.write(data, off, length);
					mPipedOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按数据类型解析数据包
	 * 
	 * @param btd
	 */
	private void dataAnalyze(BluetoothData btd) {
		switch (btd.dataType) {
			case 1: // 音频
			{
				//一帧音频数据为100个字节
				short[] decodeBuff = new short[200];
				// Type 1 decodes the 100 ADPCM bytes at offsets 3 to 102 into 200 samples; bytes
				// 104 to 106 are passed as the decoder's last three arguments.
				ADPCM.decodeAdpcm(decodeBuff, 0, btd.mValue, 3,
						100, btd.mValue[104], btd.mValue[105],
						btd.mValue[106]);
				decodeData(decodeBuff);
				Constant.soundSum++;
				Constant.playCount++;
			}
			break;
			case 4: // 音频
			{
				// Type 4 decodes the same 100 bytes into 400 samples with the 10-bit variant;
				// decodeData plays them as two writes of 200.
				short[] decodeBuff = new short[400];
				//一帧音频数据为100个字节
				ADPCM.decodeAdpcmFor10Or12BitAnd100ms(decodeBuff, 0, btd.mValue, 3, 100, btd.mValue[104], btd.mValue[105],
						btd.mValue[106], (byte) 10);
				decodeData(decodeBuff);
				Constant.soundSum++;
				Constant.playCount++;
			}
			break;
			case 2: // FHR
			{

				FhrData mFhrData = new FhrData();

				// Masking turns the signed byte into 0 to 255, e.g. byte 0x8C (-116) becomes 140;
				// toco and afm are not masked, so values above 127 become negative.
				mFhrData.fhr1 = (int) btd.mValue[3] & 255;

				mFhrData.fhr2 = (int) btd.mValue[4] & 255;

				mFhrData.toco = (int) btd.mValue[5];

				mFhrData.afm = (int) btd.mValue[6];

				mFhrData.fhrSignal = (byte) (btd.mValue[7] & 0x03);

				/**
				 * (byte) 胎动状态，bit2：0表示当前无胎动；1表示有胎动
				 */
				mFhrData.afmFlag = (btd.mValue[7] & 0x04) != 0 ? (byte) 1
						: (byte) 0;

				/**
				 * (byte) 设备电量，bit3~bit0
				 */
				mFhrData.devicePower = (byte) (btd.mValue[8] & 0x0f);

				/**
				 * (byte)有无胎心1信号
				 */
				mFhrData.isHaveFhr1 = (btd.mValue[8] & 0x10) != 0 ? (byte) 1
						: (byte) 0;
				/**
				 * (byte)有无胎心2信号
				 */
				mFhrData.isHaveFhr2 = (btd.mValue[8] & 0x20) != 0 ? (byte) 1
						: (byte) 0;
				/**
				 * (byte)有无宫缩信号
				 */
				mFhrData.isHaveToco = (btd.mValue[8] & 0x40) != 0 ? (byte) 1
						: (byte) 0;
				/**
				 * (byte)有无胎动信号
				 */
				mFhrData.isHaveAfm = (btd.mValue[8] & 0x80) != 0 ? (byte) 1
						: (byte) 0;

				// Each flag takes one pending mark from its counter, so three calls to setFM mark
				// the next three FHR packets.
				if (getFM()) {
					mFhrData.fmFlag = 1;
				}

				if (getToco()) {
					mFhrData.tocoFlag = 1;
				}

				if (getDocMark()) {
					mFhrData.docFlag = 1;
				}

				if (mLMTPDecoderListener != null) {
					mLMTPDecoderListener.fhrDataChanged(mFhrData);
				}
			}
			break;
			case 3: // 带序号和校验和的FHR
			{
				// Checksum is the byte sum of bytes 0 to 10, wrapping modulo 256: a sum of 300
				// becomes 44 and must equal byte 11, or the packet is dropped.
				byte datas = 0;
				for (int i=0; i<11; i++) {
				    datas += btd.mValue[i];
				}
				if (datas != btd.mValue[11]) {
				    break;
				}

				// Little-endian 16-bit sequence number: byte 3 = 0x34 and byte 4 = 0x12 give
				// 0x1234 = 4660.
				int index = (btd.mValue[3] & 0xff) + ((btd.mValue[4] & 0xff) << 8);
				// Runs before the continuity check, so every packet that passes the checksum is
				// answered, with a stop command when not monitoring or an index acknowledgement
				// when monitoring.
				if(monState == false){
					reSendStartOrStopCmd(false);
				} else {
					rePlyAckMonIndex(index);
				}

				// 序号不连续的包不上报
				if (monCount != index) {
				    monCount = index + 1;
				    break;
                }

                monCount = index + 1;

				FhrData fhr = new FhrData();

				// Same field layout as type 2, shifted two bytes later by the sequence number.
				fhr.fhr1 = (int) btd.mValue[5] & 255;

				fhr.fhr2 = (int) btd.mValue[6] & 255;

				fhr.toco = (int) btd.mValue[7];

				fhr.afm = (int) btd.mValue[8];

				fhr.fhrSignal = (byte) (btd.mValue[9] & 0x03);

				/**
				 * (byte) 胎动状态，bit2：0表示当前无胎动；1表示有胎动
				 */
				fhr.afmFlag = (btd.mValue[9] & 0x04) != 0 ? (byte) 1
						: (byte) 0;

				/**
				 * (byte) 设备电量，bit3~bit0
				 */
				fhr.devicePower = (byte) (btd.mValue[10] & 0x0f);

				/**
				 * (byte)有无胎心1信号
				 */
				fhr.isHaveFhr1 = (btd.mValue[10] & 0x10) != 0 ? (byte) 1
						: (byte) 0;
				/**
				 * (byte)有无胎心2信号
				 */
				fhr.isHaveFhr2 = (btd.mValue[10] & 0x20) != 0 ? (byte) 1
						: (byte) 0;
				/**
				 * (byte)有无宫缩信号
				 */
				fhr.isHaveToco = (btd.mValue[10] & 0x40) != 0 ? (byte) 1
						: (byte) 0;
				/**
				 * (byte)有无胎动信号
				 */
				fhr.isHaveAfm = (btd.mValue[10] & 0x80) != 0 ? (byte) 1
						: (byte) 0;

				if (getFM()) {
					fhr.fmFlag = 1;
				}

				if (getToco()) {
					fhr.tocoFlag = 1;
				}

				if (getDocMark()) {
					fhr.docFlag = 1;
				}

				if (mLMTPDecoderListener != null) {
					mLMTPDecoderListener.fhrDataChanged(fhr);
				}
			}
			break;
			case 5: // 开始监护
			{
				// The device's start or stop confirmation clears the lost-command flags and makes
				// index 0 the next expected packet.
				clearStartOrStopCmd();
				needLoopTranslate = true;
				monCount = 0;
			}
			break;
			case 6: { // 停止监护
				clearStartOrStopCmd();
				needLoopTranslate = false;
				monCount = 0;
			}
			break;
			default:
			break;
		}
	}

	public void decodeData(byte[] decodeValue) {
	}

	public void decodeData(short[] decodeValue) {
		int length = decodeValue.length;
		if (mMyAudioTrack16Bit != null) {
			// Always writes the first 200 samples, so callers must pass at least 200; only a
			// 400-sample buffer gets its second half written.
			mMyAudioTrack16Bit.writeAudioTrack(decodeValue, 0, 200);
			if (400 == length) {
				mMyAudioTrack16Bit.writeAudioTrack(decodeValue, 200, 200);
			}
		}

		// Locks on this, like beginRecordWave and finishRecordWave, so the recorder is not
		// replaced or finished in the middle of an encode call.
		synchronized (this) {
			if (isRecording && mFileRecord16 != null) {
				mFileRecord16.encodeMp3(decodeValue, 0, decodeValue.length);
			}
		}
	}

	/**
	 * 开始录制声音文件
	 * 
	 * @return 录制状态
	 */
	public boolean beginRecordWave(File mFile, String recodeName) {
		// Recording starts only while working; an active recorder is finished before a new
		// FileRecord16 replaces it.
		if (!isWorking) {
			isRecording = false;
		} else {
			synchronized (this) {
				if (isRecording && mFileRecord16 != null) {
					mFileRecord16.finished();
				}
				mFileRecord16 = new FileRecord16();
				mFileRecord16.prepareWaveFile(mFile, recodeName);
				isRecording = true;
			}
		}
		return isRecording;
	}

	/**
	 * 结束录制声音文件
	 */
	public void finishRecordWave() {
		// Also after the decoder has stopped working (a lost link), so the recording is finished.
		synchronized (this) {
			if (isRecording && mFileRecord16 != null) {
				isRecording = false;
				mFileRecord16.finished();
			}
		}
	}

	/**
	 * 判断当前是否已经开始录音
	 */
	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * 取出一次胎动标记
	 */
	private synchronized boolean getFM() {

		boolean flag = false;

		// Takes one pending mark: returns true and decrements only when the count is positive, so
		// the counter never goes below zero.
		if (fmCounter > 0) {
			fmCounter--;
			flag = true;
		}

		return flag;
	}

	/**
	 * 胎动加1
	 */
	public synchronized void setFM() {
		fmCounter++;
	}

	/**
	 * 取出一次标记
	 */
	private synchronized boolean getDocMark() {

		boolean flag = false;

		if (docMark > 0) {
			docMark--;
			flag = true;
		}

		return flag;
	}

	/**
	 * 标记加1
	 */
	public synchronized void setDocMark() {
		docMark++;
	}

	/**
	 * 取出一次宫缩归零标记
	 */
	private synchronized boolean getToco() {

		boolean flag = false;

		if (tocoCounter > 0) {
			tocoCounter--;
			flag = true;
		}

		return flag;
	}

	/**
	 * 宫缩加1
	 */
	public synchronized void setToco() {
		tocoCounter++;
	}

	public void setLMTPDecoderListener(LMTPDecoderListener dl) {
		mLMTPDecoderListener = dl;
	}

	/**
	 * 宫缩归零
	 * 
	 * @param mValue
	 */
	public void sendTocoReset(int mValue) {
		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener.sendCommand(FhrCommandMaker.tocoReset(mValue));
		}
		// Unlike sendTocoResetNoCount, this also queues a toco mark, so the next FHR packet
		// carries tocoFlag = 1.
		setToco();
	}

	/**
	 * 宫缩归零
	 * 
	 * @param mValue
	 */
	public void sendTocoResetNoCount(int mValue) {
		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener.sendCommand(FhrCommandMaker.tocoReset(mValue));
		}
	}

	/**
	 * 胎心声音大小
	 * 
	 * @param mValue
	 */
	public void sendFhrVolue(int mValue) {
		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener.sendCommand(FhrCommandMaker.fhrVolume(mValue));
		}
	}

	/**
	 * 胎心报警音量
	 * 
	 * @param mValue
	 */
	public void sendFhrAlarmVolue(int mValue) {
		
		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener.sendCommand(FhrCommandMaker
					.alarmVolume(mValue));
		}
		
	}
	
	/**
	 * 胎心告警
	 * 
	 * @param level
	 */
	public void sendFhrAlarmLevel(int level) {
		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener.sendCommand(FhrCommandMaker.alarmLevel(level));
		}
	}
	
	/**
	 * 回复主机的监护序号应答
	 *
	 * @param mValue
	 */
	public void rePlyAckMonIndex(int mValue) {
		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener.sendCommand(FhrCommandMaker.replyMonIndexAckCmd(mValue));
		}
	}
	
	/**
	 * 发开始或者结束命令 关闭监护和开始监护都调用本命令
	 *
	 * @param CmdStart 开启命令还是关闭命令
	 */
	public void sendStartOrStopCmd(boolean CmdStart) {
		
		reSendStartOrStopCmd(CmdStart);
		
		// monState decides whether checked FHR packets get a stop command or an index
		// acknowledgement; the lost flags stay set until a type 5 or 6 packet clears them.
		if (CmdStart == false) {
			monState = false;
			stopCmdLost = true;
			stopCmdLostCount = 0;
		} else {
			monState = true;
			startCmdLost = true;
			startCmdLostCount = 0;
		}
		
		// Resetting makes index 0 the next packet expected after the command.
		monCount = 0;
	}
	
	/**
	 * 切换进入监护模式，重置监护状态
	 */
	public void fetalMoitorSDKIntoMonMode(){
		monState = false;
		monCount = 0;
	}
	
	/**
	 * 清除开始或者停止命令丢包的情况
	 */
	public void clearStartOrStopCmd() {
		stopCmdLost = false;
		stopCmdLostCount = 0;
		startCmdLost = false;
		startCmdLostCount = 0;
	}
	
	/**
	 * 重复发开始或者结束命令
	 *
	 * @param CmdStart 开启命令还是关闭命令
	 */
	public void reSendStartOrStopCmd(boolean CmdStart) {
		
		if (mLMTPDecoderListener != null) {
			mLMTPDecoderListener.sendCommand(FhrCommandMaker
					.makeSatrtOrStopCmd(CmdStart, 0));
		}
	}
	
	/**
	 * 返回版本号
	 * 
	 * @return 版本号
	 */
	public String getVersion() {
		return Constant.Version;
	}

	/**
	 * 把数据加入 FhrByteDataBuffer
	 */
	class InputThread extends CycleThread {

		/**
		 * Sized to one audio packet (107 bytes); a single read may return fewer bytes, and only
		 * len bytes are passed to the buffer.
		 */
		byte[] buffer = new byte[Constant.SOUND_LENGTH];
		int len = 0;

		@Override
		public void cycle() {

			try {
				if (mPipedInputStream != null && buffer.length > 0) {
					// Blocks until data is available in the pipe.
					len = mPipedInputStream.read(buffer);

					mByteDataBuffer.addDatas(buffer, 0, len);

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解码数据
	 */
	class DecodeThread extends CycleThread {

		@Override
		public void cycle() {

			// Polls the buffer, sleeping 10 ms only when no packet is ready, so queued packets are
			// decoded back to back.
			if (mByteDataBuffer.canRead()) {
				BluetoothData btd = mByteDataBuffer.getBag();
				
				if (btd != null) {
					dataAnalyze(btd);
				}
			} else {

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
