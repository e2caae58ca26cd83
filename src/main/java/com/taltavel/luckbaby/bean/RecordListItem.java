package com.taltavel.luckbaby.bean;

/**
 * One row of the local record list: an X.mp3 with its X.fhr in the record folder.
 */
public class RecordListItem {
	/** File name of the .mp3. */
	public String name;
	/** Base name shared by the .fhr, .mp3 and .wav files. */
	public String fName;
	/** Record id from the .fhr header, null before an upload. */
	public String mid;
	public String phone;
	public String time;
	public String date;
	public String details;
	public String timeLong;
	public String bdate;
	public String pregnancy;
	public CharSequence pAge;
	public long milTime;
	/** Length in seconds, one 24-byte group per second of the .fhr. */
	public int toatTime;
	public int yunzhou;
	/** Utils.FILE_LOCAL, FILE_NET or FILE_OK. */
	public byte state;
	public boolean isCheck;

	public RecordListItem(String name, boolean check) {
		this.name = name;
		this.isCheck = check;
	}

	public String getName() {
		return name;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean check) {
		isCheck = check;
	}
}
