package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.os.Bundle;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

/**
 * 解决沉浸式
 * 
 */
public class BaseActivity extends Activity {

	/**
	 * Every subclass registers itself with the application on create and unregisters in finish() or on destroy,
	 * so the application's list tracks open screens.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		BabyApplication instance = (BabyApplication) BaseActivity.this.getApplication();
		instance.addActivity(BaseActivity.this);

	}

	@Override
	public void finish() {
		super.finish();
		BabyApplication instance = (BabyApplication) getApplication();
		instance.removeActivity(BaseActivity.this);
	}

	@Override
	protected void onDestroy() {
		BabyApplication instance = (BabyApplication) getApplication();
		instance.removeActivity(BaseActivity.this);
		super.onDestroy();
	}

}
