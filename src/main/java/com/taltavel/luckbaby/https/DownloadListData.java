/*
 * Holds one page of record-list data: the page number and page size as strings, a list of records
 * each stored as a key-to-string map, and a map from strings to integers, with the record key
 * names kept as constants.
 */
package com.taltavel.luckbaby.https;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadListData {
	public static final String UID = "uid";
	public static final String MID = "mid";
	public static final String PWD = "pwd";
	public static final String SAVE = "save";
	public static final String SOURCE = "source";
	public static final String ENQUIRE = "enquire";
	public static final String REMARK = "remark";
	public static final String UPLOAD_TIME = "uploadTime";
	public static final String CREATE_TM = "createTm";
	public static final String BEGIN_DATE = "beginDate";
	public static final String AUDIO_PATH = "audioPath";
	public static final String FHR = "fhr";
	public static final String TIME_LONG = "timeLong";
	public static final String IS_SHOW = "isShow";
	public static final String PAGES = "pages";
	public static final String TOTAL = "total";
	public static final String SIZE = "size";
	public static final String LIST = "list";
	public static final String START_ROW = "startRow";
	public static final String END_ROW = "endRow";
	public static final String PAGE_NUM = "pageNum";
	public static final String PAGE_SIZE = "pageSize";
	public static final String REPLY_COUNT = "replyCount";
	public static final String FHR_PATH = "fhrpath";

	/**
	 * Ten of the keys above in a fixed order; the remaining key constants are not part of it.
	 */
	public static final String[] itName = {MID, UID, PWD,
		 BEGIN_DATE,  UPLOAD_TIME, TIME_LONG, ENQUIRE, FHR_PATH,AUDIO_PATH, REPLY_COUNT};

	public String pageNum = null;
	public String pageSize = null;
	public ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
	public Map<String, Integer> listMapTab = new HashMap<String, Integer>();

	/**
	 * Empties the records and the integer map but leaves pageNum and pageSize as they were.
	 */
	public void clear(){
		list.clear();
		listMapTab.clear();
	}
}
