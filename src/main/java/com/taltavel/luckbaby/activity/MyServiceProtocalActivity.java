/*
 * Shows the static service agreement layout with two ways out: the on-screen back button and the
 * hardware back key. Each finishes the activity and then runs the shared exit animation.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

public class MyServiceProtocalActivity extends Activity
{
	private ImageButton back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(MyServiceProtocalActivity.this);
		setContentView(R.layout.menu_about_service_protocal);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyServiceProtocalActivity.this.finish();
				ActivityUtils.exitAnim(MyServiceProtocalActivity.this);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag;
		// 4 is KeyEvent.KEYCODE_BACK. Returning true marks it handled, while other keys keep their
		// default behaviour.
		if (keyCode == 4) {
			this.finish();
			ActivityUtils.exitAnim(MyServiceProtocalActivity.this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
