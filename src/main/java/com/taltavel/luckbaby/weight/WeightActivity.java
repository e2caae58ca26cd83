/*
 * Shows the weight screen with a status bar color set, and closes it through either the hardware
 * back key or the on-screen back button, both of which finish and then run ActivityUtils.exitAnim.
 */
package com.taltavel.luckbaby.weight;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

public class WeightActivity extends Activity implements View.OnClickListener {
	private ImageButton back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		this.setContentView(R.layout.activity_weight);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Returning true consumes the back key so the default back handling does not also run;
		// other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ActivityUtils.exitAnim(this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			ActivityUtils.exitAnim(this);
			break;
		default:
			break;

		}
	}

}
