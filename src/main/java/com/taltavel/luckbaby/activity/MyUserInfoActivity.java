/*
 * Shows the signed-in user's stored profile and lets the user change only the expected date, then
 * sends that date to the server or logs the user out. initData reads the values from the Pregnant
 * store and the "config" preferences, and initView then copies them into the views, so it must run
 * second. A date picker fills the date field after checkDate accepts the choice, and update posts
 * the field as JSON. The network callbacks only send codes to handler, which shows toasts, shows
 * and hides the progress dialog, saves the new date and closes the screen. The relogin dialog
 * starts a logout request, clears local data and finishes.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑用户信息界面
 */
public class MyUserInfoActivity extends Activity implements View.OnClickListener{

	// 返回键
	private ImageButton back;
	// 确认修改键
	private Button submit;
	//姓名
	private TextView tv_name;
	//手机号
	private TextView tv_phone;
	/**
	 * Shows the stored "tel" value, left blank when it is empty or the literal text "null".
	 */
	private TextView tv_tel;
	//预产期
	private TextView et_pDate;
	//医院
	private TextView tv_hospital;
	//医生
	private TextView tv_doctor;
	/**
	 * Filled by initData from the Pregnant store; account holds the "uid" value, which is shown in
	 * the phone field and sent as "uid" when updating.
	 */
	private String trueName;
	private String account;
	private String tel;
	private String expectedDate;
	private String hospitalName;
	private String doctorName;
	/**
	 * Read from the "config" preferences and sent with the logout request.
	 */
	private String cid;
	/**
	 * Message codes that handleMessage switches on; the HTTP callbacks only send these codes and
	 * leave the UI work to handler.
	 */
	private final int UPDATE_OK = 1;
	private final int UPDATE_FAILED = 2;
	private final int PROGRESS_START = 3;
	private final int PROGRESS_DISMISS = 4;
	private final int MSG_ERRCODE_3000 = 5;

	private LinearLayout ll_pDate,ll_relogin;
	/**
	 * Last date chosen in the picker as yyyy-MM-dd, or null when checkDate rejected it; UPDATE_OK
	 * overwrites it with the field text.
	 */
	private String date = null;
	/**
	 * Created on the first PROGRESS_START and reused for later updates.
	 */
	private MyProgressDialog mpd = null;
	/**
	 * Assigned in initData; UPDATE_OK writes "birthDay" through it.
	 */
	private SharedPreferences sp = null;

	// 重新登录弹出dialog -----------------------------
	private AlertDialog choiceDialog;
	/**
	 * Bound again from the freshly inflated layout each time the relogin dialog is shown.
	 */
	private TextView titleTv;
	private TextView contentTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.menu_personal_information);
		// Must come before initView, which reads the strings loaded here.
		initData();
		initView();
	}
	
	private void initData(){
		account = Pregnant.getStringValue(this, "uid","");
		trueName = Pregnant.getStringValue(this, "trueName", "");
		tel = Pregnant.getStringValue(this,"tel","");
		expectedDate = Pregnant.getStringValue(this, "expectedDate", "");
		hospitalName = Pregnant.getStringValue(this, "hospitalName", "");
		doctorName = Pregnant.getStringValue(this, "doctorName", "");
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		cid = sp.getString("cid", "");
	}
	
	private void initView(){
		back = (ImageButton)findViewById(R.id.back);
		submit = (Button)findViewById(R.id.submit);
		tv_name = (TextView)findViewById(R.id.info_tv_name);
		tv_phone = (TextView)findViewById(R.id.info_tv_phone);
		tv_tel = (TextView)findViewById(R.id.info_tv_tel);
		et_pDate = (TextView)findViewById(R.id.info_tv_pdate);
		ll_pDate = (LinearLayout) findViewById(R.id.ll_pDate);
		tv_hospital = (TextView)findViewById(R.id.info_tv_hospital);
		tv_doctor=(TextView)findViewById(R.id.info_tv_doctor);
		ll_relogin = (LinearLayout) findViewById(R.id.ll_relogin);
		back.setOnClickListener(this);
		ll_pDate.setOnClickListener(this);
		submit.setOnClickListener(this);
		ll_relogin.setOnClickListener(this);
		if(trueName!=null){
			tv_name.setText(trueName);
		}
		if(account!=null){
			tv_phone.setText(account);
		}
		// For example, a stored value of "null" shows an empty field rather than the word.
		if(TextUtils.isEmpty(tel)){
			tv_tel.setText("");
		}else if(tel!=null&&tel.equals("null")){
			tv_tel.setText("");
		}else{
			tv_tel.setText(tel);
		}
		if(expectedDate!=null){
			et_pDate.setText(expectedDate);
			// The date is not edited by typing; it changes only through the picker opened from
			// ll_pDate.
			et_pDate.setFocusable(false);
		}
		if(hospitalName!=null){
			tv_hospital.setText(hospitalName);
		}
		if(doctorName!=null){
			tv_doctor.setText(doctorName);
		}
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.back:
				finish();
				ActivityUtils.exitAnim(this);
				break;
			case R.id.submit:
				// With no network a toast is shown and no request is made.
				if(NetworkAvailableUtil.isNetworkAvailable(MyUserInfoActivity.this)){
					update();
				}else{
					String text = getResources().getString(R.string.no_network);
					ToastCommom.createToastConfig().ToastShow(MyUserInfoActivity.this,null,text);
				}
				break;
			case R.id.ll_pDate:
				TimePickerView pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						// The choice is formatted first and then validated; a rejected date leaves
						// the field as it was and clears date, and checkDate has already shown the
						// reason.
						MyUserInfoActivity.this.date = getTime(date);
						boolean isScure = checkDate(MyUserInfoActivity.this.date);
						if(isScure){
							MyUserInfoActivity.this.et_pDate.setText(MyUserInfoActivity.this.date);
						}else{
							MyUserInfoActivity.this.date = null;
						}
					}
				}).setLineSpacingMultiplier(2.0F).setType(TimePickerView.Type.YEAR_MONTH_DAY)
								.setTitleText(getResources().getString(R.string.choose_date))
								.setCancelText(getResources().getString(R.string.No))
								.setSubmitText(getResources().getString(R.string.Yes))
								.setTitleSize(13)
								.setSubCalSize(13)
								.setContentSize(14)
								.setOutSideCancelable(true)//点击屏幕，点在控件外部范围时，是否取消显示
								.isCyclic(true)//是否循环滚动
								.setTextColorCenter(0xff000000) //设置选中项的颜色
								.setTitleColor(0xff000000)//标题文字颜色
								.setSubmitColor(getResources().getColor(R.color.pink))//确定按钮文字颜色
								.setCancelColor(getResources().getColor(R.color.pink))//取消按钮文字颜色
								.setLabel(getResources().getString(R.string.choose_year)
												,getResources().getString(R.string.choose_month)
												,getResources().getString(R.string.choose_day),"","","")//设置空字符串以隐藏单位提示   hide label
								.isCenterLabel(false)
								.build();
				// The picker opens on today's date, not on the date already in the field.
				pvTime.setDate(Calendar.getInstance());//弹出选择器时选中当前时间
				pvTime.show();
				break;
			case R.id.ll_relogin:
				String warn = getString(R.string.prompt);
				String tips = getString(R.string.is_relogin);
				// Logging out happens only if the user confirms in this dialog.
				showReloginDialog(warn, tips);
				break;
		}
	}

	/**
	 * 获取时间
	 * 年-月-日
	 */
	public String getTime(Date dt){
		// A new formatter is made on each call, with the default locale, and gives a zero-padded
		// year-month-day string.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String time = "";
		time = dateFormat.format(dt);
		return time;
	}

	private void update() {
		// The trimmed field is compared with the stored date; if they are equal, a toast is shown
		// and no request is made.
		String expectedDateStr = et_pDate.getText().toString().trim();
		if (expectedDateStr.equals(expectedDate)){
			ToastCommom.createToastConfig().ToastShow(this,null,getResources().getString(R.string.date_same));
		}else{
			// The progress dialog is shown before the request; every callback path later sends
			// PROGRESS_DISMISS.
			handler.sendEmptyMessage(PROGRESS_START);
			JSONObject jsonObject=new JSONObject();
			try {
				// The body is {"uid": account, "expectedDate": field text}; a JSON error is only
				// printed.
				jsonObject.put("uid", account);
				jsonObject.put("expectedDate", expectedDateStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ByteArrayEntity entity=null;
			try {
				// If UTF-8 encoding fails, entity stays null and the post is still made.
				entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
				entity.setContentType(new BasicHeader("Content-Type", "application/json"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Called before each post in this class.
			HttpUtils.addHeader();
			BabyApplication.asyncHttpClient.post(MyUserInfoActivity.this, HttpUtils.UPDATE_USER_URL, entity, "application/json", new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					String jsonStr = new String(response.toString());
						try {
							if(jsonStr !=null){
								JSONObject jsonObject = new JSONObject(jsonStr);
								// optString gives "" for a missing key, so "1000" goes to
								// UPDATE_OK, "3000" goes to MSG_ERRCODE_3000, and any other value,
								// missing included, goes to UPDATE_FAILED.
								String errcode = jsonObject.optString("errcode");
								if (errcode != null) {
									if (errcode.equals("1000")) {
										handler.sendEmptyMessage(UPDATE_OK);
									}else if(errcode.equals("3000")){
										handler.sendEmptyMessage(MSG_ERRCODE_3000);
									} else {
										handler.sendEmptyMessage(UPDATE_FAILED);
									}
								}
								// Queued after the result code, so the result is handled first;
								// after UPDATE_OK the activity is finishing and this dismissal is
								// skipped.
								handler.sendEmptyMessage(PROGRESS_DISMISS);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Covers a failure whose body parsed as JSON; the overload below covers a
					// plain string body, and both report failure and hide the progress dialog.
					super.onFailure(statusCode, headers, throwable, errorResponse);
					handler.sendEmptyMessage(UPDATE_FAILED);
					handler.sendEmptyMessage(PROGRESS_DISMISS);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					handler.sendEmptyMessage(UPDATE_FAILED);
					handler.sendEmptyMessage(PROGRESS_DISMISS);
				}

			});
		}
	}

	private void logout(){
		RequestParams params = new RequestParams();
		// Sends the application-wide uid and the stored cid as form parameters rather than JSON.
		params.put("uid", BabyApplication.uid);
		params.put("cid", cid);
		HttpUtils.addHeader();
		// The outcome is only logged and a failure is ignored; the caller has already cleared
		// local data and closed the screen without waiting.
		BabyApplication.asyncHttpClient.post(HttpUtils.LOGOUT_URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String jsonStr = new String(response);
				if (jsonStr != null) {
					try {
						JSONObject jsonObject = new JSONObject(jsonStr);
						String errcode = jsonObject.optString("errcode");
						if (errcode != null) {
							if (errcode.equals("1000")) {
								Log.e("TAG","Logout success");
							} else {
								Log.e("TAG","Logout failed");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] res,
								  Throwable t) {

			}
		});
	}


	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PROGRESS_START:
					// Built once and reused on later updates.
					if (mpd == null) {
						mpd = new MyProgressDialog(MyUserInfoActivity.this,getResources().getString(R.string.changing));
					}
					mpd.show();
					break;
				case PROGRESS_DISMISS:
					// Dismissal is skipped once the activity is finishing, for example after
					// UPDATE_OK closed it.
					if (this!=null && !MyUserInfoActivity.this.isFinishing() && mpd != null) {
						mpd.dismiss();
					}
					break;
				// The server has accepted the new date. The date read from the field that was sent
				// is written to the Pregnant store under "expectedDate" and the "config"
				// preferences under "birthDay" before the screen closes.
				case UPDATE_OK:
					String text = getResources().getString(R.string.password_reset_successfully);
					ToastCommom.createToastConfig().ToastShow(MyUserInfoActivity.this,null,text);
					// The date saved is the one in the field, which is the value that was sent.
					date = et_pDate.getText().toString().trim();
					Pregnant.putStringValue(MyUserInfoActivity.this, "expectedDate", date);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("birthDay",date);
					// commit writes synchronously, so the value is stored before finish runs.
					editor.commit();
					if (mpd != null) {
						mpd.dismiss();
					}
					finish();
					ActivityUtils.exitAnim(MyUserInfoActivity.this);
					break;
				case UPDATE_FAILED:
					text = getResources().getString(R.string.change_failed);
					ToastCommom.createToastConfig().ToastShow(MyUserInfoActivity.this,null,text);
					break;
				case MSG_ERRCODE_3000:
					text = getResources().getString(R.string.program_exception);
					ToastCommom.createToastConfig().ToastShow(MyUserInfoActivity.this,null,text);
					// The result toast is shown first, then the progress dialog is hidden.
					handler.sendEmptyMessage(PROGRESS_DISMISS);
					break;
			}
		};
	};
	/**
	 * 验证预产期是否在今天之后且距今不足280天
	 * @param date 输入的预产期
	 * @return	true 满足条件 false 不满足条件
	 */
	public boolean checkDate(String date) {
		// Stays false when parsing fails; in that case no toast is shown and the exception is only
		// printed.
		boolean isScure = false;
		try {
			Calendar calendar = Calendar.getInstance();
			// Today's time fields are zeroed so the difference is measured from local midnight.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// 86,400,000 milliseconds; the int product still fits before it is widened to long.
			long oneDayM = 1000 * 60 * 60 * 24;
			long nowTime = calendar.getTimeInMillis(); // 获取今天0时0分0秒的毫秒
			Date now = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
							.parse(date); // 解析输入的日期

			// The parsed date is already at midnight, so both values are day starts.
			calendar.setTime(now);
			long beforeTime = calendar.getTimeInMillis(); // 获取输入日期0时0分0秒的毫秒
			// Days between local midnight today and local midnight of the input date, plus one.
			// Tomorrow gives 2, today gives 1 and passes, yesterday gives 0 and is rejected.
			// Accepted values run from 1 to 279.
			long remainderDay = Math.round((beforeTime - nowTime) / (double) oneDayM) + 1;
			// Rounding absorbs a daylight-saving shift: a 23-hour gap gives 0.958, which rounds to
			// 1. A date 278 days ahead gives 279 and passes, while one 279 days ahead gives 280
			// and is rejected with the within_days toast.
			if (remainderDay < 1) {
				ToastCommom.createToastConfig().ToastShow(MyUserInfoActivity.this,null,getString(R.string.must_be_after_today));
			}else if (remainderDay >= 280) {
				ToastCommom.createToastConfig().ToastShow(MyUserInfoActivity.this,null,getString(R.string.within_days));
			}else {
				isScure = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isScure;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			// The back key acts like the back button, finishing with the exit animation and
			// consuming the event; other keys get the default handling.
			case KeyEvent.KEYCODE_BACK:
				finish();
				// 退出动画
				ActivityUtils.exitAnim(this);
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 显示重新登录的对话框
	 */
	private void showReloginDialog(String title, String content) {
		// The dialog object is created once, but its layout is inflated and attached again on
		// every call.
		if (choiceDialog == null) {
			choiceDialog = new AlertDialog.Builder(this).create();
		}
		// show runs first so that the custom layout set on the window afterwards replaces the
		// dialog's default content.
		choiceDialog.show();
		Window window = choiceDialog.getWindow();
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_delete_choice, null);
		titleTv = (TextView) layout.findViewById(R.id.choice_dlg_title_tv);
		contentTv = (TextView) layout.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setText(title);
		contentTv.setText(content);
		Button posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.choice_dlg_nega_btn);
		negaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choiceDialog.dismiss();
			}
		});
		posiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choiceDialog.dismiss();
				// The logout request runs in the background while the local store is cleared, the
				// "finish" flag is set to "yes" and the screen closes.
				logout();
				BabyApplication.pregnant.clear();
				Pregnant.putStringValue(MyUserInfoActivity.this, "finish", "yes");
				finish();
			}
		});
		// The dialog size comes from dimension resources, cut to whole pixels.
		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		window.setContentView(layout, params);
		choiceDialog.setCanceledOnTouchOutside(true);
	}

}
