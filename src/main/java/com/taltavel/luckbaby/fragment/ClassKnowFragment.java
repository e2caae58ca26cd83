/*
 * Shows a classroom screen whose three rows open the knowledge, encyclopedia and problem
 * activities, and whose two buttons start payments on background threads. In the Alipay path,
 * aliPayThread gets an order string from the server and runs the blocking PayTask.payV2, then
 * posts the result map to mHandler as SDK_PAY_FLAG. The handler moves the trade-state query to
 * another thread, which stores the server's errmsg in the shared field and then sends
 * SDK_QUERY_FLAG; that message shows a success or failure toast. In the weixin path,
 * weixinPayThread gets signed order fields from the server and passes them to WxHelper, and no
 * result comes back through this fragment.
 */
package com.taltavel.luckbaby.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alipay.sdk.app.PayTask;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.ClassEncyclopediaActivity;
import com.taltavel.luckbaby.activity.ClassKnowledgeActivity;
import com.taltavel.luckbaby.activity.ClassProblemActivity;
import com.taltavel.luckbaby.alipay.PayResult;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.wxapi.WxHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassKnowFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	private RelativeLayout knowledge;
	private RelativeLayout encyclopedia;
	private RelativeLayout problem;
	private Button weixin_pay,ali_pay;

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_QUERY_FLAG = 2;
	private String out_trade_no = null, trade_no = null;
	private int errmsg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and wired once per fragment instance; later calls return the same
		// cached tree.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_classroom, container,
					false);
			
			knowledge = (RelativeLayout) rootView.findViewById(R.id.knowledge);
			encyclopedia = (RelativeLayout) rootView
					.findViewById(R.id.encyclopedia);
			problem = (RelativeLayout) rootView.findViewById(R.id.problem);
			weixin_pay=(Button) rootView.findViewById(R.id.weixin_pay);
			ali_pay=(Button) rootView.findViewById(R.id.ali_pay);

			knowledge.setOnClickListener(this);
			encyclopedia.setOnClickListener(this);
			problem.setOnClickListener(this);
			weixin_pay.setOnClickListener(this);
			ali_pay.setOnClickListener(this);
		}

		if (rootView != null)
			return rootView;
		else
			return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.knowledge:
			
			Intent intent1 = new Intent(getActivity(), ClassKnowledgeActivity.class);
			startActivity(intent1);
			ActivityUtils.enterAnim(getActivity());
			break;
		case R.id.encyclopedia:
			
			Intent intent2 = new Intent(getActivity(), ClassEncyclopediaActivity.class);
			startActivity(intent2);
			ActivityUtils.enterAnim(getActivity());
			break;
		case R.id.problem:
			Intent intent3 = new Intent(getActivity(), ClassProblemActivity.class);
			startActivity(intent3);
			ActivityUtils.enterAnim(getActivity());
			break;
		case R.id.weixin_pay:
			// Both payment paths make network calls and block, so each click starts its own thread
			// instead of running on the UI thread.
			new Thread(new weixinPayThread()).start();
			break;
		case R.id.ali_pay:
			new Thread(new aliPayThread()).start();
			break;
		default:
			break;
		}
	}

	public class aliPayThread implements Runnable {

		@Override
		public void run() {
			// payV2 blocks this worker thread until the payment UI returns, which is why it runs
			// here and not in onClick.
			String payInfo = HttpUtils.getAliPay(BabyApplication.uid, "0.01");
			// 调用支付接口
			PayTask alipay = new PayTask(getActivity());
			Map<String, String> result = alipay.payV2(payInfo, true);

			// The result map goes back through mHandler because run executes on a worker thread.
			Message msg = new Message();
			msg.what = SDK_PAY_FLAG;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * The Handler is built during field initialisation, so it is bound to the looper of the thread
	 * that creates the fragment, and handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				// resultInfo must be a JSON string with an alipay_trade_app_pay_response object
				// holding the two order ids. If it does not parse, the JSONException is caught and
				// no toast is shown.
				final String resultInfo = payResult.getResult();
				Log.e("resultInfo", resultInfo);
				String resultStatus = payResult.getResultStatus();


				// The trade-state query is another network call, so it leaves the handler thread
				// and reports back with SDK_QUERY_FLAG.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonParam = new JSONObject(resultInfo)
									.optJSONObject("alipay_trade_app_pay_response");
							out_trade_no = jsonParam.optString("out_trade_no");
							trade_no = jsonParam.optString("trade_no");
							String aliPayTradeStade = HttpUtils
									.getAliPayTradeStade(out_trade_no, trade_no);
							Log.e("aliPayTradeStade", aliPayTradeStade);
							JSONObject jsonObjectTradeStade = new JSONObject(
									aliPayTradeStade);
							// optInt yields 0 when the key is absent or not numeric, and the
							// SDK_QUERY_FLAG branch reads 0 as paid.
							errmsg = jsonObjectTradeStade.optInt("errmsg");
							// errmsg is written before the message is sent, so the toast branch
							// reads the value from this query.
							mHandler.sendEmptyMessage(SDK_QUERY_FLAG);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;
			}
			case SDK_QUERY_FLAG:
				// errmsg 0: the server has the order paid
				ToastCommom.createToastConfig().ToastShow(getActivity(), null,
						getString(errmsg == 0 ? R.string.pay_success : R.string.pay_fail));
				break;
			default:
				break;
			}
		};
	};

	public class weixinPayThread implements Runnable {

		@Override
		public void run() {
			String str = HttpUtils.getWeixin(BabyApplication.uid, "1");
			// A null response skips everything. Missing fields come back from optString as empty
			// strings.
			if (str != null) {
				try {
					JSONObject jsonObject = new JSONObject(str);
					int errmsg = jsonObject.optInt("errmsg");
					String partnerId = jsonObject.optString("partnerid");
					String prepayId = jsonObject.optString("prepayid");
					String nonceStr = jsonObject.optString("noncestr");
					String timestamp = jsonObject.optString("timestamp");
					String sign = jsonObject.optString("sign");
					// WxHelper is only called when the server's errmsg is 0. Any exception it
					// throws is printed and dropped.
					if (errmsg == 0) {
						try {
							WxHelper.getInstance().wxPay(getActivity(), partnerId,
									prepayId, nonceStr, timestamp, sign);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
