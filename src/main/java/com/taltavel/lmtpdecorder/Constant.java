/*
 * Holds the shared protocol constants: header bytes, command and data-type codes, the version text
 * and packet lengths, plus two mutable static counters.
 */
package com.taltavel.lmtpdecorder;

/**
 * 常量类
 */

public class Constant {

	/**
	 * 数据头标志
	 */
	public static final byte HEADER1 = (byte) 0x55;
	public static final byte HEADER2 = (byte) 0xaa;

	public static final byte START_CMD = (byte) 0x30;
	public static final byte STOP_CMD = (byte) 0x31;

	/**
	 * 数据类型标志
	 */
	public static final byte FHR_1 = (byte) 0x01;
	public static final byte SOUND_1 = (byte) 0x08;
	public static final byte CMD = (byte) 0x0a;
	public static final byte FHR = (byte) 0x03;
	public static final byte FHR2 = (byte) 0x13;
	public static final byte SOUND = (byte) 0x09;
	public static final byte SOUND2 = (byte) 0x19;

	/**
	 * 版本号
	 */
	public static final String Version = "Taltavel mobile terminal protocol version \"3.4-20200310\"";

	/**
	 * Mutable and shared across the program; the decoder increments both once for each audio
	 * packet it decodes (data types 1 and 4).
	 */
	public static int playCount = 0;
	public static int soundSum = 0;

	/**
	 * FHR状态包长度
	 */
	public static final int FHR_LENGTH = 10;

	/**
	 * 主机返回的包的长度
	 */
	public static final int FHR_ACK_LENGTH = 12;

	/**
	 * 开始和停止监护指令的长度
	 */
	public static final int START_STOP_CMD_LENGTH = 8;

	/**
	 * 音频数据的长度
	 */
	public static final int SOUND_LENGTH = 107;
}
