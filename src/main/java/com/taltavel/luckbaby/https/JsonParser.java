/*
 * Parses a monitoring-detail JSON reply into a SingleMonitorData, and rebuilds a binary .dat file
 * from a JSON file of recorded samples. The conversion reads the whole JSON file into memory and
 * also keeps the text in the static scoreJsonData. It then writes a FhrHeader, whose values come
 * from the output file name and "bluenum", followed by the mid. After that it appends the samples
 * as packed 6-byte records, handled in chunks of up to 240 records.
 */
package com.taltavel.luckbaby.https;

import com.taltavel.luckbaby.bean.FhrHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Holds the raw text of the last JSON file that fhrJsonToByte read without an exception; a
	 * failed read leaves the previous value.
	 */
	public static String scoreJsonData = null;

	/**
	 * 解析监护详情
	 * @param monitorData
	 * @return
	 */
	public static SingleMonitorData singleMonitorDataParser(String monitorData){
		JSONObject jsonObject;
		// A fresh object is returned on every non-null input, so callers must check errcode rather
		// than null to tell success from failure.
		SingleMonitorData smd = new SingleMonitorData();

		// Null input yields null, not an empty object.
		if(monitorData == null){
			smd = null;
		}else{
			try {
				jsonObject= new JSONObject(monitorData);
				// 1000 成功，其他错误就去错误信息表中获取
				smd.errcode= jsonObject.optString(SingleMonitorData.ERRCODE);
				// Only errcode "1000" fills the record fields; any other code returns an object
				// carrying just errcode.
				if(smd.errcode!= null && smd.errcode.equals("1000")){
					// getJSONObject throws when "data" is missing or not an object, landing in the
					// catch with only errcode set; the opt calls give "" or 0 for absent keys.
					JSONObject j = jsonObject.getJSONObject(SingleMonitorData.DATA);
					smd.mid = j.optString(SingleMonitorData.MID);
					smd.beginDate = j.optString(SingleMonitorData.BEGIN_DATE);
					smd.uploadDate = j.optString(SingleMonitorData.UPLOAD_TIME);
					smd.timeLong = j.optInt(SingleMonitorData.TIME_LONG);
					smd.fhrpath = j.optString(SingleMonitorData.FHR_PATH);
					smd.audioPath = j.optString(SingleMonitorData.AUDIO_PATH);
					smd.uid = j.optString(SingleMonitorData.UID);
					smd.isShow = j.optString(SingleMonitorData.ISSHOW);
					smd.blueNum = j.optString(SingleMonitorData.BLUENUM);
					smd.save = j.optString(SingleMonitorData.SAVE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return smd;
	}

	/**
	 * 将json文件转换成dat原文件
	 * @param fhrDateFile 要写入的dat文件
	 * @param jsonFile    json文件
	 */
	public static void fhrJsonToByte(File fhrDateFile,File jsonFile,String mid) {
		StringBuilder sb = new StringBuilder();

		//如果保存的dat文件存在，先删除，后面重写。
		if(fhrDateFile.exists()){
			fhrDateFile.delete();
		}

		//读取文件json数据
		try {
			FileReader fr = new FileReader(jsonFile);
			char[] buf = new char[1024];	//一次读取1024字符数据
			int len=0;	//一次读取所得字符数据的有效个数
			while((len = fr.read(buf))!=-1){
				sb.append(buf,0,len);	//由于多次读取，所以采用StringBuffer,然后转String
			}
			fr.close();
			if(len==-1){	//-1表示读取完毕
				scoreJsonData = sb.toString();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//加载json字符串到对象中
		String jsonStr = sb.toString();

		JSONObject jo = null;
		try {
			// If reading failed, jsonStr is empty, this throws JSONException, and nothing is
			// written beyond the deletion above.
			jo = new JSONObject(jsonStr);
			if(!jo.isNull("bluenum")){
				String jBluetoothName  = jo.optString("bluenum");
				String fileName = fhrDateFile.getName();
				// Drops the extension before splitting: "12_34_5678.dat" gives "12_34_5678", three
				// parts, names [12, 34, 5678].
				String name = fileName.substring(0,fileName.lastIndexOf("."));
				String[] tmpStr = name.split("_");
				String[] names = new String[3];
				if(tmpStr.length == 3){
					names[0] = tmpStr[0];
					names[1] = tmpStr[1];
					names[2] = tmpStr[2];
				}else  if(tmpStr.length == 4){
					if(name.contains("_fhr.json")){
						names[0] = tmpStr[0];
						names[1] = tmpStr[1];
						names[2] = tmpStr[2];
					}else{
						names[0] = tmpStr[1];
						names[1] = tmpStr[2];
						names[2] = tmpStr[3];
					}

				}else if(tmpStr.length == 5){
					names[0] = tmpStr[1];
					names[1] = tmpStr[2];
					names[2] = tmpStr[3];
				}else{
					names[0] = "0";
					names[1] = "0";
					names[2] = "0";
				}

				// Non-numeric name parts make valueOf throw NumberFormatException, which none of
				// the catches below handle.
				FhrHeader fh = new FhrHeader(Integer.valueOf(names[0]),Integer.valueOf(names[1]),jBluetoothName, Long.valueOf(names[2]));
				fh.writeToFile(fhrDateFile);
				fh.writeMid(fhrDateFile, mid);
			}else{
				// Without "bluenum" the header is all zeros and an empty name, whatever the file
				// name is.
				FhrHeader fh = new FhrHeader(0,0, "", 0L);
				fh.writeToFile(fhrDateFile);
				fh.writeMid(fhrDateFile, mid);
			}
			//在数组中取key,key中存储了key数据的个数
			JSONObject keyTab = jo.getJSONObject("key");
			// The number of entries in "key" is taken as the count of values per record in the
			// flat "data" array. Packing reads offsets 0 to 8 of each record, and 9 when
			// "tocoreset" is present, matched by position only.
			int keyTabLen = keyTab.length();
			//在数组中取实际数据data，从data中提取需要的数据取写到对应的dat文件中
			JSONArray ja = jo.getJSONArray("data");

			OutputStream os = new FileOutputStream(fhrDateFile,true);
			try {
			int i=0,j;
			// The last two elements of "data" are never read.
			int jaLen = ja.length()-2;
			// 每一个数据占一个字节，此处设为240秒的数据量，最后算完编码再转换byte
			int[] jsonBuf = new int[keyTabLen*240];
			byte[] fhrBuf = new byte[240*6];
			while(i < jaLen){
				for(j=0; j<jsonBuf.length&&i<jaLen; j++){
					jsonBuf[j] = ja.getInt(i++);      //一次性读取，提高读取效率
				}
				// Only whole records are packed. For example, with keyTabLen 10 and 2405 values,
				// the first pass packs 240 records and the second gets 5 values, giving subLen 0,
				// so those values are dropped.
				int subLen = j/keyTabLen;

				int k;
				for(k=0; k<subLen; k++){
					//FHR1
					fhrBuf[k*6] = (byte)(jsonBuf[k*keyTabLen+0]&0xff);
					//FHR2
					fhrBuf[k*6+1] = (byte)(jsonBuf[k*keyTabLen+1]&0xff);
					//TOCO,expect极限值提取出来避免溢出
					fhrBuf[k*6+2] = (byte)(jsonBuf[k*keyTabLen+2]&0xff);
					//AFM,expect极限值提取出来避免溢出
					fhrBuf[k*6+3] = (byte)(jsonBuf[k*keyTabLen+3]&0xff);
					//多合一高字节, AFM_RES：bit0~bit1，AFE_NO_SIG：bit2，AFE_LEAD_OFF：bit3
					fhrBuf[k*6+4] = (byte)((jsonBuf[k*keyTabLen+4]&0x03)|((jsonBuf[k*keyTabLen+5]<<2)&0x04)|((jsonBuf[k*keyTabLen+6]<<3)&0x08));
					//bit0~bit2，bit3，bit6
					fhrBuf[k*6+5] = (byte)((jsonBuf[k*keyTabLen+7]&0x07)|((jsonBuf[k*keyTabLen+8]<<3)&0x08)|((jsonBuf[k*keyTabLen+8]<<5)&0x40));
					//TOCO_RESET：bit4
					if (keyTab.has("tocoreset")) {
						// Bit 0 of value 9 goes to bit 4, beside bits 0-3 set above from values 4,
						// 5 and 6.
						fhrBuf[k*6+4] |= (byte)((jsonBuf[k*keyTabLen+9]<<4)&0x10);
					}
				}
				// Writes k*6 bytes, so a short final chunk writes only its packed records.
				os.write(fhrBuf,0,k*6);       //一次性写入，提高效率
			}
			} finally {
				// Closed even when getInt throws midway, leaving the header and the chunks written
				// so far.
				os.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
