package com.taltavel.luckbaby.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

/**
 * 孕妈用户协议: the user agreement, a static text page in the manner of the service agreement page,
 * whose layout and back handling it shares. PrivateActivity shows its own title and text here.
 */
public class AgreementActivity extends MyServiceProtocalActivity
{
	protected int titleRes = R.string.user_agreement;
	protected int textRes = R.string.user_agreement_text;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.protocal_title)).setText(titleRes);
		((TextView) findViewById(R.id.protocal_text)).setText(textRes);
	}
}
