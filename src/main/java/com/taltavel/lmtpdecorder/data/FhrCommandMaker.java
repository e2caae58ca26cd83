package com.taltavel.lmtpdecorder.data;

import com.taltavel.lmtpdecorder.Constant;

/**
 * App → device commands. Each starts with the header 55 AA and the type CMD (0x0A), then the
 * command code and its value, and ends with a checksum byte: the sum of all bytes before it, modulo
 * 256, as the decoder checks the device's indexed FHR packets.
 * Settings, start and stop are 8 bytes: 55 AA 0A code value 00 00 sum.
 * The index ack is 12 bytes: 55 AA 0A 13 indexLow indexHigh 00 00 00 00 00 sum.
 */
public class FhrCommandMaker {

	public static final byte TOCO_RESET = (byte) 0x20;
	public static final byte FHR_VOLUME = (byte) 0x21;
	public static final byte ALARM_VOLUME = (byte) 0x22;
	public static final byte ALARM_LEVEL = (byte) 0x23;

	public static byte[] tocoReset(int value) {
		return makeCmd(TOCO_RESET, value);
	}

	public static byte[] fhrVolume(int value) {
		return makeCmd(FHR_VOLUME, value);
	}

	public static byte[] alarmVolume(int value) {
		return makeCmd(ALARM_VOLUME, value);
	}

	public static byte[] alarmLevel(int level) {
		return makeCmd(ALARM_LEVEL, level);
	}

	/**
	 * 开始或停止监护命令
	 */
	public static byte[] makeSatrtOrStopCmd(boolean start, int value) {
		return makeCmd(start ? Constant.START_CMD : Constant.STOP_CMD, value);
	}

	/**
	 * 监护序号应答: acknowledges an indexed FHR packet (type 0x13) by its index, low byte first.
	 */
	public static byte[] replyMonIndexAckCmd(int index) {
		byte[] cmd = new byte[Constant.FHR_ACK_LENGTH];
		cmd[3] = Constant.FHR2;
		cmd[4] = (byte) index;
		cmd[5] = (byte) (index >> 8);
		return sign(cmd);
	}

	private static byte[] makeCmd(byte code, int value) {
		byte[] cmd = new byte[Constant.START_STOP_CMD_LENGTH];
		cmd[3] = code;
		cmd[4] = (byte) value;
		return sign(cmd);
	}

	private static byte[] sign(byte[] cmd) {
		cmd[0] = Constant.HEADER1;
		cmd[1] = Constant.HEADER2;
		cmd[2] = Constant.CMD;
		byte sum = 0;
		for (int i = 0; i < cmd.length - 1; i++) {
			sum += cmd[i];
		}
		cmd[cmd.length - 1] = sum;
		return cmd;
	}
}
