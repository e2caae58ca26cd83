/*
 * Displays the bundled common-questions page in a WebView under a fixed title; both the on-screen
 * back button and the hardware back key finish the activity and then run the shared exit
 * animation.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

/**
 * 课堂问题详情
 */
public class ClassProblemActivity extends Activity {
	private ImageButton back;
	private TextView titleName;
	private WebView webView;
	/**
	 * Points into the app's assets folder, so the page loads from the APK with no network request.
	 */
	private static String txwt = "file:///android_asset/ketang/txwt.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_classknow_webview);
		webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(txwt);
		titleName = (TextView) findViewById(R.id.classknow_webview_title_tv);
		titleName.setText("常见问题");
		back = (ImageButton) findViewById(R.id.classknow_webview_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() is called first and ActivityUtils.exitAnim right after it on the same
				// activity; the back-key handler below keeps the same order.
				finish();
				ActivityUtils.exitAnim(ClassProblemActivity.this);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The back key is consumed by returning true, so the default back handling does not
			// also run; every other key goes to the superclass.
			case KeyEvent.KEYCODE_BACK:
				this.finish();
				ActivityUtils.exitAnim(this);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
