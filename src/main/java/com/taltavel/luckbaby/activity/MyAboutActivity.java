/*
 * Shows the About screen: a version label, rows that open the phone dialer, a web page and the
 * service-protocol screen, and an underlined protocol link built in code. Both the on-screen back
 * button and the back key finish the activity, then call ActivityUtils.exitAnim.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

/*
 * 关于界面
 */
public class MyAboutActivity extends Activity implements View.OnClickListener {
	private ImageButton menu_about_back_ib;
	private TextView version;
	private RelativeLayout services;
	private LinearLayout http;
	private LinearLayout serviceProtocal; // 服务协议

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.menu_about);
		initView();
	}

	private void initView() {
		version = (TextView) findViewById(R.id.about_tv_version);
		// The label is a fixed string; getVersion is not called for it.
		version.setText("1.1.11");
		menu_about_back_ib = (ImageButton) findViewById(R.id.menu_about_back_ib);
		services = (RelativeLayout) findViewById(R.id.about_services);
		http = (LinearLayout) findViewById(R.id.about_http);

		// 服务协议添加文本带下划线的textview
		serviceProtocal = (LinearLayout) findViewById(R.id.about_btn_service_protocal);
		// The link text is made in code and added to the protocol row; it has no click listener of
		// its own, so taps on it reach the row's listener.
		TextView tv = new TextView(this);
		// setFlags replaces all of the paint's flags with just the underline flag.
		tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv.setText(getString(R.string.service_protocal));
		tv.setTextColor(getResources().getColor(R.color.text_gray));
		// 13 is in sp, the unit setTextSize(float) uses, while the padding below is 20 pixels on
		// each side.
		tv.setTextSize(13);
		tv.setPadding(20, 20, 20, 20);
		serviceProtocal.addView(tv);

		menu_about_back_ib.setOnClickListener(this);
		services.setOnClickListener(this);
		http.setOnClickListener(this);
		serviceProtocal.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.menu_about_back_ib:
				finish();
				ActivityUtils.exitAnim(MyAboutActivity.this);
				break;

			case R.id.about_services:
				// ACTION_DIAL only opens the dialer with the number filled in, so no call
				// permission is needed.
				Intent intent = new Intent(
						Intent.ACTION_DIAL,
						Uri.parse("tel://000-00000000"));
				startActivity(intent);
				break;

			case R.id.about_http:
				Uri uri = Uri.parse("http://www.vendor.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;

			case R.id.about_btn_service_protocal: // 打开服务协议页面
				// Opens the protocol screen, then runs the enter animation.
				ActivityUtils.startActivity(
						MyAboutActivity.this, MyServiceProtocalActivity.class);
				ActivityUtils.enterAnim(MyAboutActivity.this);
				break;

			default:
				break;
		}

	}

	/**
	 * 获取当前版本信息
	 *
	 * @return 版本名称,获取失败时返回null
	 */
	public String getVersion() {
		try {
			PackageManager pm = getPackageManager();
			// Reads the versionName of this app's own package; any exception is printed and null
			// is returned.
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is consumed with true after finishing; other keys get the default handling.
			case KeyEvent.KEYCODE_BACK:
				finish();
				ActivityUtils.exitAnim(MyAboutActivity.this);
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
