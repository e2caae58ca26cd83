/*
 * Holds the command strings for the framed socket protocol and the server address in static
 * fields. It also wraps a single SharedPreferences file named by SETTING, and joins or splits
 * string lists on "~". Each write calls commit, which saves before returning.
 */
package com.taltavel.luckbaby.online;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public class IPList
{
			public static final String _Head = "@L$";
		    public static final String _Login = "login";
		    public static final String _Space = " ";
		    public static final String _Fhrdat = "fhrdat";
		    public static final String _End = "*$&#";
		    public static final String _Start = "start_";
		    public static final String _Stop = "stoop_";
		    
		    /**
		     * Plain mutable statics; nothing here saves them to preferences.
		     */
		    public static String _ip;
		    public static int _Port;
		    
		    public static final String Current_status= "current_status";
		    public static final String Online_status= "online_status";
		    
		    //数据保存
		    public final static String SETTING  = "SharedPrefsStrList";  
		    
		    /** 
		     * 存储 
		     * @param context 
		     * @param key 
		     * @param value 
		     */  
		    public static void putStringValue(Context context,String key,String value){  
		        // Mode 0 is Context.MODE_PRIVATE; the boolean result of commit is ignored.
		        SharedPreferences.Editor sp = context.getSharedPreferences(SETTING, 0).edit();
		        sp.putString(key, value);  
		        sp.commit();  
		    }  
		    
		    /** 
		     * 获取 
		     * @param context 
		     * @param key 
		     * @param defValue 
		     * @return 
		     */  
		    public static String getStringValue(Context context,String key,String defValue){ 
		    	
		        SharedPreferences sp = context.getSharedPreferences(SETTING, 0);   
		        String value = sp.getString(key, defValue);  
		        return value; 
		    }
		    
		    /** 
		     * 删除一个字段 
		     * @param context 
		     * @param key 
		     */  
		    public static void remove(Context context,String key){         
		        SharedPreferences.Editor sp = context.getSharedPreferences(SETTING, 0).edit();  
		        sp.remove(key);  
		        sp.commit();  
		    }  
		    
		    
		    /** 
		     * 清空所有 
		     * @param context 
		     */  
		    public static void clear(Context context){        
		        SharedPreferences.Editor sp = context.getSharedPreferences(SETTING, 0).edit();  
		        sp.clear();  
		        sp.commit();  
		    }
		    
		 // 将String集合转化为String类型数据
		    public static String listToString(List<String> list)
		    {
		      // Null gives null and an empty list gives ""; ["a","b"] gives "a~b", and elements
		      // containing "~" will not split back the same.
		      if (list==null) {  
		          return null;  
		        }  
		        StringBuilder result=new StringBuilder();  
		        boolean first=true;  
		        for (String string : list) {  
		        	 if(first){  
		        		 	 first=false;  
		               }else{  
		            	 	result.append("~");  
		               }  
		            	 
		                   result.append(string);  
		        }  
		        return result.toString(); 
		    }
		    
		    
		 // 将String类型数据转化为列表
		    public static List<String> stringToList(String strs)
		    {
		        // split drops trailing empty strings, so "a~b~" gives [a, b] and "" gives [""];
		        // null input throws. The list from Arrays.asList is fixed-size, so add and remove
		        // throw.
		        String str[] = strs.split("~");
		        return Arrays.asList(str);
		    }


}
