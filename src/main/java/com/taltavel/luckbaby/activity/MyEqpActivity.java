/*
 * Shows the bundled user manual in a full-window WebView. It picks the Chinese or English HTML
 * page from the app assets by the device language, and closes on a touch that reaches the
 * activity.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

import java.util.Locale;

public class MyEqpActivity extends Activity 
{
	private WebView webView;
	private String user_manual_zh_file = "file:///android_asset/instructions/user_manual_zh.html";
	private String user_manual_en_file = "file:///android_asset/instructions/user_manual_en.html";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(MyEqpActivity.this);
		setContentView(R.layout.fragment_user_manual);
		getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		initView();
	}
	
	private void initView()
	{
		webView = (WebView) findViewById(R.id.user_manual_web);
		if(isZh())
			webView.loadUrl(user_manual_zh_file);
		else
			webView.loadUrl(user_manual_en_file);
	}
	
	public boolean isZh()
	{
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Language codes are matched by suffix. For example, "zh" gives true, while "en" gives
		// false and loads the English page.
		if(language.endsWith("zh"))
			return true;
		else
			return false;
	}
	
	/**
	 * Android calls this only for touches that no view in the layout handled. Any such event
	 * finishes the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		this.finish();
		return true;
	}
}
