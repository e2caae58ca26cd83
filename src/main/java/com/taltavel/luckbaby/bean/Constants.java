/*
 * Collects application-wide string constants: an application ID, a WeChat app ID, and the key
 * names under which settings and flags are stored and read. Each key string is distinct, so no two
 * settings share a key. PID and pid differ only in case but hold unrelated values: one is an ID
 * and the other is a key name.
 */
package com.taltavel.luckbaby.bean;

public class Constants {
    public static final String PID = "lcdoctor";	                        //应用ID
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";   //微信appid

    public static final String alarm_status = "alarm";               //记录设置的报警（开/关）
    public static final String alarm_level = "alarm_level";          //记录设置的报警等级
    public static final String alarm_high = "alarm_high";            //报警上限
    public static final String alarm_lower = "alarm_lower";          //报警下限
    public static final String alarm_delay = "alarm_delay";          //报警延迟
    public static final String alarm_volume = "alarm_volume";        //报警音量
    public static final String afm_status = "afm";                   //记录设置的母亲反馈（开/关）
    public static final String monitoring_the_length = "monitoring_the_length";   //监听时间长度
    public static final String toco_status = "toco";                              //记录宫缩（开/关）
    public static final String toco_reset = "toco_reset";                         //记录宫缩调零
    public static final String single_double_status = "single_double";            //单胎双胎设置（开/关）
    public static final String interfaceSettings_status = "interfaceSettings";    //界面设置

    public static final String serviceIp = "serviceIp";       //ip设置
    public static final String pid = "pid";                   //记录pid
    public static final String scene = "scene";               //情景模式

    /**
     * Auto_reply_mark names a parameter whose value is Auto_reply_yes, "1", for automatic reply,
     * or Auto_reply_no, "0", otherwise; these values are strings, so compare them with equals.
     */
    public static final String Auto_reply_mark = "param"; //自动回复参数标记
    public static final String Auto_reply_yes = "1";      //自动回复
    public static final String Auto_reply_no = "0";       //正常

    public static final String fm_count = "fm_count";     //胎动次数
    public static final String curve_interval_status = "curve_interval"; //实时曲线时间轴调整
}
