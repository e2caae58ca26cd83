/*
 * Static helpers that swap byte order, turn 16-bit samples into little-endian bytes, and find or
 * empty the recording folder on external storage.
 */
package com.taltavel.lmtpdecorder.help;

import android.os.Environment;

import java.io.File;

public class Utils {
	/**
	 * 小端的short切换成大端的short
	 */
	public static short BigEndian2LittleEndian16(short x) {
        // Swaps the two bytes, for example 0x1234 becomes 0x3412.
        return (short) (((x & 0xFF) << 8) | ((x >> 8) & 0xff));
	}
	
	/**
	 * 小端的int转换成大端的int
	 */
	public static int BigEndian2LittleEndian32(int x) {
        // Reverses all four bytes, for example 0x11223344 becomes 0x44332211.
        return ((x & 0x000000FF) << 24) |
        		((x >> 8 & 0x000000FF) << 16) |
        		((x >> 16 & 0x000000FF) << 8) |
        		((x >> 24 & 0x000000FF));
	}
	
	/**
	 * 获取录音文件保存路径
	 */
	public static File getRecordFilePath(){
		File tpath = new File(Environment.getExternalStorageDirectory()+"/taltavel/data");
		if(!tpath.exists()){
			tpath.mkdirs();
		}
		return tpath;
	}
	
	/**
	 * 大端系统PCM转小端BigEndian
	 * @param big 大端permbuf
	 * @param start 起始偏移
	 * @param length 长度
	 */
	public static byte[] BigEndian2Bytes(short[] big,int start,int length){
		byte[] dat = null;
		// Returns null when the range falls outside the array; otherwise each short becomes its
		// low byte and then its high byte, so 0x0102 becomes {0x02, 0x01}.
		if(start<big.length&&start+length<=big.length){
			dat = new byte[length*2];
			for (int i = 0; i < length; i++) {
				dat[i*2] = (byte) (big[start+i] & 0xff);
				dat[i*2+1] = (byte) ((big[start+i] >> 8) & 0xff);
			}
		}
		return dat;
	}
	
	/**
	 * 清理记录文件夹
	 */
	public static void cleanRecordFiles(){
		File path = Utils.getRecordFilePath();
		File[] filss = path.listFiles();
		// Deletes only the direct entries of the folder.
		if(filss!=null&&filss.length>0){
			for (int i = 0; i < filss.length; i++) {
				filss[i].delete();
			}
		}
	}
}
