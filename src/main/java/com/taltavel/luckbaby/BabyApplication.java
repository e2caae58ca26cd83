/*
 * Application subclass that, on startup, sets up push messaging, a shared AsyncHttpClient with a
 * 15-second timeout, folder names taken from string resources, a Pregnant object, a data folder
 * and crash reporting. Its static fields hold app-wide state that other classes read directly.
 * Activities register themselves through addActivity and removeActivity, so exit can finish every
 * one of them before ending the process.
 */
package com.taltavel.luckbaby;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.push.DemoIntentService;
import com.taltavel.luckbaby.push.DemoPushService;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;

public class BabyApplication extends Application{

	public static String uid;
	public static String proxyUid;
	public static String remain;
	public static String usableDay;
	public static String pwd;
	public static String TMB;     //缩略图目录
	public static String DATA;    //胎心目录
	public static String IMAGE;    //图片目录
	public static Pregnant pregnant;
	/**
	 * Every access is synchronized on the list itself, so activities can register from any thread.
	 */
	private static ArrayList<Activity> activitylist = new ArrayList<Activity>();
	public static AsyncHttpClient asyncHttpClient = null;
	public static String mBluetoothDeviceName;
	/**
	 * Unlike most fields, the Bluetooth address belongs to the instance, so callers need the
	 * Application object to reach it.
	 */
	private String mBtAddress = null;
	
	/**
	 * Set in onCreate to the application itself, so it lives as long as the process.
	 */
	public static Context mContext;

	private SharedPreferences sp;// 可以用来保存数据
	private String clientid = null;// 个推的cid
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Push setup runs first, so the client id is saved before the rest of the startup work.
		initPush();
		asyncHttpClient = new AsyncHttpClient();
		// The timeout is in milliseconds, so 15000 means 15 seconds.
		asyncHttpClient.setTimeout(15000);
		mContext = this;
		TMB = getString(R.string.tmb);
		DATA = getString(R.string.data);
		IMAGE = getString(R.string.image);
		pregnant = new Pregnant(this);
		File file = new File(HttpUtils.NULL_FILE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	}

	/**
	 * 初始化个推
	 */
	public void initPush() {

		// SDK初始化，第三方程序启动时，都要进行SDK初始化工作
		PushManager.getInstance().initialize(getApplicationContext(),DemoPushService.class);

		// 注册自定义的Intent Service
		PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);

		// The client id is read right after setup and saved under "cid" in the private "config"
		// preferences.
		clientid = PushManager.getInstance().getClientid(this);
		// 作为保存数据，是有key-value对的。 key－－我们自己设，这是单项（name）
		sp = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("cid", clientid);
		// commit writes the value synchronously before push is switched on.
		editor.commit();// 把数据提交至文件
		PushManager.getInstance().turnOnPush(getApplicationContext());
	}

	public void setAddress(String address){
		this.mBtAddress = address;
	}
	
	public String getAddress(){
		return this.mBtAddress;
	}
	
	   public static void addActivity(Activity activity){
	        synchronized (activitylist) {
	            activitylist.add(activity);
	        }
	    }
	    
	    public static void removeActivity(Activity activity){
	        synchronized (activitylist) {
	            activitylist.remove(activity);
	        }
	    }
	    
	    /**
	     * Finishes each tracked activity and then ends the process with System.exit(0) while still
	     * holding the list lock.
	     */
	    public static void exit(){
	        synchronized (activitylist) {
	            for(int i=0; i<activitylist.size(); ++i){
	                Activity activity = activitylist.get(i);
	                activity.finish();
	            }
	            System.exit(0);
	        }
	    }
}
