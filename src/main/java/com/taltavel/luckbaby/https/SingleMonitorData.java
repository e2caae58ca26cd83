/*
 * Holds one monitoring record's details as public mutable fields, plus the JSON key names used to
 * read them. JsonParser.singleMonitorDataParser sets errcode from the top-level object. When
 * errcode is "1000", it reads the record fields from the nested "data" object using these
 * constants.
 */
package com.taltavel.luckbaby.https;

public class SingleMonitorData {
	

	/**
	 * 结果错误代码
	 */
	public String errcode = null;
	/**
	 * 相关的描述信息
	 */
	public String errmsg = null;
	/**
	 * 动态Id
	 */
	public String mid = null;
	/**
	 * 开始监护日期
	 */
	public String beginDate = null;
	/**
	 * 上传时间
	 */
	public String uploadDate = null;
	/**
	 * 监护时长
	 */
	public int timeLong = 0;
	/**
	 * 已处置
	 */
	public String disposed = null;
	/**
	 * fhr文件路径
	 */
	public String fhrpath = null;
	/**
	 * 音频文件路径
	 */
	public String audioPath = null;
	/**
	 * u设备编号
	 */
	public String uid = null;
	/**
	 * 密码
	 */
	public String pwd = null;
	/**
	 * 暂定1查看 0申请查看
	 */
	public String isShow = null;

	/**蓝牙信息**/
	public String blueNum = null;

	/**保存状态**/
	public String save = null;

	/**
	 * Compared as a string, so a numeric 1000 in JSON is read through optString and still matches
	 * "1000".
	 */
	public static final String ERRCODE  = "errcode";	//1000 成功，其他错误就去错误信息表中获取
	public static final String ERRMSG  = "errmsg";
	public static final String DATA = "data";
	public static final String SOURCE = "source"; //用户信息
	public static final String MID = "mid";
	public static final String BEGIN_DATE  = "beginDate";
	/**
	 * Fills the field uploadDate, whose name differs from this key.
	 */
	public static final String UPLOAD_TIME  = "uploadTime";
	public static final String TIME_LONG  = "timeLong";
	public static final String DISPOSED  = "disposed";
	public static final String FHR_PATH  = "fhrpath";
	public static final String AUDIO_PATH  = "audioPath";
	public static final String UID  = "uid";		//用户id
	public static final String PWD  = "pwd";	//用户密码
	public static final String ISSHOW = "isShow";	//查看状态
	/**
	 * Keys are case-sensitive: this "blueNum" is not the "bluenum" key read by fhrJsonToByte.
	 */
	public static final String BLUENUM = "blueNum";	//蓝牙编号
	public static final String SAVE = "save";//保存信息
	
	public static final String CREATE_TM = "createTm";
	public static final String REMARK = "remark";
	public static final String FHR = "fhr";
	public static final String ENQUIRE = "enquire";

}
