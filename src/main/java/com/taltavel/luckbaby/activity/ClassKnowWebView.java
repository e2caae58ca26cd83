/*
 * Shows a page in a WebView under a header, taking the address from the "path" extra and the
 * header text from "title", as sent by the class list screens. Back, by button or key, finishes
 * with the exit animation.
 */
package com.taltavel.luckbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

public class ClassKnowWebView extends BaseActivity implements View.OnClickListener {
	private WebView webview;
	private TextView title;
	private ImageButton imgBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_classknow_webview);
		// Views are bound first because loadUrl and setText below use them.
		initView();
		Intent pa = getIntent();
		String path = pa.getStringExtra("path");
		String tile = pa.getStringExtra("title");
		webview.loadUrl(path);
		title.setText(tile);
	}

	private void initView() {
		webview = (WebView) findViewById(R.id.webview);
		title = (TextView) findViewById(R.id.classknow_webview_title_tv);
		imgBack = (ImageButton) findViewById(R.id.classknow_webview_back_btn);
		imgBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		 case R.id.classknow_webview_back_btn:
			 // Finishing goes through BaseActivity.finish, which removes this screen from the
			 // application's list.
			 finish();
			 ActivityUtils.exitAnim(this);
			 break;
		 }
		
	}
	// 返回键关闭页面并播放退出动画
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean back = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				ActivityUtils.exitAnim(ClassKnowWebView.this);
				break;
			default:
				back = super.onKeyDown(keyCode, event);
				break;
			}
			return back;
		}

}
