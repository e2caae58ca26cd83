package com.taltavel.luckbaby.wxapi;

import android.app.Activity;

import com.taltavel.luckbaby.bean.Constants;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat pay: hands the order the server prepared (uniorderwe) to WeChat through the open SDK.
 */
public class WxHelper {

	private static WxHelper instance;

	public static synchronized WxHelper getInstance() {
		if (instance == null) {
			instance = new WxHelper();
		}
		return instance;
	}

	/** True when WeChat took the request; false when it is missing or refused it. */
	public boolean wxPay(Activity activity, String partnerId, String prepayId, String nonceStr,
			String timestamp, String sign) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, Constants.WX_APP_ID);
		api.registerApp(Constants.WX_APP_ID);
		PayReq req = new PayReq();
		req.appId = Constants.WX_APP_ID;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = nonceStr;
		req.timeStamp = timestamp;
		req.sign = sign;
		return api.sendReq(req);
	}
}
