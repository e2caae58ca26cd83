/*
 * Holds one reading as a status flag plus two values, each byte stored unsigned, along with byte
 * constants for two header bytes and two message kinds.
 */
package com.taltavel.luckbaby.oxygen;

public class Oxygen {
	public int nowStatus = 0;
	public static final byte HEADER1 = (byte) 0x55;
	public static final byte HEADER2 = (byte) 0xAA;
	public static final byte SPO2_WAVE = (byte) 0x16;
	public static final byte SPO2_DATA = (byte) 0x17;
	/**
	 * The device byte read unsigned, 0 to 255, e.g. 0x9C reads as 156.
	 */
	public int spo2 = 0;
	public int pr = 0;
	/**
	 * displayResult compares nowStatus against these two values; a status matching neither leaves
	 * the previously shown text unchanged.
	 */
	public static int TESTING = 0;
	public static int TESTEND = 1;

	public Oxygen(int status, byte spo2, byte pr) {
		this.nowStatus = status;
		this.spo2 = spo2 & 0xFF;
		this.pr = pr & 0xFF;
	}

	public void setStatus(int status) {
		nowStatus = status;
	}

	public void setSpo2(byte spo2) {
		this.spo2 = spo2 & 0xFF;
	}

	public void setPr(byte pr) {
		this.pr = pr & 0xFF;
	}
}
