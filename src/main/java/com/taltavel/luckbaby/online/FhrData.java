/*
 * Groups seven four-element byte arrays, one per channel such as fhr1, toco and battery.
 */
package com.taltavel.luckbaby.online;

public class FhrData {		//发给服务器的胎心数据：胎心+宫缩+胎动
	public byte[] fhr1=new byte[4];
	public byte[] fhr2=new byte[4];
	public byte[] toco=new byte[4];
	public byte[] afm=new byte[4];	
	public byte[] tocoreset=new byte[4];
	public byte[] battery=new byte[4];
	public byte[] signal=new byte[4];
}
