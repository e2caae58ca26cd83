/*
 * Holds app-wide constants, login and profile fields shared as mutable statics, byte-order
 * helpers, and helpers that create or clear the recording directory on external storage.
 */
package com.taltavel.luckbaby.utils;

import android.os.Environment;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.https.HttpUtils;

import java.io.File;

public class Utils {

    /**
     * Evaluated during class initialization, so the record directories are created at that point
     * as a side effect.
     */
    public static final File RecordFile = Utils.getRecordDir();

    public static final String DEVICE_NAME3 = "LC";
    public static final String DEVICE_NAME2 = "iFM";
    public static final String DEVICE_NAME = "L8D";
    public static final String JSON_SUFFIX = "_fhr.json";
    public static final String MANUAL_SUFFIX = ".fhr";
    public static final String RECORD_SUFFIX = ".wav";
    public static final String MP3_SUFFIX = ".mp3";

    public static final byte FILE_LOCAL = 0;
    public static final byte FILE_NET = 1;
    public static final byte FILE_OK = 2;

    public static final String FILE_STATE = "FS";

    public static final String F_ID = "f_id";
    public static final String F_NAME = "f_name";

    /**
     * Mutable statics shared across the app; each one starts null until it is assigned.
     */
    public static String yn_phone = null;
    public static String mid = null;
    public static String uid = null;
    public static String pwd = null;
    public static String tname = null;
    public static String age = null;
    public static String tel = null;
    public static String page = null;  //Pregnancy
    public static String bdate = null;
    public static String pdate = null;
    public static String tlong = null;

    //Big Endian <-> Little Endian 16bit
    public static short BigEndian2LittleEndian16(short x){
        // Swaps the two bytes, so 0x1234 becomes 0x3412. The high byte is masked after the shift
        // so that sign extension cannot leak in.
        return (short) (((x&0xFF)<<8) | ((x>>8)&0xFF));
    }

    //Big Endian <-> Little Endian 32bit
    public static int BigEndian2LittleEndian32(int x) {
        // Reverses all four bytes, so 0x12345678 becomes 0x78563412. The final mask drops the
        // sign-extended bits left by the arithmetic shift.
        return ((x&0xFF)<<24) | (((x>>8)&0xFF)<<16) | (((x>>16)&0xFF)<<8) | ((x>>24)&0xFF);
    }

    //获取录音存放路径
    public static File getRecordDir(){
        // mkdir creates only one level, so the app root is created before the data folder inside
        // it.
        File TmbRoot = new File(Environment.getExternalStorageDirectory(), BabyApplication.TMB);
        if (TmbRoot == null || !TmbRoot.isDirectory()) {
            TmbRoot.mkdir();
        }
        File recordroot = new File(TmbRoot, BabyApplication.DATA);
        if (recordroot == null || !recordroot.isDirectory()) {
            recordroot.mkdir();
        }
        return recordroot;
    }

    public static void deleteAllFiles(){
        File pathFile = Utils.getRecordDir();
        if (pathFile.exists()){
            // Only direct entries are deleted; File.delete fails on a non-empty subdirectory, and
            // its result is ignored.
            File[] files = pathFile.listFiles();
            if (files == null || files.length == 0){
                return;
            }
            for (int i = 0; i < files.length; i++){
                files[i].delete();
            }
        }
    }

    public static boolean checkDeviceName(String deviceName){
        // Case-sensitive prefix match against LC, iFM or L8D; a null name throws
        // NullPointerException.
        return deviceName.startsWith(DEVICE_NAME3) || deviceName.startsWith(DEVICE_NAME2) || deviceName.startsWith(DEVICE_NAME);
    }

    /**
     * Each short is written low byte first; for example 0x1234 becomes 0x34, 0x12. Returns null
     * unless start+size is at most d.length.
     */
    public static byte[] BigEndian2Bytes(short[] d,int start, int size){
        byte[] dat = null;
        if(start<d.length && (start+size)<=d.length){
            dat = new byte[size*2];
            for(int i =0;i<size;i++){
                dat[i*2] = (byte)(d[start+i] & 0xff);
                dat[i*2+1] = (byte)((d[start+i]>>8) & 0xff);
            }
        }
        return dat;
    }

    //创建录音目录
    public static void creatRecordDir(){
        //创建音频保存路径
        File TmbRoot = new File(Environment.getExternalStorageDirectory(), BabyApplication.TMB);
        if (!TmbRoot.exists()) {
            TmbRoot.mkdir();
        }
        File recordroot = new File(TmbRoot, BabyApplication.DATA);
        if (!recordroot.exists()) {
            recordroot.mkdir();
        }
        // mkdirs creates any missing parent directories, unlike the single-level mkdir calls
        // above.
        File nullFile = new File(HttpUtils.NULL_FILE_PATH);
        if (!nullFile.exists()) {
            nullFile.mkdirs();
        }
    }

}
