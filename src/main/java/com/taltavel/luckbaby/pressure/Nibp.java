/*
 * Holds one decoded measurement from the cuff: its status, systolic, diastolic and pulse values,
 * and the command codes that started or stopped it. It also holds the frame header bytes and
 * command codes that the BLE service's parser matches against.
 */
package com.taltavel.luckbaby.pressure;

public class Nibp {

    public static final byte HEADER1 = (byte) 0x55;
    public static final byte HEADER2 = (byte) 0xaa;
    public static final byte CMD_DATA = (byte) 0x20; //测量中实时数据
    public static final byte CMD_END = (byte) 0x21; // 测量中断结束
    public static final byte CMD_RESULT = (byte) 0x22;//测量结束结果上传
    public static final byte CMD_BATTERY = (byte) 0xa0;//电量上报
    public static final byte CMD_STATE = (byte) 0x23;//工作状态


    /**
     * These are the two values stored in nowStatus: TESTING while a measurement runs, TESTEND once
     * it has ended or been interrupted.
     */
    public static int TESTING = 0;
    public static int TESTEND = 1;
    public int nowStatus = 0;
    public int sys = 0;
    public int hr = 0;
    public int dia = 0;
    public int start = 0;
    public int stop = 0;

    /**
     * adc widens as a signed byte, so a value above 0x7F would give a negative sys. The parser
     * passes 0 here and sets sys later through setSys.
     */
    public Nibp(int result, byte adc) {
        nowStatus = result;
        sys = adc;
    }

    public void setStatus(int ivt) {
        nowStatus = ivt;
    }

    public void setSys(int ivt) {
        sys = ivt;
    }

    public void setDia(int ivt) {
        dia = ivt;
    }

    public void setHr(int ivt) {
        hr = ivt;
    }

    public void setStart(int ivt) {
        start = ivt;
    }

    public void setStop(int ivt) {
        stop = ivt;
    }
}
