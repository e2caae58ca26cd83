package com.taltavel.lmtpdecorder.data;

/**
 * One decoded FHR packet: the two heart rates, TOCO and AFM values, the status bits of the packet
 * and the marks (movement, TOCO reset, doctor) the decoder attached to it.
 */
public class FhrData {
	public int fhr1;
	public int fhr2;
	public int toco;
	public int afm;

	/** 0 to 3 */
	public byte fhrSignal;
	public byte afmFlag;
	/** 0 to 4 */
	public byte devicePower;
	public byte isHaveFhr1;
	public byte isHaveFhr2;
	public byte isHaveToco;
	public byte isHaveAfm;

	public byte fmFlag;
	public byte tocoFlag;
	public byte docFlag;
}
