package com.taltavel.luckbaby.activity;

import com.taltavel.luckbaby.R;

/**
 * 孕妈隐私政策: the privacy policy, a static text page like the user agreement.
 */
public class PrivateActivity extends AgreementActivity
{
	{
		titleRes = R.string.privacy_policy;
		textRes = R.string.privacy_policy_text;
	}
}
