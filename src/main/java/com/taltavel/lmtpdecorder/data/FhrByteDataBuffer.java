/*
 * A fixed 4096-byte ring buffer that takes raw bytes from a stream and cuts them into framed
 * packets. addData and addDatas write at inIndex and, once the buffer is full, overwrite the
 * oldest byte by pushing outIndex forward. getBag reads at outIndex, checks for the two header
 * bytes, and picks a packet length of 10, 107, 12 or 8 from the third byte, copying that many
 * bytes into a new BluetoothData. Every public method is synchronized on the instance, so a writer
 * thread and a reader thread can share inIndex, outIndex and count.
 */
package com.taltavel.lmtpdecorder.data;

import com.taltavel.lmtpdecorder.Constant;
import com.taltavel.luckbaby.bean.BluetoothData;

public class FhrByteDataBuffer {
	/**
	 * Capacity is 4096 bytes, so every index is reduced modulo this value.
	 */
	private final static int BUFFER_LENGTH = 1024*4;
	private byte[] buffer = new byte[BUFFER_LENGTH];
	/**
	 * inIndex is the next slot to write, outIndex is the next unread byte, and count is the number
	 * of unread bytes, never above BUFFER_LENGTH.
	 */
	private int inIndex = 0;
	private int outIndex = 0;
	private int count = 0;
	
	/**
	 * 获取真正的数据包
	 */
	public synchronized BluetoothData getBag(){
		BluetoothData bluetoothData = null;
		// Parsing starts only when more than 107 bytes are waiting, so the longest packet (107)
		// always fits; shorter packets also wait until this threshold is passed.
		if(count>107){
			// Header is 0x55 0xAA. testBuffer wraps the index, so the
			// header may straddle the buffer end.
			if(Constant.HEADER1 == testBuffer(outIndex)&&
					Constant.HEADER2 == testBuffer(outIndex+1)){
				//找到起始头
				bluetoothData = new BluetoothData();

				// offlen is the room left before the physical end. For example, with outIndex 4090
				// and a 10-byte packet, offlen is 6: six bytes go to mValue[0..5], outIndex wraps
				// to 0, four more go to mValue[6..9], and outIndex ends at 4.
				int offlen = BUFFER_LENGTH - outIndex;
				
				// 第三个字节为包类型
				switch(testBuffer(outIndex+2)){
				case Constant.FHR_1:
				case Constant.FHR:
					bluetoothData.dataType = 2;
					if(offlen>=10){
						System.arraycopy(this.buffer, outIndex, bluetoothData.mValue, 0, 10);
						outIndex = outIndex+10;
						outIndex %= BUFFER_LENGTH;
					}else{
						System.arraycopy(this.buffer, outIndex, bluetoothData.mValue, 0, offlen);
						outIndex = outIndex+offlen;
						outIndex %= BUFFER_LENGTH;
						System.arraycopy(this.buffer, outIndex, bluetoothData.mValue, offlen, 10-offlen);
						outIndex = outIndex+10-offlen;
						outIndex %= BUFFER_LENGTH;
					}
					count-=10;
					break;
				case Constant.SOUND_1:
				case Constant.SOUND:
				case Constant.SOUND2:
					bluetoothData.dataType = 1;
					// The three sound types share a 107-byte length, and only SOUND2 is tagged 4
					// instead of 1.
					if(Constant.SOUND2 == testBuffer(outIndex+2)){
						bluetoothData.dataType = 4;
					}
					if(offlen>=107){
						System.arraycopy(this.buffer, this.outIndex, bluetoothData.mValue, 0, 107);
						outIndex = outIndex+107;
						outIndex %= BUFFER_LENGTH;
					}else{
						System.arraycopy(this.buffer, outIndex, bluetoothData.mValue, 0, offlen);
						outIndex = outIndex+offlen;
						outIndex %= BUFFER_LENGTH;
						System.arraycopy(this.buffer, outIndex, bluetoothData.mValue, offlen, 107-offlen);
						outIndex = outIndex+107-offlen;
						outIndex %= BUFFER_LENGTH;
					}
					count-=107;
					break;
				case Constant.FHR2:
					bluetoothData.dataType = 3;
					if(offlen>=12){
						System.arraycopy(this.buffer, this.outIndex, bluetoothData.mValue, 0, 12);
						outIndex = outIndex+12;
						outIndex %= BUFFER_LENGTH;
					}else{
						System.arraycopy(this.buffer, this.outIndex, bluetoothData.mValue, 0, offlen);
						outIndex = outIndex+offlen;
						outIndex %= BUFFER_LENGTH;
						System.arraycopy(this.buffer, this.outIndex, bluetoothData.mValue, offlen, 12-offlen);
						outIndex = outIndex+12-offlen;
						outIndex %= BUFFER_LENGTH;
					}
					count-=12;
					break;
				case Constant.START_CMD:
				case Constant.STOP_CMD:
					if(Constant.START_CMD == testBuffer(outIndex+2)){
						bluetoothData.dataType = 5;
					}else{
						bluetoothData.dataType = 6;
					}
					if(offlen>=8){
						System.arraycopy(this.buffer, this.outIndex, bluetoothData.mValue, 0, 8);
						outIndex = outIndex+8;
						outIndex %= BUFFER_LENGTH;
					}else{
						System.arraycopy(this.buffer, this.outIndex, bluetoothData.mValue, 0, offlen);
						outIndex = outIndex+offlen;
						outIndex %= BUFFER_LENGTH;
						System.arraycopy(this.buffer, this.outIndex, bluetoothData.mValue, offlen, 8-offlen);
						outIndex = outIndex+8-offlen;
						outIndex %= BUFFER_LENGTH;
					}
					count-=8;
					break;
				default:
					// For an unknown type byte, the header and type are skipped (3 bytes), and the
					// returned object has no dataType set here.
					outIndex = outIndex+3;
					outIndex %= BUFFER_LENGTH;
					count-=3;
					break;
				}
			}else{
				// With no header at outIndex, one byte is dropped and null is returned, so the
				// caller must keep calling to resynchronise on the next header.
				count--;
				outIndex++;
				if(outIndex>=BUFFER_LENGTH){
					outIndex %= BUFFER_LENGTH;
				}
			}
		}
		return bluetoothData;
	}
	
	/**
	 * Reduces the index modulo the capacity, so a peek past the end reads from the start of the
	 * array.
	 */
	private byte testBuffer(int spot)
	{
		int i = spot % BUFFER_LENGTH;
		return buffer[i];
	}
	
	public synchronized void addData(byte data){
		this.buffer[inIndex] = data;
		inIndex ++;
		if(inIndex>=BUFFER_LENGTH){
			inIndex = 0;
		}
		// When the buffer is full, count stays at 4096 and outIndex moves along with inIndex, so
		// the oldest unread byte is lost.
		if(count<BUFFER_LENGTH){
			count++;
		}else{
			// 缓冲区已满，丢弃最旧的字节
			outIndex++;
			if(outIndex>=BUFFER_LENGTH){
				outIndex = 0;
			}
		}
	}
	
	/**
	 * Copies data[st] up to but not including data[ed]; if ed is not greater than st, nothing is
	 * copied.
	 */
	public synchronized void addDatas(byte[] data,int st,int ed){
		int len = ed-st;
		for (int i = 0; i < len; i++) {
			this.buffer[inIndex] = data[st+i];
			inIndex ++;
			if(inIndex>=BUFFER_LENGTH){
				inIndex = 0;
			}
			if(count<BUFFER_LENGTH){
				count++;
			}else{
				// 缓冲区已满，丢弃最旧的字节
				outIndex++;
				if(outIndex>=BUFFER_LENGTH){
					outIndex = 0;
				}
			}
		}
	}
	
	/**
	 * 清理Buffer，数据清零
	 */
	public synchronized void clean(){
		// Only the indices and count are reset; the old bytes stay in the array but cannot be read
		// because count is 0.
		inIndex = 0;
		outIndex = 0;
		count = 0;
	}
	
	/**
	 * Uses the same threshold as getBag, so true means the next getBag call will at least try to
	 * parse.
	 */
	public synchronized boolean canRead(){
		return 107<count;
	}

}
