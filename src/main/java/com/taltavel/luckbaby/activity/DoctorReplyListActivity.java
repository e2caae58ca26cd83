/*
 * Shows the reply thread for one record, identified by the "f_id" extra, by fetching its entries
 * from the server and turning each into a DoctorReply with a display type code for
 * DoctorReplyBaseAdapter. onCreate shows a progress dialog, reads the intent extras, attaches the
 * adapter and posts GET_REPLY_LIST to the main-thread handler, which checks connectivity and
 * starts the request. The response callback appends to mList, the same list the adapter holds, and
 * reports errors through message codes that show a toast and then dismiss the dialog. When the
 * record's total duration extra is at least 1080, it also fetches the record's details and
 * downloads its fhr data on a worker thread.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.DoctorReplyBaseAdapter;
import com.taltavel.luckbaby.bean.DoctorReply;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.FileDownload;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.https.JsonParser;
import com.taltavel.luckbaby.https.SingleMonitorData;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorReplyListActivity extends Activity implements View.OnClickListener {
	private ImageButton back;
	private DoctorReplyBaseAdapter mReplyBaseAdapter;
	private ListView mListView;
	private String mid = null;
	/**
	 * This exact list instance is handed to the adapter, so getReplyList adds entries to it in
	 * place and then calls notifyDataSetChanged instead of replacing it.
	 */
	private List<DoctorReply> mList = new ArrayList<DoctorReply>();
	/**
	 * What values for the handler below; MSG_ERRCODE_* map the server errcode strings named in
	 * their comments, and every one of them ends by posting MSG_PROGRESS_END.
	 */
	private static final int GET_REPLY_LIST = 1;
	private MyProgressDialog mpd;
	private static final int MSG_PROGRESS_END = 2;
	private String fName;// 文件名
	private String tLong;
	/**
	 * Stays 0 when the "toatTLong" extra is missing or empty, which skips the fhr download; also
	 * passed to the adapter.
	 */
	private int second = 0;
	private static final int NET_ERR = 3;
	private static final int MSG_ERRCODE_1002 = 4;// 没有此uid用户
	private static final int MSG_ERRCODE_1004 = 5;// uid或密码为空
	private static final int MSG_ERRCODE_2000 = 6;// 账号或密码错误
	private static final int MSG_ERRCODE_2008 = 7;// 请正确填写手机号
	private static final int MSG_ERRCODE_3000 = 8;// 程序异常

	private SingleMonitorData smd;// 每条记录信息
	/**
	 * Static, so it outlives this activity; onDestroy resets it to null.
	 */
	public static String jsonData = null;
	private String fhrFileName = null;// FHR文件名（.fhr）
	private String netFhrPath = null;// 每条记录的网络路径

	/**
	 * Download target inside the temp subdirectory of the record dir; fhrFile is the <fName>.fhr
	 * file in the record dir itself, and both go to JsonParser.fhrJsonToByte.
	 */
	private File fhrFileTemp = null;
	private File fhrFile = null;
	private String date,enquire,advice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_doctor_reply);
		// Created once and shown before any request; it is dismissed only when MSG_PROGRESS_END is
		// handled.
		if (mpd == null) {
			mpd = new MyProgressDialog(this, getResources().getString(R.string.being_loaded));
		}
		mpd.show();
		// Order matters: initData sets mid, fName, tLong and second, and initView sets mListView,
		// all of which prepareReplyList uses.
		initData();
		initView();
		prepareReplyList();
	}

	private void initData() {
		Intent intent = getIntent();
		fName = intent.getStringExtra("fName");
		mid = intent.getStringExtra("f_id");
		tLong = getIntent().getStringExtra("tLong");
		date = getIntent().getStringExtra("date");
		advice = getIntent().getStringExtra("advice");
		enquire = getIntent().getStringExtra("enquire");
		String toatTLong = getIntent().getStringExtra("toatTLong");
		if (toatTLong != null && toatTLong.length() > 0) {
			// Integer.parseInt throws NumberFormatException for a non-numeric extra, and nothing
			// here catches it.
			second = Integer.parseInt(toatTLong);
		}
		// For example, "1200" gives 1200 >= 1080 and starts downLoadJson, while "600" or a missing
		// extra skips it.
		if (second >= 1080) {
			// 当记录时间大于等于1080
			downLoadJson(mid, fName);
		}
	}

	private void downLoadJson(final String mid, final String fName) {
		// The record id is appended directly to the base URL.
		String url1 = HttpUtils.GET_RECORD_URL + mid;
		// Sets request headers on the shared client before each call; getReplyList does the same.
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.get(DoctorReplyListActivity.this, url1, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
				try {
					String result = new String(responseBody, "UTF-8");
					if (result != null) {
						try {
							JSONObject obj = new JSONObject(result);
							String errcode = obj.optString("errcode");
							// Only errcode "1000" continues; any other code, and any request
							// failure (onFailure is empty), leaves the fhr file undownloaded
							// without telling the user.
							if (errcode != null && errcode.equals("1000")) {
								smd = JsonParser.singleMonitorDataParser(result);
								if (smd != null) {
									netFhrPath = smd.fhrpath;
									if (netFhrPath != null) {
										// Keeps the text after the last '/', so ".../a/b/rec.json"
										// gives "rec.json", used as the temp file name.
										String fhrFileJson = netFhrPath.substring(netFhrPath.lastIndexOf("/") + 1);
										File file = Utils.getRecordDir();
										fhrFileName = fName + ".fhr";
										File fFile = new File(Utils.getRecordDir() + "/temp");
										// The temp directory may not exist yet; mkdirs creates it
										// together with any missing parent directories.
										fFile.mkdirs();
										fhrFileTemp = new File(fFile, fhrFileJson);
										fhrFile = new File(file, fhrFileName);
										// The download and JsonParser.fhrJsonToByte run one after
										// the other on this worker thread, keeping file I/O off
										// the main thread; the handler is passed to FileDownload
										// so it can post back to the UI.
										new Thread(new Runnable() {
											@Override
											public void run() {
												FileDownload.fileDownloading(DoctorReplyListActivity.this, handler,
														fhrFileTemp, netFhrPath);
												JsonParser.fhrJsonToByte(fhrFile, fhrFileTemp, mid);
											}
										}).start();
									}
								}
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
			}
		});
	}

	private void prepareReplyList() {
		// The message is queued rather than handled now, so it runs after onCreate returns, by
		// which point mReplyBaseAdapter and the list view's adapter are already set.
		handler.sendEmptyMessage(GET_REPLY_LIST);
		mReplyBaseAdapter = new DoctorReplyBaseAdapter(this, mList, mid, fName, tLong, second);
		mListView.setAdapter(mReplyBaseAdapter);
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.button_back);
		back.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.reply_lv);
	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener.
		switch (v.getId()) {
			case R.id.button_back:
				this.finish();
				ActivityUtils.exitAnim(this);
				break;
		}
	}

	private void getReplyList() {
		// Same id-appended URL scheme as downLoadJson, but against the reply-list endpoint.
		String url = HttpUtils.REPLY_LIST_URL + mid;
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.get(this, url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
				try {
					String resultStr = new String(responseBody, "UTF-8");
					if (resultStr != null) {
						try {
							JSONObject jsonObject = new JSONObject(resultStr);
							String errCode = jsonObject.optString("errcode");
							if (errCode != null) {
								if (errCode.equals("1000")) {
									JSONArray jsonArrayItems = jsonObject.getJSONArray("data");
									// With no server entries, up to two local entries are built
									// from the intent extras: the enquiry as type 3 with the
									// record date, and the advice as type 1; each is skipped when
									// its extra is null or empty.
									if (jsonArrayItems.length() == 0) {
										if(!TextUtils.isEmpty(enquire)){
											DoctorReply doctorReplyBean = new DoctorReply("", "", date, enquire, 3);
											mList.add(doctorReplyBean);
										}
										if(!TextUtils.isEmpty(advice)){
											DoctorReply doctorReplyBean = new DoctorReply("", "", "", advice, 1);
											mList.add(doctorReplyBean);
										}
										mReplyBaseAdapter.notifyDataSetChanged();
									} else {
										// Type is chosen per item in this order: speaker equal to
										// the logged-in uid gives 3, speaker "LCAS" gives 2, role
										// "5" gives 5, anything else gives 1.
										for (int i = 0; i < jsonArrayItems.length(); i++) {
											DoctorReply doctorReplyBean = null;
											JSONObject temp = jsonArrayItems.getJSONObject(i);
											String contents = temp.optString("content");
											String spkid = temp.optString("speakerid");
											String roleId = temp.optString("roleId");
											String datetime = temp.optString("createTm");
											if (spkid != null && spkid.equals(BabyApplication.uid)) {
												doctorReplyBean = new DoctorReply(spkid, roleId, datetime, contents, 3);
											} else if (spkid != null && spkid.equals("LCAS")) {
												String content = temp.optString("content");
												// For "LCAS" the content is itself a JSON string; if
												// it does not parse, the JSONException below stops
												// the loop, keeps the entries added so far and
												// dismisses the dialog.
												JSONObject object = new JSONObject(content);
												String errmsg = object.optString("errmsg");
												object.optString("param");
												String asctype = null;
												String result = null;
												String stv = null;
												String lr = null;
												List<String> totalList = null;
												List<String> adviselList = null;
												List<String> typeEntryList = null;
												List<String> bestspanEntryList = null;
												// An errmsg of "-1" to "-4" becomes the entry's
												// content; an empty errmsg keeps the whole raw
												// content string instead.
												if (!TextUtils.isEmpty(errmsg)) {
													if (errmsg.equals("-1") || errmsg.equals("-2") || errmsg.equals("-3")
															|| errmsg.equals("-4")) {
														doctorReplyBean = new DoctorReply(spkid, roleId, datetime,
																errmsg, 2, asctype, result, stv, lr, totalList,
																adviselList, bestspanEntryList, typeEntryList);
													}
												} else {
													doctorReplyBean = new DoctorReply(spkid, roleId, datetime, content, 2,
															asctype, result, stv, lr, totalList, adviselList,
															bestspanEntryList, typeEntryList);
												}
											} else if (roleId != null && roleId.equals("5")) {
												doctorReplyBean = new DoctorReply(spkid, roleId, datetime, contents, 5);
											} else if (roleId != null && roleId.equals("1") || roleId.equals("2")
													|| roleId.equals("4")) {
												doctorReplyBean = new DoctorReply(spkid, roleId, datetime, contents, 1);
											} else {
												doctorReplyBean = new DoctorReply(spkid, roleId, datetime, contents, 1);
											}
											mList.add(doctorReplyBean);
											// Notifies after every item, so the list refreshes as
											// entries are appended.
											mReplyBaseAdapter.notifyDataSetChanged();
										}
									}
									// Sent once every item has been added, or after the empty-data
									// fallback, so the dialog closes on any success path.
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errCode.equals("1002")) {
									handler.sendEmptyMessage(MSG_ERRCODE_1002);
								} else if (errCode.equals("1004")) {
									handler.sendEmptyMessage(MSG_ERRCODE_1004);
								} else if (errCode.equals("2000")) {
									handler.sendEmptyMessage(MSG_ERRCODE_2000);
								} else if (errCode.equals("2008")) {
									handler.sendEmptyMessage(MSG_ERRCODE_2008);
								} else if (errCode.equals("3000")) {
									handler.sendEmptyMessage(MSG_ERRCODE_3000);
								} else {
									handler.sendEmptyMessage(NET_ERR);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Parse errors close the dialog without showing a toast.
							handler.sendEmptyMessage(MSG_PROGRESS_END);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Transport failures show the same toast as having no connection.
				handler.sendEmptyMessage(NET_ERR);
			}

		});
	}

	/**
	 * Built during field initialisation on the main thread, so it is bound to the main looper and
	 * every handleMessage call runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_REPLY_LIST:
					// Connectivity is checked before any request; without it the user gets the
					// no-network toast and the dialog closes.
					if (NetworkAvailableUtil.isNetworkAvailable(DoctorReplyListActivity.this)) {
						getReplyList();
					} else {
						handler.sendEmptyMessage(NET_ERR);
					}
					break;
				case MSG_PROGRESS_END:
					// Skips dismissal once the activity is finishing, so the dialog is not touched
					// while the window is being torn down.
					if (this != null && !isFinishing()) {
						if (mpd != null) {
							mpd.dismiss();
						}
					}
					break;
				case NET_ERR:
					// Reached for no connectivity, request failure and unrecognised errcode alike.
					String noNwS = getResources().getString(R.string.no_network);
					ToastCommom.createToastConfig().ToastShow(DoctorReplyListActivity.this, null, noNwS);
					handler.sendEmptyMessage(MSG_PROGRESS_END);
					break;
				case MSG_ERRCODE_1002:
					ToastCommom.createToastConfig().ToastShow(DoctorReplyListActivity.this, null,
							getResources().getString(R.string.uid_error));
					handler.sendEmptyMessage(MSG_PROGRESS_END);
					break;
				case MSG_ERRCODE_1004:
					ToastCommom.createToastConfig().ToastShow(DoctorReplyListActivity.this, null,
							getResources().getString(R.string.account_password_empty));
					handler.sendEmptyMessage(MSG_PROGRESS_END);
					break;
				case MSG_ERRCODE_2000:
					ToastCommom.createToastConfig().ToastShow(DoctorReplyListActivity.this, null,
							getResources().getString(R.string.account_error));
					handler.sendEmptyMessage(MSG_PROGRESS_END);
					break;
				case MSG_ERRCODE_2008:
					ToastCommom.createToastConfig().ToastShow(DoctorReplyListActivity.this, null,
							getResources().getString(R.string.please_number));
					handler.sendEmptyMessage(MSG_PROGRESS_END);
					break;
				case MSG_ERRCODE_3000:
					ToastCommom.createToastConfig().ToastShow(DoctorReplyListActivity.this, null,
							getResources().getString(R.string.program_exception));
					handler.sendEmptyMessage(MSG_PROGRESS_END);
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both are static and would otherwise keep their values after this screen closes, so they
		// are cleared here.
		JsonParser.scoreJsonData = null;// 分数
		jsonData = null;// json
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Behaves the same as the on-screen back button and consumes the key; all other keys
			// go to the superclass.
			case KeyEvent.KEYCODE_BACK:
				finish();
				ActivityUtils.exitAnim(this);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
