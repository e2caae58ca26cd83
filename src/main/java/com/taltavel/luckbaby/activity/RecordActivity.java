/*
 * Shows a summary of recordings: how many are saved locally, found by scanning the
 * Utils.RecordFile directory, and consultation counts fetched from the server for
 * BabyApplication.uid. Each onResume starts the fetch and rescans the directory. The refresh
 * button runs the same fetch behind a progress dialog, and the flush flag marks that case. Fetched
 * counts are written into BabyApplication static fields and then into labels here. When the stored
 * pid contains "lcdoctor", the consult, reply and days labels are hidden and another disclaimer is
 * shown.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.PregnantDetail;
import com.taltavel.luckbaby.bean.RecordListItem;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends Activity implements View.OnClickListener {

	private ImageButton ib;
	private ImageView mImageView;
	private Button mFlushDataBtn;
	private LinearLayout ll_net, ll_local;
	private TextView tv_local, tv_net_consult, tv_net_item, tv_net_reply;
	private TextView tv_unknown, tv_usableDay;
	/**
	 * Public and static, so its contents outlive this screen. scanLocalFiles clears and refills
	 * it, newest recording first.
	 */
	public static ArrayList<RecordListItem> mDataItems = new ArrayList<RecordListItem>();

	private TextView mTextView;
	private MyProgressDialog mpd = null;
	/**
	 * Read from the "config" preferences in onCreate. The default "" never contains "lcdoctor", so
	 * the full set of labels is shown.
	 */
	private String pid = "";
	private SharedPreferences sp = null;
	private PregnantDetail pregnDetail = null;
	private String used, reply;
	/**
	 * True only between a refresh tap and its response. It lets the response handler close the
	 * dialog and show the success toast for user refreshes but not for the fetch started by
	 * onResume.
	 */
	private boolean flush = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_record);
		sp = getSharedPreferences("config", MODE_PRIVATE);// 获取本地储存；
		pid = sp.getString("pid", "");
		initView();

	}

	private void initView() {
		ib = (ImageButton) findViewById(R.id.back);
		mImageView = (ImageView) findViewById(R.id.imageView);
		mFlushDataBtn = (Button) findViewById(R.id.btn_flush_data);
		ll_net = (LinearLayout) findViewById(R.id.list_item_net);
		ll_local = (LinearLayout) findViewById(R.id.list_item_local);
		tv_local = (TextView) findViewById(R.id.tv_local_item);
		tv_net_consult = (TextView) findViewById(R.id.tv_net_consult);
		tv_net_item = (TextView) findViewById(R.id.tv_net_item);
		tv_net_reply = (TextView) findViewById(R.id.tv_net_reply);
        if(pid.contains("lcdoctor")){
        	tv_net_consult.setVisibility(View.GONE);
        	tv_net_reply.setVisibility(View.GONE);
        }
		tv_unknown = (TextView) findViewById(R.id.tv_local_item_no);
		tv_usableDay = (TextView) findViewById(R.id.tv_net_days);
		mTextView = (TextView) findViewById(R.id.tv);

		mTextView.setLineSpacing(2.0f, 1.5f);
		if(pid.contains("lcdoctor")) {
			mTextView.setText(getResources().getString(R.string.disclaimer_content));

		}else {
			mTextView.setText(getResources().getString(R.string.disclaimer_content1));

		}

		ib.setOnClickListener(this);
		mFlushDataBtn.setOnClickListener(this);
		ll_net.setOnClickListener(this);
		ll_local.setOnClickListener(this);
		mImageView.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			ActivityUtils.exitAnim(this);
			break;

		// Refresh needs a network. Without one it toasts and returns before fetching. The dialog
		// is created once and reused on later taps.
		case R.id.btn_flush_data:
			if (!NetworkAvailableUtil.isNetworkAvailable(RecordActivity.this)) {
				ToastCommom.createToastConfig().ToastShow(RecordActivity.this,
						null, getResources().getString(R.string.no_network));// 网络异常！
				return;
			} else {
				if (mpd == null) {
					mpd = new MyProgressDialog(this, getString(R.string.is_refreshing));
				}
				mpd.show();
				flush = true;
			}
			getUserDetai();
			break;
		case R.id.list_item_net:
			Intent intent = new Intent(this, RecordNetListActivity.class);
			startActivity(intent);
			ActivityUtils.enterAnim(this);
			break;
		case R.id.list_item_local:
			Intent intent1 = new Intent(this, RecordLocalListActivity.class);
			startActivity(intent1);
			ActivityUtils.enterAnim(this);
			break;
		case R.id.imageView:
			Intent intent2 = new Intent(this,MainActivity.class);
			Pregnant.putStringValue(RecordActivity.this, "fragmentIndex", "1");
			startActivity(intent2);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills mDataItems from the recording directory. It returns without clearing the list when the
	 * path is missing or is a regular file, so earlier entries stay. An .mp3 is listed only if a
	 * .fhr file with the same base name sits beside it.
	 */
	public void scanLocalFiles() {
		File file = Utils.RecordFile;
		if (file == null || !file.exists() || file.isFile()) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		Calendar birCal = BabyApplication.pregnant.getCalendar();
		mDataItems.clear();
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String fn = f.getName();
			if (fn.endsWith(".mp3")) {
				RecordListItem item = new RecordListItem(fn, false);
				int endLen = ".mp3".length();
				String name = fn.substring(0, fn.length() - endLen);
				String fhrName = name + ".fhr";
				File fhrFile = new File(file, fhrName);
				if (fhrFile.exists() && fhrFile.isFile()) {
					// The base name is split on "_". With 3 parts the time in milliseconds is part
					// 2 and phone stays null. With 4 parts the phone is part 0 and the time is
					// part 3. Any other count keeps milTime at 0.
					String[] dataStr = name.split("_");
					long milTime = 0;
					String phone = null;
					String mid = null;
					int toatTime;

					FhrHeader fh = new FhrHeader();
					fh.readFromFile(fhrFile);
					if (fh.getVersion() >= 1) {
						// Each 24 bytes after the header count as one unit. For example, a version
						// 1 file of FhrHeader.LENGTH + 240 bytes gives 10. Version 0 files have no
						// header to subtract.
						toatTime = (int) ((fhrFile.length() - FhrHeader.LENGTH) / 24);
					} else {
						toatTime = (int) (fhrFile.length() / 24);
					}
					if (dataStr.length == 3) {// 自己的版本phone为null;
						try {
							milTime = Long.parseLong(dataStr[2]);
						} catch (NumberFormatException e) {
							// A base name whose time part is not a number is skipped entirely.
							continue;
						}
					} else if (dataStr.length == 4) {
						try {
							milTime = Long.parseLong(dataStr[3]);
						} catch (NumberFormatException e) {
							continue;
						}
						phone = dataStr[0];
						if (fh.getVersion() >= 2 && fh.midLength != -1) {
							// mid is taken from the header only for version 2 and above, using the
							// first midLength characters of fh.mid.
							mid = String.valueOf(fh.mid, 0, fh.midLength);
							if (mid != null && mid.contains("share")) {
							}
						}
					}

					calendar.setTimeInMillis(milTime);
					// times[0] and times[1] fill the week and day slots of the label. For example,
					// 5 and 3 produce "05", then the week string, then "3", then the day string.
					// times[0] is also kept as yunzhou.
					int[] times = Pregnant.getTime(birCal, calendar);
					int yunzhou = times[0];
					String str = String.format(
							"%02d" + BabyApplication.mContext.getString(R.string.week) + "%d" + BabyApplication.mContext.getString(R.string.day), times[0], times[1]);
					Spanned menstrualAge = Html.fromHtml(str);
					String time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE));
					String date = (String) DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis());

					item.pAge = menstrualAge;
					item.time = time;
					item.date = date;
					item.milTime = milTime;
					item.fName = name;
					item.name = fn;
					item.mid = mid;
					item.phone = phone;
					item.toatTime = toatTime;
					item.yunzhou = yunzhou;
					// A base name containing "_fhr.json" is left out of the list even though it
					// has a matching .fhr file.
					if (!name.contains("_fhr.json")) {
						mDataItems.add(item);
					}
				}
			}
		}
		sort();

	}

	private void sort() {
		try {
			if (mDataItems.size() < 0) {
				return;
			}
			Collections.sort(mDataItems, new ItemsCompatator());
		} catch (Exception e) {
		}
	}

	/**
	 * Orders by milTime, newest first. For example, 2000 sorts before 1000, and equal times return
	 * 0. Plain comparisons are used instead of subtraction, so large times cannot overflow the int
	 * result.
	 */
	public class ItemsCompatator implements Comparator<RecordListItem> {
		public int compare(RecordListItem lhs, RecordListItem rhs) {
			long recordTime1 = lhs.milTime;
			long recordTime2 = rhs.milTime;
			if (recordTime1 < recordTime2) {
				return 1;
			} else if (recordTime1 > recordTime2) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Fetches the user's consultation details. The page is updated only when the response's
	 * errcode is "1000". Any other code only closes a refresh's progress dialog.
	 */
	private void getUserDetai() {
		// Request headers are set before each call, because the shared asyncHttpClient is used for
		// this request.
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.get(this,
				HttpUtils.PREGNANT_URL + BabyApplication.uid,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String jsonStr;
						try {
							// The body is decoded as UTF-8 before errcode is read.
							jsonStr = new String(responseBody, "UTF-8");
							if (jsonStr != null) {
								try {
									JSONObject jsonObject = new JSONObject(jsonStr);
									String errcode = jsonObject.optString("errcode");
									if (errcode != null && errcode.equals("1000")) {
										// The whole body is parsed a second time with fastjson
										// into PregnantDetail. The JSONObject above is used only
										// to read errcode.
										pregnDetail = JSON.parseObject(jsonStr, PregnantDetail.class);
										if (pregnDetail != null) {
											setData();
										}
										if (flush) {
											if (mpd != null) {
												mpd.dismiss();
											}
											ToastCommom.createToastConfig().ToastShow(RecordActivity.this, null,
													getResources().getString(R.string.synchronization_success));
											flush = false;
										}
									} else if (flush) {
										if (mpd != null) {
											mpd.dismiss();
										}
										flush = false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (flush) {
							if (mpd != null) {
								mpd.dismiss();
							}
							flush = false;
						}
						ToastCommom.createToastConfig().ToastShow(RecordActivity.this, null,
								getResources().getString(R.string.synchronization_fail));
					}
				});
	}

	/**
	 * Copies the user's counts into BabyApplication statics and the used and reply fields.
	 * String.valueOf turns a null object into the text "null", which setConsultInfo checks for.
	 */
	private void setData() {
		PregnantDetail.UserBean user = pregnDetail.getUser();
		if (user != null) {
			BabyApplication.remain = String.valueOf(user.getUsableCount());
			BabyApplication.usableDay = String.valueOf(user.getUsableDay());
			used = String.valueOf(user.getUsedCount());
			reply = String.valueOf(user.getReplyCount());
			BabyApplication.proxyUid = String.valueOf(user.getProxyUid());
			setConsultInfo();
		}
	}

	/**
	 * Applies the same rule to the days, consult, uploaded and reply labels. An "lcdoctor" pid
	 * hides the label, the text "null" shows 0, and anything else shows the value. tv_unknown is
	 * hidden as soon as any label shows a real value. The uploaded label has no "lcdoctor" branch.
	 */
	private void setConsultInfo() {
		if (pid != null && pid.contains("lcdoctor")) {
			tv_usableDay.setVisibility(View.GONE);
		} else if (TextUtils.isEmpty(BabyApplication.usableDay)) {
			tv_usableDay.setVisibility(View.GONE);
		} else if (BabyApplication.usableDay != null && BabyApplication.usableDay.equals("null")) {
			tv_usableDay.setVisibility(View.GONE);
		} else {
			tv_usableDay.setText(
					getResources().getString(R.string.remaining_days) + BabyApplication.usableDay + getResources().getString(R.string.day));
			tv_unknown.setVisibility(View.GONE);
		}
		if (pid != null && pid.contains("lcdoctor")) {
			tv_net_consult.setVisibility(View.GONE);
		} else if (BabyApplication.remain != null && BabyApplication.remain.equals("null")) {
			tv_net_consult.setText(
					getResources().getString(R.string.can_consulting) + "0" + getResources().getString(R.string.times));
		} else {
			tv_net_consult.setText(getResources().getString(R.string.can_consulting) + BabyApplication.remain + getResources().getString(R.string.times));
			tv_unknown.setVisibility(View.GONE);
		}
		if (used != null && used.equals("null")) {
			tv_net_item.setText(
					getResources().getString(R.string.already_upload) + "0" + getResources().getString(R.string.times));
		} else {
			tv_net_item.setText(getResources().getString(R.string.already_upload) + used + getResources().getString(R.string.times));
			tv_unknown.setVisibility(View.GONE);
		}
		if (pid != null && pid.contains("lcdoctor")) {
			tv_net_reply.setVisibility(View.GONE);
		} else if (reply != null && reply.equals("null")) {
			tv_net_reply.setText(
					getResources().getString(R.string.have_returned) + "0" + getResources().getString(R.string.times));
		} else {
			tv_net_reply.setText(getResources().getString(R.string.have_returned) + reply + getResources().getString(R.string.times));
			tv_unknown.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getUserDetai();
		scanLocalFiles();
		tv_local.setText(getString(R.string.saved) + mDataItems.size() + getString(R.string.records));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the exit animation and consumes the event, the same as the
		// back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ActivityUtils.exitAnim(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
