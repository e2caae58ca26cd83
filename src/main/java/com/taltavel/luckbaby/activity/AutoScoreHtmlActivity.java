/*
 * Shows a score page from the server in a WebView for the record whose id arrives in the mid
 * extra, picking the Chinese or English address from the current locale. The title is a
 * week-and-day count from Pregnant.getTime, which compares a timestamp embedded in the "f_name"
 * extra with the calendar on BabyApplication.pregnant. While the activity is paused it holds
 * transient audio focus, and onResume and onDestroy give that focus back.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.Utils;

import java.util.Locale;

public class AutoScoreHtmlActivity extends Activity implements View.OnClickListener{
		private ImageButton back=null;
		private TextView titleTv=null;
		private WebView webView=null;
		private String fName=null;
		//测量的标题
        private String titleName=null;
        private String mid=null;
        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autoscore_html);
		initView();
		initTitle();
	}
     private void initView(){
    	 titleTv = (TextView)findViewById(R.id.title_tv);
    	  back = (ImageButton)findViewById(R.id.back);
    	  webView=(WebView)findViewById(R.id.webview);
    	  back.setOnClickListener(this);
    	   mid=getIntent().getStringExtra(Utils.mid);
          // JavaScript is turned on for the page, and a plain WebViewClient keeps link navigation
          // inside this WebView instead of handing it to an outside browser.
          webView.getSettings().setJavaScriptEnabled(true);
          webView.setWebViewClient(new WebViewClient());
    	  // The id is appended directly to the base address, so mid alone selects the page within
    	  // the chosen language.
    	  if(isZh()){
    		  webView.loadUrl(HttpUtils.AUTO_SCORE_HTML+mid);
    	  }else{
    		  webView.loadUrl(HttpUtils.AUTO_SCORE_HTML_EN+mid);
    	  }
          

     }
     private void initTitle(){
  		fName=getIntent().getStringExtra("f_name");
  		
  		// A name with no underscore gets the fixed "0 week 0 day" text, but a null name still ends
  		// with an empty title below.
  		if(fName==null || !fName.contains("_")){
  			titleName="0"+getString(R.string.week)+"0"+getString(R.string.day);
  		}else {
  			String name="";
  			// The timestamp is the third field when the name has exactly three
  			// underscore-separated parts and the fourth otherwise; for "x_y_12345" it is 12345,
  			// parsed as milliseconds.
  			if(fName.split("_").length==3){
  				name=fName.split("_")[2];
  			}else{
  				name=fName.split("_")[3];
  			}
  			long birthday=BabyApplication.pregnant.getCalendar().getTimeInMillis();
  			long recordTime=Long.parseLong(name);
  			// times[0] is shown as weeks and times[1] as days; from 45 weeks on, the title is
  			// capped at "45+".
  			int[] times=Pregnant.getTime(birthday,recordTime);

  			if(times[0]>=45){
  				titleName="45+";
  			}else{
  				titleName=times[0]+getString(R.string.week)+times[1]+getString(R.string.day);
  			}
  		}

  		// Only a null name clears the title; any other name shows the text computed above.
  		if(fName!=null){
  			titleTv.setText(titleName);
  		}else{
  			titleTv.setText("");
  		}
  	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		 case R.id.back:
			 finish();
			 ActivityUtils.exitAnim(this);
			 break;
		
		}
		
	}
	// 判断是否是中文环境
 		public boolean isZh() {
 			Locale locale = getResources().getConfiguration().locale;
 			String language = locale.getLanguage();
 			// getLanguage gives the language code alone, so "zh" matches whatever region or script
 			// variant of Chinese is set.
 			if (language.endsWith("zh"))
 				return true;
 			else
 				return false;
 		}
 		/**
 		 * Set only while the activity is paused; a non-null value means focus is currently held
 		 * through listener.
 		 */
 		private AudioManager audioManager;
 		private AudioManager.OnAudioFocusChangeListener listener;

 		@Override
 		protected void onResume() {
 			if (audioManager != null) {
 				// Gives back the focus requested in onPause and clears the manager, so onDestroy
 				// does not abandon it a second time.
 				audioManager.abandonAudioFocus(listener);
 				audioManager = null;
 			}
 			super.onResume();
 		}

 		@Override
 		protected void onPause() {
 			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
 			listener = new AudioManager.OnAudioFocusChangeListener() {

 				@Override
 				public void onAudioFocusChange(int focusChange) {
 				}
 			};

 			// Requests short-lived focus on the music stream with a listener that ignores every
 			// focus change.
 			int result = audioManager.requestAudioFocus(listener,
 					AudioManager.STREAM_MUSIC,
 					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
 			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
 			}
 			super.onPause();
 		}
 		// 返回键关闭页面并播放退出动画
 		public boolean onKeyDown(int keyCode, KeyEvent event) {
 			boolean back = true;
 			switch (keyCode) {
 			case KeyEvent.KEYCODE_BACK:
 				finish();
 				ActivityUtils.exitAnim(AutoScoreHtmlActivity.this);
 				break;
 			default:
 				back = super.onKeyDown(keyCode, event);
 				break;
 			}
 			return back;
 		}

 		@Override
 		protected void onDestroy() {
 			// Focus is still held here if the activity is destroyed after a pause without
 			// resuming.
 			if (audioManager != null) {
 				audioManager.abandonAudioFocus(listener);
 				audioManager = null;
 			}
 			super.onDestroy();
 			if (webView != null) {
 				// Timers are resumed before the WebView is destroyed; WebView timers are shared by
 				// every WebView in the process.
 				webView.resumeTimers();
 				webView.destroy();
 			}
 		}
     
}
