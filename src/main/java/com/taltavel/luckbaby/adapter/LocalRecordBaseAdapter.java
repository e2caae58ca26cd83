/*
 * Binds locally stored recording rows to a list and drives the upload of one recording to the
 * server. getView fills each row, toggles check state in multi-choice mode and wires the row's
 * upload button. A click takes one of three routes, chosen by scene and pid: a direct upload, a
 * quota dialog that then uploads or consults, or a uid/password dialog that then uploads. An
 * upload converts the .fhr file, fetches a token, puts the converted JSON and then the .mp3
 * through the Qiniu UploadManager, and finally posts the record; consultContent instead posts a
 * row whose mid is already known. Results become message codes on the handler, and the flows share
 * state through fields such as postionItem, fh, uid and pwd.
 */
package com.taltavel.luckbaby.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.RecordLocalListActivity;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.PregnantDetail;
import com.taltavel.luckbaby.bean.RecordListItem;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.FhrDataJson;
import com.taltavel.luckbaby.https.FileFormat;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.OnlongClick;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only getView and the button clicks it wires start the upload flows. All later steps run from
 * callbacks and read the fields the last click wrote.
 */
public class LocalRecordBaseAdapter extends BaseAdapter {
	private LayoutInflater mInfater;   
	
	private Context context;
	// 当前选中项的位置
	private int index = -1 ; 
	/**
	 * The constructor replaces this list with the caller's, so check flags set by row clicks land
	 * in the caller's RecordListItem objects.
	 */
	private  ArrayList<RecordListItem> items = new ArrayList<RecordListItem>();
	/**
	 * Shows the running count of checked rows as "(n)", for example "(3)".
	 */
	private TextView txtCount;
	/**
	 * Receives row taps outside multi-choice mode, and every long press in any mode.
	 */
	private OnlongClick onlongclick;
	private EditText queryEditText = null;
	private Button queryPosiBtn = null;
	private Button queryNegaBtn = null;
	/**
	 * Text sent as "enquire" by upload. It is taken from the quota dialog only in scene 0 without
	 * an "lcdoctor" pid; every other route sends an empty string.
	 */
	private String edittextString = null;
	private String bluetoothName = null;
	/**
	 * Header start time as a decimal string, sent as beginDate. It is only refreshed when the
	 * header version is 1 or more.
	 */
	private String startTime = null;
	private String begintm = null;
	/**
	 * Record length string sent as timeLong by upload, derived from the .fhr file size in
	 * uploadingData.
	 */
	private String tlong = null;
	/**
	 * Entered in the scene-1 credentials dialog. When scene is 1, upload and consultContent read
	 * these instead of BabyApplication.uid and pwd.
	 */
	private String uid;
	private String pwd;
	/**
	 * Either 0 or 1 as read from preferences. The rest of the class branches on exactly these two
	 * values, so any other stored value shows no label and does nothing on click.
	 */
	private int scene = 0;
	private String pid = null;
	/**
	 * Position of the row whose upload button was clicked last. The dialogs, the upload callbacks
	 * and consultContent all index items with it, so a second click before a flow finishes changes
	 * the row those steps use.
	 */
	private int postionItem = 0;
	/**
	 * mid returned by a successful upload. It is written back into the row's .fhr header when that
	 * header's version is 2 or more.
	 */
	private String fMid;
	/**
	 * Holds the replyFlag from the last SUCCESS message, "1" or "0". showUploadSuccessDialog reads
	 * it again to choose the dialog height.
	 */
	private String param = null;
	private SharedPreferences sp = null;
	/**
	 * Each of the three progress dialogs is created lazily once and then reused. MSG_PROGRESS_END
	 * dismisses whichever of them exist.
	 */
	private MyProgressDialog mpd;
	private MyProgressDialog mpd1;
	private MyProgressDialog mpd2;
	/**
	 * The upload button of the last clicked row. It is relabelled as consulted when a SUCCESS
	 * message arrives.
	 */
	private TextView tvUpload = null;
	private AlertDialog queryRemainDialog;
	private TextView queryTextTv;
	/**
	 * Filled by getUserDetai. The quota dialog's positive button tests it together with usableDay.
	 */
	private int remainUpLoadTimes;
	/**
	 * Set to -999 when the server returns no usable day. The positive button treats that value as
	 * no day limit.
	 */
	private int usableDay;
	private TextView usableDayTextTv;
	private AlertDialog noteDialog;
	private AlertDialog intputUidAndPwdDialog;

	public LocalRecordBaseAdapter(Context context, ArrayList<RecordListItem> items,
			TextView txtCount, OnlongClick onlongclick) {

		this.items = items;
		this.context = context;
		this.txtCount = txtCount;
		this.onlongclick = onlongclick;
		mInfater = LayoutInflater.from(context);
		// Mode 0 is Context.MODE_PRIVATE. The scene and pid values are read once here and stay
		// fixed for the adapter's lifetime.
		sp = context.getSharedPreferences("config", 0);
		scene = sp.getInt("scene", 0);
		pid = sp.getString("pid", "");
		// A pid containing "lcdoctor" always runs as scene 0, whatever the stored scene value is.
		if (pid != null && pid.contains("lcdoctor")) {
			scene = 0;
		} 
	}

	/**
	 * These are the "what" values of the messages handled below. Each network outcome maps to
	 * exactly one of them.
	 */
	private static final int FILE_EXIST = 1;
	private static final int NET_ERR = 2;
	private static final int MSG_PROGRESS_START = 3;
	private static final int MSG_PROGRESS_END = 4;
	private static final int SUCCESS = 5;
	private static final int CONSULT_FAIL = 6;
	private static final int UID_OR_PWD_ERROR = 7;
	private static final int MSG_ERRCODE_3000 = 8;
	private static final int MSG_ERRCODE_2019 = 9;
	private static final int MSG_ERRCODE_2014 = 10;
	private static final int MSG_ERRCODE_2020 = 11;
	private static final int UID_EXISTED = 12;
	private static final int UID_NO_EXIST = 13;
	private static final int UID_CLOUD_USER = 14;
	private static final int UID_PWD_NULL = 15;
	private static final int UID_INVALID = 16;
	private static final int QINIU_NETWORK_BROKEN = 17;
	private static final int QINIU_CANCELLED = 18;
	private static final int QINIU_NOT_QINIU = 19;
	private static final int QINIU_SERVER_ERROR = 20;
	private static final int QINIU_UPLOAD_FHR_FAIL = 21;
	private static final int QINIU_UPLOAD_SOUND_FAIL = 22;
	private static final int QINIU_ERROR_CODE = 23;
	private static final int QINIU_RETURN_FAIL = 24;
	private static final int QINIU_REQUEST_FAIL = 25;
	private static final int UPLOAD_REQUEST_FAIL = 26;
	private static final int QINIU_FILE_EXIST = 27;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the adapter, and
	 * processes these messages there one at a time in order.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String text = null;
			switch (msg.what) {
			// 文件已存在
			case FILE_EXIST:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.file_exist));
				// Every result case ends by posting MSG_PROGRESS_END rather than dismissing
				// inline. That single message closes whichever progress dialogs are open.
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 没有网络
			case NET_ERR:
				text = context.getResources().getString(R.string.no_network);
				ToastCommom.createToastConfig().ToastShow(context, null, text);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 上传开始
			case MSG_PROGRESS_START:
				// mpd2 is built once with the "uploading" text and shown again on each later
				// start.
				if (mpd2 == null) {
					text = context.getResources().getString(R.string.uploading);
					mpd2 = new MyProgressDialog(context, text);
				}
				mpd2.show();
				break;
			// 上传结束
			case MSG_PROGRESS_END:
				if (this == null || context == null) {
					break;
				}

				// Each dialog is checked separately because any of them may never have been
				// created.
				if (mpd != null) {
					mpd.dismiss();
				}

				if (mpd1 != null) {
					mpd1.dismiss();
				}

				if (mpd2 != null) {
					mpd2.dismiss();
				}

				break;
			// 会诊成功
			case SUCCESS:
				// The bundle's "param" picks the dialog text: "1" shows the auto-reply text and
				// "0" the plain one. Any other value, or null, shows no dialog, but the button is
				// still relabelled.
				Bundle bundle = new Bundle();
				bundle = msg.getData();
				param = bundle.getString("param");
				String ok = context.getResources().getString(
						R.string.upload_ok1);
				String ok_auto = context.getResources().getString(
						R.string.upload_ok_auto);
				if (param != null) {
					if (param.equals("1")) {
						showUploadSuccessDialog(ok_auto);
					} else if(param.equals("0")) {
						showUploadSuccessDialog(ok);
					}
				}

				// The label is not written back to the item, so a later rebind draws it again from
				// item.mid.
				tvUpload.setText(context.getString(R.string.consulted));
				tvUpload.setBackgroundResource(R.drawable.btn_upload_already);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 会诊失败
			case CONSULT_FAIL:
				String upload_fail = context.getResources().getString(
						R.string.consult_fail);
				ToastCommom.createToastConfig().ToastShow(context, null,
						upload_fail);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 用户名或密码错误
			case UID_OR_PWD_ERROR:
				text = context.getResources().getString(R.string.please_number);
				ToastCommom.createToastConfig().ToastShow(context, null, text);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 程序异常
			case MSG_ERRCODE_3000:
				text = context.getResources().getString(
						R.string.program_exception);
				ToastCommom.createToastConfig().ToastShow(context, null, text);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 错误码2019
			case MSG_ERRCODE_2019:
				text = context.getResources().getString(R.string.power_error);
				ToastCommom.createToastConfig().ToastShow(context, null, text);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 可用次数为0
			case MSG_ERRCODE_2014:
				text = context.getResources().getString(
						R.string.query_remain_empty);
				ToastCommom.createToastConfig().ToastShow(context, null, text);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 服务不可用
			case MSG_ERRCODE_2020:
				text = context.getResources().getString(
						R.string.service_not_available);
				ToastCommom.createToastConfig().ToastShow(context, null, text);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 该UID已注册
			case UID_EXISTED:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.uid_existed));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 该UID不存在
			case UID_NO_EXIST:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.uid_error));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 该UID为云平台用户
			case UID_CLOUD_USER:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.uid_cloud_user));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// UID或密码为空
			case UID_PWD_NULL:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.uid_pwd_null));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// UID无效
			case UID_INVALID:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.uid_invalid));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 网络传输发生错误
			case QINIU_NETWORK_BROKEN:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_network_broken));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 取消上传
			case QINIU_CANCELLED:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_cancelled));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 响应并非来自七牛
			case QINIU_NOT_QINIU:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_not_qiniu));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 七牛服务出现错误
			case QINIU_SERVER_ERROR:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_server_error));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 上传脉息失败
			case QINIU_UPLOAD_FHR_FAIL:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_upload_fhr_fail));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 上传音频失败
			case QINIU_UPLOAD_SOUND_FAIL:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_upload_sound_fail));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 普通的error
			case QINIU_ERROR_CODE:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_error_code));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 获取七牛token返回失败
			case QINIU_RETURN_FAIL:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_return_fail));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 获取七牛token请求失败
			case QINIU_REQUEST_FAIL:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_request_fail));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 上传接口请求失败
			case UPLOAD_REQUEST_FAIL:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.upload_request_fail));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			// 七牛上已存在该文件
			case QINIU_FILE_EXIST:
				ToastCommom.createToastConfig().ToastShow(context, null,
						context.getResources().getString(R.string.qiniu_file_exist));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			default:
				break;
			}
		}
	};
	// 设置选中状态
	public void setSeclection(int position) {
		// Only stores the position; the highlight appears the next time getView binds that row.
		index = position;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, giving 0 rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams") 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The child views are looked up once per inflated row and kept as the row's tag. Recycled
		// rows skip findViewById entirely.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder(); 
			convertView = mInfater.inflate(R.layout.activity_record_item_local,
					parent, false);
			holder.mRelativeLayout = (RelativeLayout) convertView
					.findViewById(R.id.fragment_item_record_bg);
			holder.week = (TextView) convertView
					.findViewById(R.id.item_record_week);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_record_time);
			holder.calen = (TextView) convertView
					.findViewById(R.id.item_record_calen);
			holder.toatTime = (TextView) convertView
					.findViewById(R.id.item_record_toatTime);
			holder.cb = (ImageView) convertView
					.findViewById(R.id.item_record_cb);
			holder.tvUpload = (TextView) convertView
					.findViewById(R.id.item_upload_btn);
			holder.phone = (TextView) convertView
					.findViewById(R.id.item_record_phone);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RecordListItem item = items.get(position);
		// isMulChoice and checkNum are static fields of RecordLocalListActivity shared by every
		// row. The check icon shows only in multi-choice mode.
		if (RecordLocalListActivity.isMulChoice) {
			holder.cb.setVisibility(View.VISIBLE);
			if (item.isCheck)  {
				holder.cb.setBackground(context.getResources().getDrawable(R.drawable.select_list_btn_s));
				holder.mRelativeLayout.setBackground(context.getResources()
						.getDrawable(R.drawable.bg_view_rounded_list_item_gray));
			} else {
				holder.cb.setBackground(context.getResources().getDrawable(R.drawable.select_list_btn_n));
				holder.mRelativeLayout.setBackground(context.getResources()
						.getDrawable(R.drawable.bg_view_rounded_list_item));
			}
		} else {
			holder.cb.setVisibility(View.INVISIBLE);
		}
		// This runs after the multi-choice branch, so the background set here is the one that
		// stays; a checked row in multi-choice mode keeps the gray one.
		if (index == position || (RecordLocalListActivity.isMulChoice && item.isCheck)) {
			holder.mRelativeLayout.setBackground(context.getResources()
					.getDrawable(
							R.drawable.bg_view_rounded_list_item_gray));
		} else {
			holder.mRelativeLayout.setBackground(context.getResources()
					.getDrawable(R.drawable.bg_view_rounded_list_item));
		}
		// The listener captures this call's position. It therefore acts on whichever row was bound
		// to this view most recently.
		holder.mRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) { 
				 if (RecordLocalListActivity.isMulChoice) {
					 	// arg0 is the row's RelativeLayout. findViewById also matches the view
					 	// itself, so rl is arg0, and cb is its child.
					 	ImageView cb = (ImageView)arg0.findViewById(R.id.item_record_cb);
					 	RelativeLayout rl = (RelativeLayout)arg0.findViewById(R.id.fragment_item_record_bg);
					    if (!items.get(position).isCheck) {
					        items.get(position).setCheck(true);
							// checkNum is kept in step with each isCheck flip, up on check and
							// down on uncheck, and txtCount displays it.
							RecordLocalListActivity.checkNum++;
							cb.setBackground(context.getResources().getDrawable(R.drawable.select_list_btn_s));
							rl.setBackground(context.getResources().getDrawable(R.drawable.bg_view_rounded_list_item_gray));
					    } else {
						items.get(position).setCheck(false);
						cb.setBackground(context.getResources().getDrawable(R.drawable.select_list_btn_n));
						RecordLocalListActivity.checkNum--;
						rl.setBackground(context.getResources().getDrawable(R.drawable.bg_view_rounded_list_item_normal));		
					    }
					 txtCount.setText("(" + RecordLocalListActivity.checkNum + ")");
				} else {
					// Outside multi-choice mode a tap is passed on as onItemClick with this row's
					// position.
					onlongclick.onItemClick(position);
				}
			}
		});  
		holder.mRelativeLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onlongclick.onlongClick(v, position);
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});

		// Online in scene 0, a mid containing "share" or "online", or a null mid, gets the consult
		// label; any other mid shows consulted. For example, "share12" gives consult and "12"
		// gives consulted.
		if (NetworkAvailableUtil.isNetworkAvailable(context)) {
			if (scene == 0) {
				if (item.mid != null && item.mid.contains("share")) { 
					holder.tvUpload.setText(context.getString(R.string.consult));
					holder.tvUpload
							.setBackgroundResource(R.drawable.btn_upload_selector);
				} else if (item.mid != null && item.mid.contains("online")) {
					holder.tvUpload.setText(context.getString(R.string.consult));
					holder.tvUpload  
							.setBackgroundResource(R.drawable.btn_upload_selector);
				} else if (item.mid != null) {
					holder.tvUpload
							.setText(context.getString(R.string.consulted));
					holder.tvUpload
							.setBackgroundResource(R.drawable.btn_upload_already);
				} else {
					holder.tvUpload.setText(context.getString(R.string.consult));
					holder.tvUpload
							.setBackgroundResource(R.drawable.btn_upload_selector);
				}
				// The phone column appears only in scene 1, where it shows item.phone.
				holder.phone.setVisibility(View.INVISIBLE);
			} 
			// In scene 1, any non-null mid, even one containing "share", counts as consulted.
			if (scene == 1) {
				if (item.mid != null) {
					holder.tvUpload
							.setText(context.getString(R.string.consulted));
					holder.tvUpload
							.setBackgroundResource(R.drawable.btn_upload_already);
				} else {
					holder.tvUpload.setVisibility(View.VISIBLE);
					holder.tvUpload.setText(context.getString(R.string.consult));
					holder.tvUpload
							.setBackgroundResource(R.drawable.btn_upload_selector);
				}
				holder.phone.setVisibility(View.VISIBLE);
				holder.phone.setText(item.phone);
			}
		} else {
			// With no network, every row shows the unknown label whatever its mid.
			holder.tvUpload.setVisibility(View.VISIBLE);
			holder.tvUpload.setText(context.getString(R.string.unknown));
			holder.tvUpload.setBackgroundResource(R.drawable.btn_upload_selector);
		}
		// The duration is shown as mm:ss only when state is 0; for example, 125 shows as "02:05".
		// For other states this text is not set here.
		if (item.state == 0) {
			holder.toatTime.setText(String.format("%02d:%02d",
					item.toatTime / 60, item.toatTime % 60));
		}
		// This runs after every label branch above, so it decides visibility last: under 120 the
		// button is hidden, even offline. 120 shows as 02:00 in the mm:ss format. The length used
		// here is the row's own toatTime, whatever its state.
		if (item.toatTime < 120) {
			holder.tvUpload.setVisibility(View.GONE);
		} else {
			holder.tvUpload.setVisibility(View.VISIBLE);
		}
		// The tag stores the position, but the listener below uses the captured position instead.
		if(holder.tvUpload != null){
			holder.tvUpload.setTag(position);
			holder.tvUpload.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// v is the button itself, and findViewById matches v's own id, so tvUpload is
					// this row's button.
					tvUpload= (TextView) v.findViewById(R.id.item_upload_btn);
					if (NetworkAvailableUtil.isNetworkAvailable(context)) {
						// This is set before any branch so that dialogs and async callbacks
						// started from here read this row.
						postionItem = position;
						if (scene == 0) {
							if (pid != null && pid.contains("lcdoctor")) {
								// These thresholds apply only for an "lcdoctor" pid. yunzhou must
								// be at least 32 and toatTime at least 1080, which shows as 18:00.
								// For example, yunzhou 33 with toatTime 1000 gives the parent1
								// toast, and yunzhou 30 gives the parent toast whatever the
								// length.
								if (item.yunzhou >= 32 && item.toatTime >= 1080) {
									if (item.state == 0) {
										uploadDataStart(items.get(postionItem).fName,postionItem);
									} else if (item.mid != null
											&& item.mid.contains("share")) {
										consultContent();
									} else {
										uploadDataStart(items.get(postionItem).fName,postionItem);
									}
								} else if (item.yunzhou >= 32 && item.toatTime < 1080) {
									ToastCommom.createToastConfig().ToastShow(
											context,
											null,
											context.getResources().getString(
													R.string.parent1));
								} else if (item.yunzhou < 32) {
									ToastCommom.createToastConfig().ToastShow(
											context,
											null,
											context.getResources().getString(
													R.string.parent));
								}
							} else { 
								// Other scene-0 users go through the quota dialog, which decides
								// between upload and consult.
								if (NetworkAvailableUtil.isNetworkAvailable(context)) {
									showQueryDialog();
								} else {
									ToastCommom.createToastConfig().ToastShow(
											context,
											null,
											context.getResources().getString(
													R.string.net_err));
								}
							}
						} else if (scene == 1) {
							// Scene 1 asks for credentials, with the uid prefilled from the row's
							// phone, before uploading.
							if (pid == null || !pid.contains("lcdoctor")) {
								showIntputUidAndPwdDialog(items.get(postionItem).phone);
							}
						}
					} else {
						// When offline, the handler shows the no-network toast and closes any
						// progress dialogs.
						handler.sendEmptyMessage(NET_ERR);
					}
				}
			});
		}

		// The week label shows pAge below 45, prefixed with the gestational_age string in a
		// Chinese locale, and "45+" at 45 or above.
		if (item.yunzhou < 45) {
			if (isZh()) {
				holder.week.setText(context.getResources().getString(
						R.string.gestational_age)
						+ item.pAge);
			} else {
				holder.week.setText(item.pAge);
			}
		} else {
			holder.week.setText("45+");
		}
		holder.calen.setText(item.date);
		return convertView;

	}

	/**
	 * Shows mpd1, starts the async quota fetch, then posts MSG_PROGRESS_END at once. The fetch
	 * writes its values into the dialog's texts when it returns. The first call builds the dialog;
	 * later calls only refresh the texts and show it.
	 */
	private void showQueryDialog() {
		if (mpd1 == null) {
			String text = context.getString(R.string.being_loaded);
			mpd1 = new MyProgressDialog(context, text);
		}
		mpd1.show();
		getUserDetai();
		handler.sendEmptyMessage(MSG_PROGRESS_END);
		if (queryRemainDialog == null) {
			queryRemainDialog = new AlertDialog.Builder(context).create();

			// An EditText view keeps the AlertDialog from setting FLAG_ALT_FOCUSABLE_IM, so the
			// soft keyboard can open for queryEditText in the layout swapped in below.
			queryRemainDialog.setView(new EditText(context));
			if (context == null || this == null ) {
				return;
			}
			// The cast requires the adapter's context to be an Activity. Showing a dialog for a
			// finishing Activity is skipped.
			if(((Activity)context).isFinishing()){
				return;
			}
			// show() comes first because the dialog installs its own content when first shown. The
			// window content set further down replaces it.
			queryRemainDialog.show();

			LinearLayout.LayoutParams params;
			View layout = LayoutInflater.from(context).inflate(
					R.layout.dialog_query_remain, null);
			queryTextTv = (TextView) layout
					.findViewById(R.id.query_dlg_text);
			usableDayTextTv = (TextView) layout
					.findViewById(R.id.query_dlg_text_usableDay);
			queryEditText = (EditText) layout
					.findViewById(R.id.query_dlg_edit);
			queryPosiBtn = (Button) layout
					.findViewById(R.id.query_dlg_posi_btn);
			queryNegaBtn = (Button) layout
					.findViewById(R.id.query_dlg_nega_btn);

            // The filter rejects a whole inserted chunk that contains a matched character. The
            // watcher then strips characters listed in StringFilter from the full text.
            queryEditText.setFilters(new InputFilter[] { inputFilter });
			queryEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {

					String editable = queryEditText.getText().toString();
					String str = StringFilter(editable.toString());
					// The comparison stops recursion: setText fires this callback again, and that
					// second pass finds nothing left to strip.
					if (!editable.equals(str)) {
						queryEditText.setText(str);
						// 设置新的光标所在位置
						queryEditText.setSelection(str.length());
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Cancelling also clears the typed enquiry, so the next opening starts empty.
			queryNegaBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					queryRemainDialog.dismiss();
					queryEditText.setText("");
				}
			});
			queryPosiBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no day limit (-999) only the remaining count matters; for example, a
					// count of 2 proceeds. Otherwise both must be positive: count 3 with day 0
					// gives empty1, count 0 with day 0 gives empty2, and count 0 with day 5 gives
					// the plain empty toast.
					if (usableDay == -999) {
						if (remainUpLoadTimes > 0) {
							if (NetworkAvailableUtil
									.isNetworkAvailable(context)) {
								queryRemainDialog.dismiss();
								String mid = items.get(postionItem).mid;
								if (mid != null && mid.contains("share")) {
									consultContent();
								} else {
									uploadDataStart(items.get(postionItem).fName,postionItem);
								}
							} else {
								queryRemainDialog.dismiss();
								String text = context.getResources().getString(
										R.string.no_network);
								ToastCommom.createToastConfig().ToastShow(
										context, null, text);
							}
						} else {
							ToastCommom.createToastConfig().ToastShow(
									context,
									null,
									context.getResources().getString(
											R.string.query_remain_empty));
						}
					} else {
						// Proceeding mirrors the branch above: a mid containing "share" is
						// consulted, and any other mid is uploaded.
						if (remainUpLoadTimes > 0) {
							if (usableDay > 0) {
								if (NetworkAvailableUtil
										.isNetworkAvailable(context)) {
									queryRemainDialog.dismiss(); 
									String mid = items.get(postionItem).mid;
									if (mid != null && mid.contains("share")) {
										consultContent();
									} else {
										uploadDataStart(items.get(postionItem).fName,postionItem);
									}
								} else {
									queryRemainDialog.dismiss();
									String text = context.getResources()
											.getString(R.string.no_network);
									ToastCommom.createToastConfig().ToastShow(
											context, null, text);
								}
							} else {
								ToastCommom.createToastConfig().ToastShow(
										context,
										null,
										context.getResources().getString(
												R.string.query_remain_empty1));
							}
						} else if (remainUpLoadTimes == 0 && usableDay == 0) {
							ToastCommom.createToastConfig().ToastShow(
									context,
									null,
									context.getResources().getString(
											R.string.query_remain_empty2));
						} else {
							ToastCommom.createToastConfig().ToastShow(
									context,
									null,
									context.getResources().getString(
											R.string.query_remain_empty));
						}
					}
				}
			});

			// The dialog size comes from dimension resources. The content is set through the
			// window after show().
			int width = (int) context.getResources().getDimension(
					R.dimen.dialog_width_query);
			int height = (int) context.getResources().getDimension(
					R.dimen.dialog_height_query);

			params = new LinearLayout.LayoutParams(width, height);
			Window window = queryRemainDialog.getWindow();
			window.setContentView(layout, params);
			params.gravity = Gravity.CENTER;
			queryRemainDialog.setCanceledOnTouchOutside(false);

		} else {
			// These fields hold the values of the last completed fetch. The fetch just started
			// rewrites both texts when it returns.
			String textStr = context.getResources().getString(
					R.string.query_remain_number);
			queryTextTv.setText(String.format(textStr, remainUpLoadTimes));
			String text = context.getResources().getString(
					R.string.query_remain_usableDay);
			usableDayTextTv.setText(String.format(text, usableDay));
			queryRemainDialog.show();
		}
	}

	/**
	 * Last parsed user detail. Only its usable count and usable day are read.
	 */
	private PregnantDetail pregnDetail = null;

    //获取当前用户信息
	public void getUserDetai() {
		// Headers are set again before each request made by this class.
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.get(context, HttpUtils.PREGNANT_URL + BabyApplication.uid,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String jsonStr = new String(responseBody, "UTF-8");
							if (jsonStr != null) {
								try {
									JSONObject jsonObject = new JSONObject(
											jsonStr);

									String errcode = jsonObject
											.optString("errcode");
									if (errcode != null) {
										// Only errcode "1000" updates the counts. Other codes
										// leave the previous values and post no message.
										if (errcode.equals("1000")) {
											pregnDetail = JSON.parseObject(
													jsonStr,
													PregnantDetail.class);

											if (pregnDetail != null) {
												PregnantDetail.UserBean userb = pregnDetail
														.getUser();
												if (userb != null) {
													remainUpLoadTimes = userb
															.getUsableCount();
													userb.getUsableDay();
													// A usable day that is null or the text "null" hides
													// the day line and stores the -999 sentinel.
													if (userb.getUsableDay() == null
															|| userb.getUsableDay().equals(
																	"null")) {
														usableDayTextTv
																.setVisibility(View.GONE);
														usableDay = -999;
													} else {
														usableDay = (int) userb
																.getUsableDay();
													}

													String textStr = context
															.getResources()
															.getString(
																	R.string.query_remain_number);
													queryTextTv
															.setText(String
																	.format(textStr,
																			remainUpLoadTimes));
													String text = context
															.getResources()
															.getString(
																	R.string.query_remain_usableDay);
													usableDayTextTv
															.setText(String
																	.format(text,
																			usableDay));

												}
											}
											// This END only follows a "1000" reply. A failed parse
											// or another errcode posts nothing here.
											handler.sendEmptyMessage(MSG_PROGRESS_END);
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
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failure shows only a toast, and the counts keep their old values.
						ToastCommom.createToastConfig().ToastShow(
								context,
								null,
								context.getResources().getString(
										R.string.query_remain_number_fail));
					}
				});
	}

	/**
	 * Strips every / \ < > | [ ] { } and " character; for example, "a<b>/c" becomes "abc".
	 */
	public String StringFilter(String str) throws PatternSyntaxException {
		String regEx = "[/\\<>|\\[\\]\\{\\}\"]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}

	/**
	 * Returning "" drops the entire inserted chunk, and returning null keeps it unchanged. Pasting
	 * text with one matched character therefore inserts none of it.
	 */
	private InputFilter inputFilter = new InputFilter() {

		Pattern emoji = Pattern
				.compile(
						"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
						Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

			// find() scans only the new chunk, not text already in the field.
			Matcher emojiMatcher = emoji.matcher(source);
			if (emojiMatcher.find()) {
                ToastCommom.createToastConfig().ToastShow(context, null, context.getString(R.string.input_filter));
				return "";
			}
			return null;
		}
	};

	/**
	 * The dialog text is fixed when mpd is first built, by whether pid contains "lcdoctor".
	 * consultContent can also be the first to create it, with the plain uploading text.
	 */
	public void uploadDataStart(String fName, int position) {

		if (mpd == null) {
			if (pid != null && pid.contains("lcdoctor")) {
				mpd = new MyProgressDialog(context, context.getString(R.string.uploading_interpretation));
			} else {
				mpd = new MyProgressDialog(context, context.getString(R.string.uploading));
			}
		}
		mpd.show();
		uploadingData(fName, position);
	}
	private File fhrSF = null;
	private File fhrTF = null;
	private File wavF = null;
	/**
	 * Converts the row's .fhr file into fhrTF and reads header fields. It then requests an upload
	 * token, puts the JSON file and then the .mp3, and finally calls upload or consultContent.
	 */
	private void uploadingData(final String fileName, int pos) {
		wavF = new File(HttpUtils.DATA_FILE_PATH + fileName + ".mp3");
		if (wavF == null) {
			return;
		}

		fhrSF = new File(HttpUtils.DATA_FILE_PATH + fileName + ".fhr");
		if (fhrSF == null) {
			return;
		}

		// fhrTF is the converted file that goes up under the key fileName + "_fhr.json".
		fhrTF = FileFormat.fhrFileCreat(fileName);
		if(fhrTF == null) {
			return;
		}

		// jsonFhrData is captured right after this conversion and before the async request, so
		// upload sends the value present at this moment.
		FileFormat.fhrFileFormatConversion(fhrTF, fhrSF);
		final String jsonFhrData = FhrDataJson.fhrData;
		// fh is kept in a field so that upload's success handler writes the returned mid into this
		// same file.
		fh = new FhrHeader();
		fh.readFromFile(fhrSF);
		// Header fields are read only for version 1 or higher; otherwise startTime and tlong keep
		// the previous upload's values.
		if (fh.getVersion() >= 1) {
			bluetoothName = String.valueOf(fh.bluetoothName, 0,
					fh.bluetoothNameLength);
			startTime = String.valueOf(fh.startTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			begintm = sdf.format(new Date(Long.parseLong(startTime)));
			// The file bytes past FhrHeader.LENGTH are divided by 24; for example, 2400 such bytes
			// give "100".
			tlong = String.valueOf((fhrSF.length() - (long) FhrHeader.LENGTH)
					/ 24L);
		}
	 // The enquiry text is read here, before the async token request starts.
	 if (scene == 0) {
			if (pid.contains("lcdoctor")) {
				edittextString = "";
			} else {
				edittextString = queryEditText.getText().toString().trim();
			}
		} else if (scene == 1) {
			edittextString = "";
		}
	 HttpUtils.addHeader();//设置请求头
		// The token reply drives everything after it: "1000" starts the uploads, "3000" maps to
		// QINIU_ERROR_CODE, and any other code or an unparsable body maps to QINIU_RETURN_FAIL.
		BabyApplication.asyncHttpClient.get(context, HttpUtils.GET_7C_TOKEN_URL,
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String result = new String(responseBody, "UTF-8");
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String errcode = jsonObject.optString("errcode");
							if (errcode != null) {
								if (errcode.equals("1000")) {
									final String tokenStr = jsonObject
											.optString("token");

									// 先上传脉息文件，成功后再上传音频文件
									final UploadManager uploadManager = new UploadManager(HttpUtils.qiniuConfig());
									uploadManager.put(fhrTF, fileName + "_fhr.json", tokenStr,
											new UpCompletionHandler() {
										@Override
										public void complete(String key, ResponseInfo info,
												JSONObject response) {
											// The audio put starts only inside this completion, so
											// a failed JSON put never sends audio. Failures are
											// checked in order: status 614 gives QINIU_FILE_EXIST,
											// then broken network, cancel, not-Qiniu and server
											// error; anything else gives the stage's own failure
											// code.
											if (info.isOK()) {
												uploadManager.put(wavF, fileName + ".mp3", tokenStr,
														new UpCompletionHandler() {
													@Override
													public void complete(String key, ResponseInfo info,
															JSONObject response) {
														if (info.isOK()) {
															// After both puts, scene 0 with "lcdoctor" posts
															// save "2" with the app credentials and an empty
															// enquiry. A mid containing "online" consults
															// instead, and other users post save "0" with their
															// enquiry. Scene 1 posts with the dialog
															// credentials.
															String mid = items.get(postionItem).mid;
															String phone_model = Build.MODEL;
															if (scene == 0) {
																if (pid.contains("lcdoctor")) {
																	upload(BabyApplication.uid, BabyApplication.pwd, "",
																			startTime, "2", jsonFhrData, phone_model,
																			BabyApplication.mBluetoothDeviceName, tlong,
																			fileName + "_fhr.json", fileName + ".mp3");
																} else if (mid != null && mid.contains("online")) {
																	consultContent();
																} else {
																	upload(BabyApplication.uid, BabyApplication.pwd,
																			edittextString, startTime, "0", jsonFhrData,
																			phone_model, BabyApplication.mBluetoothDeviceName,
																			tlong, fileName + "_fhr.json", fileName + ".mp3");
																}
															} else if (scene == 1) {
																if (pid.contains("lcdoctor")) {
																	upload(uid, pwd, "", startTime, "2", jsonFhrData,
																			phone_model, BabyApplication.mBluetoothDeviceName,
																			tlong, fileName + "_fhr.json", fileName + ".mp3");
																} else {
																	upload(uid, pwd, "", startTime, "0", jsonFhrData,
																			phone_model, BabyApplication.mBluetoothDeviceName,
																			tlong, fileName + "_fhr.json", fileName + ".mp3");
																}
															}
														} else if (info.statusCode == 614) {
															handler.sendEmptyMessage(QINIU_FILE_EXIST);
														} else if (info.isNetworkBroken()) {
															handler.sendEmptyMessage(QINIU_NETWORK_BROKEN);
														} else if (info.isCancelled()) {
															handler.sendEmptyMessage(QINIU_CANCELLED);
														} else if (info.isNotQiniu()) {
															handler.sendEmptyMessage(QINIU_NOT_QINIU);
														} else if (info.isServerError()) {
															handler.sendEmptyMessage(QINIU_SERVER_ERROR);
														} else {
															handler.sendEmptyMessage(QINIU_UPLOAD_SOUND_FAIL);
														}
													}
												}, null);
											} else if (info.statusCode == 614) {
												handler.sendEmptyMessage(QINIU_FILE_EXIST);
											} else if (info.isNetworkBroken()) {
												handler.sendEmptyMessage(QINIU_NETWORK_BROKEN);
											} else if (info.isCancelled()) {
												handler.sendEmptyMessage(QINIU_CANCELLED);
											} else if (info.isNotQiniu()) {
												handler.sendEmptyMessage(QINIU_NOT_QINIU);
											} else if (info.isServerError()) {
												handler.sendEmptyMessage(QINIU_SERVER_ERROR);
											} else {
												handler.sendEmptyMessage(QINIU_UPLOAD_FHR_FAIL);
											}
										}
									}, null);
								} else if (errcode.equals("3000")) {
									// A token errcode of "3000" has its own message; every other
									// non-"1000" code falls to QINIU_RETURN_FAIL.
									handler.sendEmptyMessage(QINIU_ERROR_CODE);
								} else {
									handler.sendEmptyMessage(QINIU_RETURN_FAIL);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(QINIU_RETURN_FAIL);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				handler.sendEmptyMessage(QINIU_REQUEST_FAIL);
			}
		});
	}

	/**
	 * Builds a JSON body from the arguments, adding a numeric source of 2 and a language chosen by
	 * isZh. The reply's errcode is mapped to a handler message.
	 */
	private void upload(String uid, String pwd,String enquire, String beginDate,
						String save,
						String fhr,
						String phoneModel,
						String deviceModel, String timeLong,String fhrpath,String audioPath) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("pwd", pwd);
			jsonObject.put("enquire", enquire);
			jsonObject.put("beginDate", beginDate);
			jsonObject.put("save", save);
			jsonObject.put("fhr", fhr);
			jsonObject.put("phoneModel", phoneModel);
			jsonObject.put("deviceModel", deviceModel);
			// source is the only field put as a number; all the others are strings.
			jsonObject.put("source", 2);
			jsonObject.put("timeLong", timeLong);
			jsonObject.put("fhrpath", fhrpath);
			jsonObject.put("audioPath", audioPath);

			if (isZh()) {
				jsonObject.put("language", "zh-cn");
			} else {
				jsonObject.put("language", "en-us");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(
					jsonObject.toString().getBytes("UTF-8"));
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.post(context,
				HttpUtils.UPLOAD_URL, entity, "application/json",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// The parsed response is serialised and parsed again before its fields are
						// read.
						String jsonStr = new String(response.toString());
						try {
							if (jsonStr != null) {
								JSONObject jsonObject = new JSONObject(jsonStr);
								String errcode = jsonObject
										.optString("errcode");
								if (errcode != null) {
									// On "1000", a replyFlag of "1" becomes param "1". Anything
									// else, including a missing field that optString returns as
									// "", becomes "0".
									if (errcode.equals("1000")) {
										String replyFlag = jsonObject
												.optString("replyFlag");
										fMid = jsonObject.optString("mid");
										Message msg = new Message();
										msg.what = SUCCESS;
										Bundle bundle = new Bundle();
										if (replyFlag != null
												&& replyFlag.equals("1")) {
											bundle.putString("param", "1");
										} else {
											bundle.putString("param", "0");
										}
										msg.setData(bundle);
										handler.sendMessage(msg);
										// The mid is written only into headers of version 2 or
										// higher.
										if (fh.getVersion() >= 2) {
											fh.writeMid(fhrSF, fMid);
										}
									} else if (errcode.equals("1001")) {
										// Each errcode maps to one message; "2016" reuses
										// FILE_EXIST, and any unlisted code shows the consult
										// failure.
										handler.sendEmptyMessage(UID_EXISTED);
									} else if (errcode.equals("1002")) {
										handler.sendEmptyMessage(UID_NO_EXIST);
									} else if (errcode.equals("1003")) {
										handler.sendEmptyMessage(UID_CLOUD_USER);
									} else if (errcode.equals("1004")) {
										handler.sendEmptyMessage(UID_PWD_NULL);
									} else if (errcode.equals("2000")) {
										handler.sendEmptyMessage(UID_INVALID);
									} else if (errcode.equals("2008")) {
										handler.sendEmptyMessage(UID_OR_PWD_ERROR);
									} else if (errcode.equals("2014")) {
										handler.sendEmptyMessage(MSG_ERRCODE_2014);
									} else if (errcode.equals("2016")) {
										handler.sendEmptyMessage(FILE_EXIST);
									} else if (errcode.equals("2019")) {
										handler.sendEmptyMessage(MSG_ERRCODE_2019);
									} else if (errcode.equals("2020")) {
										handler.sendEmptyMessage(MSG_ERRCODE_2020);
									} else if (errcode.equals("3000")) {
										handler.sendEmptyMessage(MSG_ERRCODE_3000);
									} else {
										handler.sendEmptyMessage(CONSULT_FAIL);
									}
								}
								// This is posted after every errcode branch. The result cases post
								// their own END too, and each post just dismisses the progress
								// dialogs.
								handler.sendEmptyMessage(MSG_PROGRESS_END);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// A JSON error body and a plain-text error body both end as the same
						// upload failure toast.
						handler.sendEmptyMessage(UPLOAD_REQUEST_FAIL);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						handler.sendEmptyMessage(UPLOAD_REQUEST_FAIL);
					}
				});
	}

	/**
	 * The dialog object is created once. The layout is inflated and its listeners are bound again
	 * on every call, so the fields start fresh except the prefilled uid.
	 */
	private void showIntputUidAndPwdDialog(String phonee) {
		if (intputUidAndPwdDialog == null) {
			intputUidAndPwdDialog = new AlertDialog.Builder(context).create();
		}
		Window window = intputUidAndPwdDialog.getWindow();

		if ((context == null || this == null )) {
			return;
		}
		if(((Activity)context).isFinishing()){
			return;
		}
		intputUidAndPwdDialog.show();
		// The flag is set and then cleared after show(), so the soft keyboard can open for the
		// EditTexts placed via setContentView.
		window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		int width = (int) context.getResources().getDimension(
				R.dimen.dialog_width);
		int height = (int) context.getResources().getDimension(
				R.dimen.dialog_height_scene);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.dialog_enter_phone_password, null);
		window.setContentView(layout, params);

		Button posiBtn = (Button) layout.findViewById(R.id.cnd_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.cnd_nega_btn);
		final EditText editTextUid = (EditText) layout
				.findViewById(R.id.cnd_content_et_phone);
		final EditText editTextPwd = (EditText) layout
				.findViewById(R.id.cnd_content_et_pwd);
		// Prefills the row's phone with the cursor at the end. A null phone leaves the field
		// empty.
		editTextUid.setText(phonee);
		if (phonee != null) {
			editTextUid.setSelection(phonee.length());
		}

		posiBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed values are stored in the uid and pwd fields, which upload and
				// consultContent read in scene 1. Empty input shows a toast and starts nothing.
				uid = editTextUid.getText().toString().trim();
				pwd = editTextPwd.getText().toString().trim();
				if (uid == null || TextUtils.isEmpty(uid)) {
					ToastCommom.createToastConfig().ToastShow(
							context,
							null,
							context.getResources().getString(
									R.string.please_input_phone_number));
				} else if (pwd == null || TextUtils.isEmpty(pwd)) {
					ToastCommom.createToastConfig().ToastShow(
							context,
							null,
							context.getResources().getString(
									R.string.please_type_user_password));
				} else {

					// mpd2 is shown here and uploadDataStart shows mpd as well; MSG_PROGRESS_END
					// dismisses both.
					handler.sendEmptyMessage(MSG_PROGRESS_START);
					uploadDataStart(items.get(postionItem).fName,postionItem);
					intputUidAndPwdDialog.dismiss();
				}
			}
		});
		negaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intputUidAndPwdDialog.dismiss();
				editTextPwd.clearComposingText();
			}

		});
		intputUidAndPwdDialog.setCanceledOnTouchOutside(false);
	}


	/**
	 * Shows txt in a reused dialog. The height depends on the param field: "0" uses dialog_height,
	 * otherwise a Chinese locale uses dialog_height_scene and any other locale
	 * dialog_height_score.
	 */
	public void showUploadSuccessDialog(String txt) {
		if (noteDialog == null) {
			noteDialog = new AlertDialog.Builder(context).create();
		}

		if (context == null || this == null  ) {
			return;
		}
		if(((Activity)context).isFinishing()){
			return;
		}
		noteDialog.show();
		LinearLayout.LayoutParams params;
		Window window = noteDialog.getWindow();
		// 设置布局
		View layout1 = LayoutInflater.from(context).inflate(
				R.layout.dialog_note, null);
		TextView contentTv = (TextView) layout1
				.findViewById(R.id.choice_dlg_content_tv);
		contentTv.setText(txt);
		Button posiBtn = (Button) layout1
				.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout1
				.findViewById(R.id.choice_dlg_nega_btn);

		posiBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noteDialog.dismiss();

			}
		});
		negaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noteDialog.dismiss();

			}
		});
		if (param != null && param.equals("0")) {
			int width = (int) context.getResources().getDimension(
					R.dimen.dialog_width);
			int height = (int) context.getResources().getDimension(
					R.dimen.dialog_height);

			params = new LinearLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER;
			window.setContentView(layout1, params);
		} else {
			if (isZh()) {
				int width = (int) context.getResources().getDimension(
						R.dimen.dialog_width);
				int height = (int) context.getResources().getDimension(
						R.dimen.dialog_height_scene);
				params = new LinearLayout.LayoutParams(width, height);
				params.gravity = Gravity.CENTER;
				window.setContentView(layout1, params);
			} else {
				int width = (int) context.getResources().getDimension(
						R.dimen.dialog_width);
				int height = (int) context.getResources().getDimension(
						R.dimen.dialog_height_score);
				params = new LinearLayout.LayoutParams(width, height);
				params.gravity = Gravity.CENTER;
				window.setContentView(layout1, params);
			}
		}
		// Unlike the other dialogs here, this one closes on an outside touch.
		noteDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Tests the configured locale's language code; for example, zh_CN has language "zh" and
	 * returns true.
	 */
	public boolean isZh() {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh")) {
			return true;
		} else {
			return false;
		}
	}
    /**
     * fh is shared by uploadingData and consultContent. Each success handler writes a mid through
     * the header read last.
     */
    private FhrHeader fh = null;
    /**
     * The row's mid with "share" or "online" removed. The success handler writes it into the .fhr
     * header.
     */
    private String mid = null;
    private String timeLong = null;
	/**
	 * Posts form parameters to UPDATE_RECORD_URL for the clicked row. Credentials come from
	 * BabyApplication in scene 0 and from the dialog in scene 1, and only scene 0 without
	 * "lcdoctor" sends the typed enquiry.
	 */
	private void consultContent() {
		RequestParams params = new RequestParams();

		if (scene == 0) {
			if (pid.contains("lcdoctor")) {
				params.put("uid", BabyApplication.uid);
				params.put("pwd", BabyApplication.pwd);
				params.put("stat", "1");
				params.put("enquire", "");
                // replace removes every occurrence of the prefix; for example, "share8812" is sent
                // as "8812".
                String midStr = items.get(postionItem).mid;
                if (midStr != null && midStr.contains("share")) {
                    mid = midStr.replace("share", "");
                    params.put("mid", mid);
                } else if (midStr != null && midStr.contains("online")){
					mid = midStr.replace("online", "");
					params.put("mid", mid);
				} else {
                    params.put("mid", midStr);
                }
                // timeLong is the row's toatTime as a decimal string; for example, 1080 is sent as
                // "1080".
                timeLong = String.valueOf(items.get(postionItem).toatTime);
                params.put("timeLong", timeLong);
			} else {
				// This local value shadows the field, so the field keeps whatever uploadingData
				// stored.
				String edittextString = queryEditText.getText().toString()
						.trim();
				params.put("uid", BabyApplication.uid);
				params.put("pwd", BabyApplication.pwd);
				params.put("stat", "1");
				params.put("enquire", edittextString);
                String midStr = items.get(postionItem).mid;
                if (midStr != null && midStr.contains("share")) {
                    mid = midStr.replace("share", "");
                    params.put("mid", mid);
                } else if (midStr != null && midStr.contains("online")){
					mid = midStr.replace("online", "");
					params.put("mid", mid);
				} else {
                    params.put("mid", midStr);
                }
                timeLong = String.valueOf(items.get(postionItem).toatTime);
                params.put("timeLong", timeLong);
			}
		} else if (scene == 1) {
			// Scene 1 uses the credentials last entered in the uid/password dialog.
			params.put("uid", uid);
			params.put("pwd", pwd);
			params.put("stat", "1");
			params.put("enquire", "");
            String midStr = items.get(postionItem).mid;
            if (midStr != null && midStr.contains("share")) {
                mid = midStr.replace("share", "");
                params.put("mid", mid);
            } else if (midStr != null && midStr.contains("online")){
				mid = midStr.replace("online", "");
				params.put("mid", mid);
			} else {
                params.put("mid", midStr);
            }
            timeLong = String.valueOf(items.get(postionItem).toatTime);
            params.put("timeLong", timeLong);
		}
		if (isZh()) {
			params.put("language", "zh-cn");
		} else {
			params.put("language", "en-us");
		}
		// mpd is reused if uploadDataStart already created it, keeping the text chosen then.
		if (mpd == null) {
			String uploadText = context.getString(R.string.uploading);
			mpd = new MyProgressDialog(context, uploadText);
		}
		mpd.show();


		// The row's header is read here so that the success handler writes the mid into this row's
		// .fhr file.
		fhrSF = new File(HttpUtils.DATA_FILE_PATH + items.get(postionItem).fName + ".fhr");
		fh = new FhrHeader();
		fh.readFromFile(fhrSF);
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.post(HttpUtils.UPDATE_RECORD_URL, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decodes with the platform default charset, unlike the UTF-8 decoding
						// used by the other handlers.
						String jsonStr = new String(responseBody);
						try {
							if (jsonStr != null) {
								JSONObject jsonObject = new JSONObject(jsonStr);
								String errcode = jsonObject
										.optString("errcode");
								String replyFlag = jsonObject
										.optString("replyFlag");
								if (errcode != null) {
									if (errcode.equals("1000")) {
										Message msg = new Message();
										msg.what = SUCCESS;
										Bundle bundle = new Bundle();
										if (replyFlag != null
												&& replyFlag.equals("1")) {
											bundle.putString("param", "1");
										} else {
											bundle.putString("param", "0");
										}
										msg.setData(bundle);
										handler.sendMessage(msg);
                                        // The stripped mid is written back only for header version
                                        // 2 or higher, and only when a mid was set.
                                        if (fh.getVersion() >= 2 && fhrSF != null && mid != null) {
                                            fh.writeMid(fhrSF, mid);
										}
									} else if (errcode.equals("1001")) {
										handler.sendEmptyMessage(UID_EXISTED);
									} else if (errcode.equals("1002")) {
										handler.sendEmptyMessage(UID_NO_EXIST);
									} else if (errcode.equals("1003")) {
										handler.sendEmptyMessage(UID_CLOUD_USER);
									} else if (errcode.equals("1004")) {
										handler.sendEmptyMessage(UID_PWD_NULL);
									} else if (errcode.equals("2000")) {
										handler.sendEmptyMessage(UID_INVALID);
									} else if (errcode.equals("2008")) {
										handler.sendEmptyMessage(UID_OR_PWD_ERROR);
									} else if (errcode.equals("2014")) {
										handler.sendEmptyMessage(MSG_ERRCODE_2014);
									} else if (errcode.equals("2016")) {
										handler.sendEmptyMessage(FILE_EXIST);
									} else if (errcode.equals("2019")) {
										handler.sendEmptyMessage(MSG_ERRCODE_2019);
									} else if (errcode.equals("2020")) {
										handler.sendEmptyMessage(MSG_ERRCODE_2020);
									} else if (errcode.equals("3000")) {
										handler.sendEmptyMessage(MSG_ERRCODE_3000);
									} else {
										handler.sendEmptyMessage(CONSULT_FAIL);
									}
								}
								// Posted after any errcode branch to close the progress dialogs.
								handler.sendEmptyMessage(MSG_PROGRESS_END);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}



                    @Override
                    public void onFailure(int statusCode, Header[] headers,  byte[] responseBody, Throwable error) {
                        // Any transport failure shows the upload request failure toast.
                        handler.sendEmptyMessage(UPLOAD_REQUEST_FAIL);
                    }

				});
	}
	/**
	 * Views of one inflated row, stored as its tag by getView.
	 */
	private class ViewHolder {
		RelativeLayout mRelativeLayout;
		TextView toatTime, time, week, calen;
		ImageView cb;
		TextView tvUpload;
		TextView phone;
	}
}
