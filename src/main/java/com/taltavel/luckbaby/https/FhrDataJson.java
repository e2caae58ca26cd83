/*
 * Converts a binary .fhr recording into one JSON object and writes it to a file as text. The
 * constructor seeds the object with a device type and a key table. readFhrData adds the decoded
 * samples, the duration, the start time and, for newer headers, a Bluetooth name. writeJosnData
 * then serializes the result, so it has to be called after readFhrData. Use one instance per file,
 * because the data array is only ever appended to.
 */
package com.taltavel.luckbaby.https;

import com.taltavel.luckbaby.bean.FhrHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FhrDataJson {
	public static final String TYPE_KEY = "type";
	public static final String TLONG_KEY = "tlong";
	public static final String BEGINDATE_KEY = "begindate";
	public static final String KEY_KEY = "key";
	public static final String DATA_KEY = "data";
	public static final String BLUENUM_KEY = "bluenum";

	public static final String FHR1_KEY = "fhr1";
	public static final String FHR2_KEY = "fhr2";
	public static final String AFM_KEY = "afm";
	public static final String TOCO_KEY = "toco";
	public static final String FHRSIGN_KEY = "fhrsign";
	public static final String AFMCOUNT_KEY = "afmcount";
	public static final String FMCOUNT_KEY = "fmcount";
	public static final String BATTERY_KEY = "battery";
	public static final String CHARGE_KEY = "charge";
	public static final String TOCORESET_KEY = "tocoreset";

	private String type = "3p"; // 设备类型
	private int tlong = 0; // 时长
	private int begeindate = 0; // 起始时间
	/**
	 * mBag is the output object; mKeyTab maps each field name to its position within every group
	 * of ten values in mDataArray, so field k of packet p sits at index p*10+k.
	 */
	JSONObject mBag = new JSONObject();
	JSONObject mKeyTab = new JSONObject();
	JSONArray mDataArray = new JSONArray();

	public FhrDataJson(){
		try {
			mBag.put(TYPE_KEY, type);
			mKeyTab.put(FHR1_KEY, 0)
					.put(FHR2_KEY, 1)
					.put(AFM_KEY, 2)
					.put(TOCO_KEY, 3)
					.put(FHRSIGN_KEY, 4)
					.put(AFMCOUNT_KEY, 5)
					.put(FMCOUNT_KEY, 6)
					.put(BATTERY_KEY, 7)
					.put(CHARGE_KEY, 8)
					.put(TOCORESET_KEY, 9);

			mBag.putOpt(KEY_KEY, mKeyTab);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/************************************************************************/
	/* 读取16进制胎心文件内容 */
	/*
	 * 返回 0 成功 -1 文件不存在 -2 读文件错误 -3 Json出错 -4 关闭文件错误
	 */
	/************************************************************************/
	public int readFhrData(File fhrFile) {
		FileInputStream fis = null;
		int errR = 0;
		int num = 0;
		int pst = 0;
		int lens = 0;
		int allLens = 0;
		int dataBagNum = 0;
		// Room for 60 groups of 24 bytes, which is 240 six-byte packets per read.
		byte[] bufs = new byte[24 * 60];

		String cName = fhrFile.getName(); // 获取文件名
		if(cName != null){
			// Cuts off the four-character extension and keeps what follows the last underscore, so
			// abc_12345.fhr gives 12345; this must parse as a long, and the NumberFormatException
			// raised otherwise is outside the try and reaches the caller.
			cName = cName.substring(0, cName.length() - ".fhr".length());
			cName = cName.substring(cName.lastIndexOf("_") + 1, cName.length());
		}

		Long time = Long.valueOf(cName);

		try {
			FhrHeader fh = new FhrHeader();
			fh.readFromFile(fhrFile);
			fis = new FileInputStream(fhrFile);
			// Headers of version 1 or later carry a Bluetooth name and are skipped; older files
			// are parsed from their first byte.
			if (fh.getVersion() >= 1) {
				// 蓝牙名称
				mBag.put(BLUENUM_KEY, String.valueOf(fh.bluetoothName, 0, fh.bluetoothNameLength));
				// 掠过文件头
				fis.skip(fh.length);
			}
			while ((lens = fis.read(bufs)) != -1) {
				// Each read is cut to a multiple of 24 bytes, four packets: a 100-byte read keeps
				// 96 bytes and gives 16 packets, and its last 4 bytes are dropped.
				num = lens % 24; // 除去最后无用的数据
				if (num != 0) {
					lens -= num;
				}
				dataBagNum = lens / 6; // 获得胎心数据包数量
				int i = 0;

				for (i = 0; i < dataBagNum; i++) {
					pst = i * 6;
					// Bytes 0 to 3 give four unsigned values. Byte 4 packs a 2-bit field in bits
					// 0-1 and single bits 2, 3 and 4, and byte 5 holds a 3-bit field in bits 0-2.
					// The charge value is always written as 0. The masks also remove the sign
					// extension that shifting a byte brings.
					mDataArray.put(bufs[pst] & 0xff) // fhr1
							.put(bufs[pst + 1] & 0xff) // fhr2
							.put(bufs[pst + 2] & 0xff) // afm
							.put(bufs[pst + 3] & 0xff) // toco
							.put((bufs[pst + 4] >> 0) & 0x03) // fhrSign
							.put((bufs[pst + 4] >> 2) & 0x01) // afmCount相位
							.put((bufs[pst + 4] >> 3) & 0x01) // fmCount相位
							.put((bufs[pst + 5] >> 0) & 0x07) // battry
							.put(0) // charge
							.put((bufs[pst + 4] >> 4) & 0x01); // tocoreset
				}
				allLens += lens;
			}
			fis.close();
			mBag.put(DATA_KEY, mDataArray);
			// The duration counts the 24-byte groups kept, so 96 kept bytes give 4.
			allLens /= 24;
			mBag.put(TLONG_KEY, allLens);
			mBag.put(BEGINDATE_KEY, time);

		} catch (FileNotFoundException e) {
			errR = -1; // 文件不存在
		} catch (IOException e) {
			errR = -2; // 读文件错误
		} catch (JSONException e) {
			errR = -3; // Json出错
		} finally {
			// After the close on success this second close does nothing; a failure here sets -4
			// even over an earlier error code.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					errR = -4; // 关闭文件错误
				}
			}
		}
		return errR;
	}

	public static String fhrData = null;
	public String toStringJson(){
		return mBag.toString();
	}
	/**********************************************************************************/
	/* 写Json数据文件 */
	/*
	 * 返回 0 成功 -1 写文件错误 -2 关闭文件错误
	 */
	/**********************************************************************************/
	public int writeJosnData(File jsonFile) {
		int reVal = 0;
		FileWriter fw = null;
		// The static fhrData is shared by all instances and is set before writing, so it holds
		// this JSON text even when the write fails.
		fhrData = this.toStringJson();
		try {
			//FileWriter(file，true)设置为true,就不会重新创建文件，在源文件最后追加写入-->true为续写。
			fw = new FileWriter(jsonFile);
			fw.write(fhrData); //写入要保存的数据
			fw.flush();//清空缓冲区流中的数据
		} catch (IOException e) {
			reVal = -1; // 写文件错误
		} finally {
			try {
				if (fw != null) {
					fw.close();//关闭写操作
				}
			} catch (IOException e) {
				reVal = -2; // 关闭文件错误
			}
		}
		return reVal;
	}
}
