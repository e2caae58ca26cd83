/*
 * Plays back a stored fetal heart recording: it loads the .fhr sample file into a time-indexed
 * array, draws it in a scrolling chart, plays the matching mp3, and keeps the rate, second rate,
 * toco and elapsed-time labels in step with either the audio position or the chart's scroll
 * position. Every UI change and error report goes through one main-thread Handler, and network
 * callbacks only post message codes to it. Sharing first fetches an upload token, uploads the
 * converted curve and then the audio to Qiniu storage, and posts the recording's metadata to the
 * server. It then stores the returned mid in preferences and in the file header, and sends a
 * WeChat web-page message; later shares reuse the stored mid and skip the upload.
 */
package com.taltavel.luckbaby.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.dialog.RecordSharePopupWindow;
import com.taltavel.luckbaby.https.FhrDataJson;
import com.taltavel.luckbaby.https.FileFormat;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.FHRFileVersionUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.RecordTocoEcgView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback screen for one recording; its file base name arrives in the "f_name" intent extra, and
 * all of its state lives in the activity instance.
 */
public class RecordTocoActivityLocal extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Message codes for the handler below; they only need to be distinct from each other and from
	 * FHR_OK and WAV_OK. Each error code shows a toast and then closes the sharing dialog.
	 */
	private static final int NET_ERR = 1;
	private static final int MSG_ERRCODE_2014 = 2;
	private static final int MSG_ERRCODE_3000 = 3; 
	private static final int UID_OR_PWD_ERROR = 4;
	private static final int MSG_ERRCODE_2019 = 5;
	private static final int MSG_ERRCODE_2020 = 6;
	private static final int FILE_EXIST = 7;
	private static final int SHARE_FAIL = 8;
	private static final int DIALOG_SHOW = 9;


	private static final int UID_EXISTED = 12;
	private static final int UID_NO_EXIST = 13;
	private static final int UID_CLOUD_USER = 14;
	private static final int UID_PWD_NULL = 15;
	private static final int UID_INVALID = 16;
	private static final int QINIU_UPLOAD_FHR_FAIL = 21;
	private static final int QINIU_UPLOAD_SOUND_FAIL = 22;
	private static final int QINIU_ERROR_CODE = 23;
	private static final int QINIU_RETURN_FAIL = 24;
	private static final int QINIU_REQUEST_FAIL = 25;
	private static final int UPLOAD_REQUEST_FAIL = 26;
	private static final int MSG_PROGRESS_END = 10;
	private static final int QINIU_NETWORK_BROKEN = 17;
	private static final int QINIU_CANCELLED = 18;
	private static final int QINIU_NOT_QINIU = 19;
	private static final int QINIU_SERVER_ERROR = 20;

	/**
	 * Recording state from the "FS" extra; initFhrOk uses it to pick how the total duration is
	 * derived.
	 */
	private byte fState = 0;
	private String fName;
	/**
	 * Share id for this recording; a non-empty "mid" preference replaces it at share time, and a
	 * trailing "share" is stripped before use.
	 */
	private String fMid;
	/**
	 * One sample per 500 ms of recording (index = milliseconds / 500), shared with recordView;
	 * stays null until initFhrOk loads the file.
	 */
	private Listener.TimeData[] datas;
	private TextView beatTimesTv, fmTv, rateTv, rate2Tv, tocoTv,tv_toco, timingTv,
			soundTv, titleTv,fhr2_color,fhr2,afm_color,afm,toco_color,toco,fhr_bpm;
	private ImageView beatIv;
	private RecordTocoEcgView recordView;
	private RelativeLayout rl_fhr2,rl_toco;
	private ImageButton backBtn, more;
	private Button contorlBtn;
	/**
	 * Formatted total duration shown after the slash in the timing label; stays "00:00" until the
	 * data is loaded.
	 */
	private String toatTimeStr = "00:00";
	private MediaPlayer player;
	private int toatTime;
	private int beatTimes,afmCounts;
	/**
	 * Toggled by beatR to alternate between the two heart images.
	 */
	private boolean isBig = false;
	/**
	 * Heart rate of the sample last shown, raw and unclamped; beatR derives its blink period from
	 * it.
	 */
	private int currRate;
	private int scene=0;
	private int tocoResetValue = 0;
	private int fmCount = 0;
	private int single_double = 0;
	private int curve_interval = 0;
	private int toco_curve = 0;
	private int afm_curve = 0;
	private File fhrFile = null;
	/**
	 * Null until the player has been prepared; the control button uses it to tell a first tap from
	 * later taps.
	 */
	private File mp3File = null;
	private File recordPath;
	private SharedPreferences sp = null;
	/**
	 * Which share target was tapped (0 chat session, 1 timeline), read again when the asynchronous
	 * upload finishes.
	 */
	private int clickShareBtn = 0;
	public static final int FHR_OK = 100;
	public static final int WAV_OK = 200;
	private MyProgressDialog mpd;
	private String timeLong;
	private IWXAPI wxApi;
	private String mid;
	private String saveMid;
	private RecordSharePopupWindow mRecordSharePopupWindow;
	private String titleName;
	/**
	 * Main-thread dispatcher for loading, dialog and error messages, so network callbacks never
	 * touch views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FHR_OK:
				// Loads the samples only once; a repeated FHR_OK does not replace data already
				// shown.
				if (datas == null) {
					initFhrOk();
				}
				break;
			case WAV_OK:
				initWavOk();
				break;
			case NET_ERR:
				String no_network = getResources().getString(R.string.no_network);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, no_network);
				// The dialog close is queued as a new message rather than called directly, so it
				// runs after this toast.
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_2014:
				String power = getResources().getString(R.string.query_remain_empty);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, power);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_3000:
				String program_exception = getResources().getString(R.string.program_exception);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, program_exception);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_2019:
				String error = getResources().getString(R.string.power_error);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, error);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case DIALOG_SHOW:
				// Skips the dialog when the activity is finishing, so nothing is shown on a
				// closing window; the dialog is built once and reused afterwards.
				if(RecordTocoActivityLocal.this ==null||this == null||RecordTocoActivityLocal.this.isFinishing()){
					return;
				}
				if(null == mpd){
					mpd = new MyProgressDialog(RecordTocoActivityLocal.this,getResources().getString(R.string.are_sharing));
				}
				mpd.show();
				break;
			case MSG_PROGRESS_END:
				if(RecordTocoActivityLocal.this ==null||this == null||RecordTocoActivityLocal.this.isFinishing()){
					return;
				}
				// Closing is a no-op when no dialog was ever created, as happens when an error
				// arrives outside the sharing flow.
				if(null == mpd){
					return;
				}
				mpd.dismiss();
				break;
			case MSG_ERRCODE_2020:
				String not_available = getResources().getString(R.string.service_not_available);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, not_available);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case UID_OR_PWD_ERROR:
				String enter_number = getResources().getString(R.string.please_number);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, enter_number);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case FILE_EXIST:
				String fileExist = getResources().getString(R.string.file_exist);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, fileExist);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case SHARE_FAIL:
				String shareFail = getResources().getString(R.string.share_fail);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, shareFail);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case UID_EXISTED:
				String nicknameExisted = getResources().getString(R.string.uid_existed);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, nicknameExisted);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case UID_NO_EXIST:
				String nicknameNoExist = getResources().getString(R.string.uid_error);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, nicknameNoExist);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case UID_CLOUD_USER:
				String nicknameCloudUser = getResources().getString(R.string.uid_cloud_user);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, nicknameCloudUser);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case UID_PWD_NULL:
				String pwdNull = getResources().getString(R.string.uid_pwd_null);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, pwdNull);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case UID_INVALID:
				String uidInvalid = getResources().getString(R.string.uid_invalid);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, uidInvalid);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_NETWORK_BROKEN:
				String networkBroken = getResources().getString(R.string.qiniu_network_broken);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, networkBroken);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_CANCELLED:
				String cancelled = getResources().getString(R.string.qiniu_cancelled);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, cancelled);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_NOT_QINIU:
				String notQiniu = getResources().getString(R.string.qiniu_not_qiniu);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, notQiniu);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_SERVER_ERROR:
				String serverError = getResources().getString(R.string.qiniu_server_error);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, serverError);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_UPLOAD_FHR_FAIL:
				String deviceFail = getResources().getString(R.string.qiniu_upload_fhr_fail);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, deviceFail);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_UPLOAD_SOUND_FAIL:
				String soundFail = getResources().getString(R.string.qiniu_upload_sound_fail);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, soundFail);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_ERROR_CODE:
				String errorCode = getResources().getString(R.string.qiniu_error_code);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, errorCode);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_RETURN_FAIL:
				String returnFail = getResources().getString(R.string.qiniu_return_fail);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, returnFail);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case QINIU_REQUEST_FAIL:
				String requestFail = getResources().getString(R.string.qiniu_request_fail);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, requestFail);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case UPLOAD_REQUEST_FAIL:
				String upload_request_fail = getResources().getString(R.string.upload_request_fail);
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, upload_request_fail);
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Polls the player every 500 ms, which is one sample step, and pushes the position through
	 * setRate; play() starts it, and pause() and onCompletion remove it.
	 */
	Runnable playR = new Runnable() {
		public void run() {

			int milliseconds = player.getCurrentPosition();
			setRate(milliseconds);
			handler.postDelayed(this, 500);
		}
	};
	/**
	 * Blinks the heart icon at half a beat period: 30000 / currRate ms per toggle gives two
	 * toggles per beat; at 120 bpm each toggle lasts 250 ms, so a full cycle takes 500 ms.
	 */
	Runnable beatR = new Runnable() {

		@Override
		public void run() {
			if (isBig) {
				beatIv.setImageResource(R.drawable.heart_beat2);
			} else {
				beatIv.setImageResource(R.drawable.heart_beat1);
			}
			isBig = !isBig;
			long tmp = 250;
			if (currRate != 0) {
				// Integer division: 150 bpm gives 200 ms. A rate of 0 keeps the 250 ms default and
				// avoids dividing by zero.
				tmp = 30000 / currRate;
			}
			handler.postDelayed(this, tmp);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_record_toco);
		// initData must come first because initView reads titleName. The FHR_OK message it sends
		// is only queued, so initFhrOk runs after initView has bound the views it writes to.
		initData();
		initView();
	}

	private void initView() {
		fhr_bpm = (TextView) findViewById(R.id.fhr_bpm);
		//如果是中文，显示“胎心率 FHR/BPM”
		if(isZh()){fhr_bpm.setText("胎心率 FHR/BPM");}else{fhr_bpm.setText("FHR/BPM");}
		tv_toco = (TextView) findViewById(R.id.tv_tocoreset);
		backBtn = (ImageButton) findViewById(R.id.record_back_btn);
		titleTv = (TextView) findViewById(R.id.record_title_tv);
		more = (ImageButton) findViewById(R.id.record_toco_more_ib);
		beatTimesTv = (TextView) findViewById(R.id.record_beat_times_tv);
		fmTv = (TextView) findViewById(R.id.tv_fm);
		beatIv = (ImageView) findViewById(R.id.record_heart_beat_iv);
		rateTv = (TextView) findViewById(R.id.record_heart_rate_tv);
		rate2Tv = (TextView) findViewById(R.id.record_heart2_rate_tv);
		tocoTv = (TextView) findViewById(R.id.record_toco_tv);
		timingTv = (TextView) findViewById(R.id.record_timing_tv);

		rl_fhr2 = (RelativeLayout) findViewById(R.id.rl_fhr2);
		fhr2_color = (TextView) findViewById(R.id.fhr2_color);
		fhr2 = (TextView) findViewById(R.id.fhr2);
		afm_color = (TextView) findViewById(R.id.afm_color);
		afm = (TextView) findViewById(R.id.afm);
		rl_toco = (RelativeLayout) findViewById(R.id.rl_toco);
		toco_color = (TextView) findViewById(R.id.toco_color);
		toco = (TextView) findViewById(R.id.toco);
		
		recordView = (RecordTocoEcgView) findViewById(R.id.record_self_erv);
		// Dragging the chart reports a millisecond position, which takes the same setRate path as
		// playback, so the labels follow the scroll.
		recordView
				.setNotifycrolledListener(new RecordTocoEcgView.notifyScrolledListener() {

					@Override
					public void notifyScrolled(int time) {

						setRate(time);
					}
				});
		// Normally still null at this point; initFhrOk sets the data on the view again once it is
		// loaded.
		recordView.setDatas(datas);

		contorlBtn = (Button) findViewById(R.id.record_contorl_btn);
		soundTv = (TextView) findViewById(R.id.record_sound_tv);
		backBtn.setOnClickListener(this);
		more.setOnClickListener(this);
		contorlBtn.setOnClickListener(this);
		titleTv.setText(titleName);
		timingTv.setText("00:00/" + toatTimeStr);
	}
	
	/**
	 * Compares the locale's language code, so any Chinese locale counts; the result drives both
	 * the label text and the language field of the upload.
	 */
	public boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh")) {
			return true;
		} else {
			return false;
		}
	}

	private void initData() {
		// The "config" preferences hold the display settings read in onResume, the fm_count choice
		// and the last shared "mid".
		sp = getSharedPreferences("config", MODE_PRIVATE);
		recordPath = Utils.RecordFile;
		fName = getIntent().getStringExtra("f_name");
		fMid = getIntent().getStringExtra("f_id");
		fState = getIntent().getByteExtra("FS", (byte) 0);
		timeLong = getIntent().getStringExtra("timeLong");
		// initTitle may shorten fName, so it must run before any code builds .fhr or .mp3 paths
		// from fName.
		initTitle();
		// The player is created empty; its data source is set only on the first tap of the control
		// button.
		player = new MediaPlayer();
		handler.sendEmptyMessage(FHR_OK);


		// The app id is registered here, before isWXAppInstalled and sendReq are used in the share
		// handlers.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * 很丑陋的方式实现获取孕周天
	 */
	private void initTitle() {

		// Builds the "week + day" title from the recording time stored as the last underscore
		// field of the file name. When no mp3 exists under the raw name, a "_fhr.json" suffix is
		// also stripped from fName itself; otherwise only the local copy is trimmed.
		File file = new File(recordPath, fName + ".mp3");

		String spName = fName;
		if (spName != null && spName.contains("_")) {

			// Trimming fName here makes later lookups of fName + ".fhr" and fName + ".mp3" use the
			// base name.
			if (!file.exists()) {//手机文件
				if (fName.contains("_fhr.json")) {
					fName = spName.substring(0, spName.lastIndexOf("_fhr.json"));
					spName = fName;//fName要与spName保持一致
				}
			} else {//sdcard文件
				if (spName.contains("_fhr.json")) {
					spName = spName.substring(0, spName.lastIndexOf("_fhr.json"));
				}
			}
			String name = null;
			// Takes the last field of a three- or four-part name: "a_b_1690000000000" yields
			// "1690000000000", the millisecond time passed to Pregnant.getTime.
			String[] timeStr = spName.split("_");
			if (timeStr.length == 3) {
				name = spName.split("_")[2];
			} else if (timeStr.length == 4) {
				name = spName.split("_")[3];
			}
			long birthday = BabyApplication.pregnant.getCalendar()
					.getTimeInMillis();
			long recordTime = Long.parseLong(name);
			int[] time = Pregnant.getTime(birthday, recordTime);

			// Week values of 45 or more are collapsed to a single "45+" title.
			if (time[0] >= 45) {
				titleName = "45+";
			} else {
				titleName = time[0] + getString(R.string.week) + time[1]
						+ getString(R.string.day);
			}
		//若是文件名没有记录时间
		}else{
			// Names without an underscore carry no time, so the title falls back to zero weeks and
			// zero days.
			titleName="0"+getString(R.string.week)+"0"+getString(R.string.day);
		}
	}

	/**
	 * Loads the .fhr samples and counters and refreshes the labels; it runs once, from the FHR_OK
	 * message.
	 */
	private void initFhrOk() {
		try {
			File basePath = Utils.getRecordDir();
			String path = fName + ".fhr";
			fhrFile = new File(basePath, path);

			int[] times = new int[3];
			// getDatas fills times as outputs: [0] total duration, [1] manual beat count, [2]
			// automatic movement count.
			datas = FHRFileVersionUtil.getDatas(fhrFile, times);
			toatTime = times[0];
			beatTimes = times[1];
			afmCounts = times[2];
				
			// The header duration is used for state 0 when it is non-zero, or for state 2 when a
			// timeLong extra exists; otherwise the duration is counted from the samples at two per
			// second, so 600 samples give 300 seconds.
			if (fState == 0 && toatTime != 0) {
				toatTimeStr = Listener.formatTime(toatTime);
			} else if (fState == 2
					&& timeLong != null) {
				toatTimeStr = Listener.formatTime(toatTime);
			} else {
				toatTimeStr = Listener.formatTime(datas.length / 2);
			}
			// Shows the first sample and a zero position before any playback.
			setRate(0);
			recordView.setDatas(datas);
			// An fm_count of 0 shows the manual beat count with the manual label; any other value
			// shows the automatic count.
			fmCount = sp.getInt("fm_count", 0);
			if (fmCount == 0) {
				beatTimesTv.setText(Integer.toString(beatTimes));
				fmTv.setText("("+getResources().getString(R.string.manuals)+")");				
			} else {
				beatTimesTv.setText(Integer.toString(afmCounts));
				fmTv.setText("("+getResources().getString(R.string.automatic)+")");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prepares the mp3 synchronously and then starts playback. mp3File is assigned only after
	 * prepare returns, so any exception leaves it null and the next control tap tries again.
	 */
	private void initWavOk() {
		try {
			File basePath = Utils.getRecordDir();
			String path = fName + ".mp3";
			File file = new File(basePath, path);
			// Listeners are attached before prepare, so completion and chart-driven seeks are
			// reported from the first play.
			player.setOnCompletionListener(mpCompleListener);
			player.setOnSeekCompleteListener(mpSeekListener);
			if (file.exists()) {
				player.setDataSource(file.toString());
			}
			player.prepare();
			mp3File = file;
			// Gives the chart the player, which lets it seek the audio when the user scrolls.
			recordView.setMediaPlay(player);
			int milliseconds = player.getCurrentPosition();
			setRate(milliseconds);
			recordView.setDatas(datas);
			playAfterLoadFhr();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Moves the chart to the position and derives both the label and the sample index from it:
	 * 7300 ms gives 7 seconds and index 14.
	 */
	private void setRate(int milliseconds) {
		recordView.setTime(milliseconds);
		String currStr = Listener.formatTime(milliseconds / 1000);

		int index = milliseconds / 500;
		setRate(index, currStr);
	}

	private void setRate(int index, String currStr) {
		timingTv.setText(currStr + "/" + toatTimeStr);
		// The timing text is written before this check, so the position label still moves past the
		// last sample or before any data is loaded.
		if (datas == null || index >= datas.length || index < 0) {
			return;
		}

		Listener.TimeData data = datas[index];

		// Only rates from 30 to 240 inclusive are printed; anything else shows the no-data string.
		if (data.heartRate >= 30 && data.heartRate <= 240) {
			rateTv.setText(String.valueOf(data.heartRate));
		} else {
			rateTv.setText( getString(R.string.data_none));
		}
		
		if (data.heartRate2 >= 30 && data.heartRate2 <= 240) {
			rate2Tv.setText(String.valueOf(data.heartRate2));
		} else {
			rate2Tv.setText( getString(R.string.data_none));
		}
		
		// The raw rate is kept even when it is out of range; a value of 0 makes beatR use its
		// default period.
		this.currRate = data.heartRate;
		tocoTv.setText(String.valueOf(data.tocoWave));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_back_btn:
			// The back button and the back key both finish with the same exit animation.
			finish();
			ActivityUtils.exitAnim(this);
			break;
		case R.id.record_toco_more_ib:
			// The popup is kept in a field so itemsOnClick can dismiss it before handling the
			// chosen target.
			mRecordSharePopupWindow = new RecordSharePopupWindow(this, itemsOnClick, v);
			break;
		case R.id.record_contorl_btn:
			if (player != null) {
				// The first tap sets the mp3 as the player's source and prepares it (initWavOk),
				// which then starts playback; later taps toggle play and pause.
				if (mp3File == null) {
					handler.sendEmptyMessage(WAV_OK);
				} else {
					playAfterLoadFhr();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles playback. Starting requires loaded samples, so the audio never runs without a curve
	 * to follow.
	 */
	private void playAfterLoadFhr() {
		if (player.isPlaying()) {
			pause();
		} else {
			if (datas != null) {
				play();
			}
		}
	}

	/**
	 * Starts the audio and schedules the first position poll 100 ms later.
	 */
	private void play() {
		contorlBtn.setBackgroundResource(R.drawable.play_button);
		player.start();
		handler.postDelayed(playR, 100);

	}

	/**
	 * Removing playR stops the label updates; the isPlaying guard lets this run safely from
	 * onDestroy after playback has already ended.
	 */
	private void pause() {
		contorlBtn.setBackgroundResource(R.drawable.pause_button);
		if (player.isPlaying()) {
			player.pause();
		}
		handler.removeCallbacks(playR);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			ActivityUtils.exitAnim(this);
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * 监装音频播放，停止时，自动停止继续播放
	 */
	private MediaPlayer.OnCompletionListener mpCompleListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Resets the button, stops polling and shows the last sample with the full duration;
			// any exception, for example when datas is null, is swallowed.
			contorlBtn.setBackgroundResource(R.drawable.pause_button);
			handler.removeCallbacks(playR);
			try {
				setRate(datas.length - 1, toatTimeStr);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Runs after the chart seeks the player and refreshes the labels from the player's real
	 * position. It does not call recordView.setTime, because the chart already sits at that
	 * position.
	 */
	private MediaPlayer.OnSeekCompleteListener mpSeekListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			int milliseconds = player.getCurrentPosition();

			String currStr = Listener.formatTime(milliseconds / 1000);

			int index = milliseconds / 500;
			setRate(index, currStr);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are re-read on every resume, so changes made elsewhere appear on return; a
		// scene value of 1 hides the share button.
		scene = sp.getInt("scene", 0);
		if(scene==1){
			more.setVisibility(View.GONE);
		}
		// toco_reset values 0 to 3 map to labels (0), (10), (15) and (20), with 1 as the default;
		// other values leave the text unchanged.
		tocoResetValue = sp.getInt("toco_reset", 1);
		if (tocoResetValue == 0) {
			tv_toco.setText("(0)");
		} else if (tocoResetValue == 1) {
			tv_toco.setText("(10)");
		} else if (tocoResetValue == 2) {
			tv_toco.setText("(15)");
		} else if (tocoResetValue == 3) {
			tv_toco.setText("(20)");
		}
		// single_double 0 hides every second-heart-rate view; otherwise curve_interval 0, 1 or 2
		// selects the 0, -20 or -30 bpm offset label.
		single_double = sp.getInt("single_double", 0);
		curve_interval = sp.getInt("curve_interval", 0);
		if(single_double == 0){
			rl_fhr2.setVisibility(View.GONE);
			fhr2_color.setVisibility(View.GONE);
			fhr2.setVisibility(View.GONE);
		}else{
			rl_fhr2.setVisibility(View.VISIBLE);
			fhr2_color.setVisibility(View.VISIBLE);
			fhr2.setVisibility(View.VISIBLE);
			if (curve_interval == 0) {
				fhr2.setText(getResources().getString(R.string.baby_rate2) + "(0bpm)");
			} else if (curve_interval == 1) {
				fhr2.setText(getResources().getString(R.string.baby_rate2) + "(-20bpm)");
			} else if (curve_interval == 2) {
				fhr2.setText(getResources().getString(R.string.baby_rate2) + "(-30bpm)");
			}
		}
		// The toco legend is shown by default (default 1), while the afm legend is hidden by
		// default (default 0).
		toco_curve = sp.getInt("toco", 1);
		if(toco_curve == 0){
			rl_toco.setVisibility(View.GONE);
			toco_color.setVisibility(View.GONE);
			toco.setVisibility(View.GONE);
		}else{
			rl_toco.setVisibility(View.VISIBLE);
			toco_color.setVisibility(View.VISIBLE);
			toco.setVisibility(View.VISIBLE);
		}
		afm_curve = sp.getInt("afm", 0);
		if(afm_curve == 0){
			afm_color.setVisibility(View.GONE);
			afm.setVisibility(View.GONE);
		}else{
			afm_color.setVisibility(View.VISIBLE);
			afm.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			// pause() removes playR first, so no queued poll reads the position of a released
			// player.
			pause();
			player.stop();
			player.release();

		}
	}

	/**
	 * Both share targets follow the same steps and differ only in clickShareBtn and the WeChat
	 * scene passed to wechatShare.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (mRecordSharePopupWindow != null) {
				mRecordSharePopupWindow.dismiss();
			}
			switch (v.getId()) {
				case R.id.ll_wechat:
					// The saved "mid" is a single preference value, not one per recording;
					// whenever it is non-empty it replaces the id from the intent.
					saveMid = sp.getString("mid","");
					if (saveMid!=null&&!saveMid.equals("")) {
						fMid = saveMid;
					}
					clickShareBtn = 0;
					if (!wxApi.isWXAppInstalled()){
						ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, getString(R.string.share_no_weChat_client_installed));
					} else {
						// A null id means nothing has been uploaded yet, so the upload runs first
						// and the share follows from its callback; otherwise "abc123share" becomes
						// "abc123" and is shared directly.
						if (fMid == null){ //从未分享过
							uploadDataStart();
						} else if (fMid != null) {
							if (fMid.contains("share")) {
								mid = fMid.replace("share", "");
							} else {
								mid = fMid;
							}
							wechatShare(0,mid);
						} else {
							ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, getString(R.string.data_not_exist));
						}
					}
					break;
				case R.id.ll_wechatmoments:
					saveMid = sp.getString("mid","");
					if (saveMid!=null&&!saveMid.equals("")) {
						fMid = saveMid;
					}
					clickShareBtn = 1;
					if (!wxApi.isWXAppInstalled()){
						ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, getString(R.string.share_no_weChat_client_installed));
					} else {
						if (fMid == null){ //从未分享过
							uploadDataStart();
						} else if (fMid != null) {
							if (fMid.contains("share")) {
								mid = fMid.replace("share", "");
							} else {
								mid = fMid;
							}
							wechatShare(1,mid);
						} else {
							ToastCommom.createToastConfig().ToastShow(RecordTocoActivityLocal.this, null, getString(R.string.data_not_exist));
						}
					}
					break;
			}
		}
	};

	/**
	 * Sends a web-page message whose URL is SHARE_URL followed by the mid. The current time serves
	 * as the transaction id, and flag 0 picks the chat session while any other value picks the
	 * timeline.
	 */
	private void wechatShare(int flag,String mid){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = HttpUtils.SHARE_URL+mid;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getString(R.string.msgTitle);
		msg.description = getString(R.string.msgText);
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	public void uploadDataStart() {

		// The dialog is shown through the handler queue before the asynchronous upload starts, so
		// every error path can close it with MSG_PROGRESS_END.
		handler.sendEmptyMessage(DIALOG_SHOW);
		uploadingData(fName);
	}

	/**
	 * Upload state kept in fields because the asynchronous callbacks read it later; upload() uses
	 * fh and fhrSF again to write the mid into the file header.
	 */
	private File fhrSF = null;
	private File fhrTF = null;
	private File wavF = null;
	private String bluetoothName = null;
	private String begintm = null;
	private String tlong = null;
	private String startTime = null;
	private FhrHeader fh = null;
	private void uploadingData(final String fName) {
		wavF = new File(HttpUtils.DATA_FILE_PATH + fName + ".mp3");
		if (wavF != null) {
			fhrSF = new File(HttpUtils.DATA_FILE_PATH + fName + ".fhr");
			if (fhrSF != null) {
				// The converted file is created and then filled from the source .fhr. The JSON
				// curve is read from FhrDataJson.fhrData only after the conversion, which this
				// order depends on.
				fhrTF = FileFormat.fhrFileCreat(fName);
				if (fhrTF != null) {
					FileFormat.fhrFileFormatConversion(fhrTF, fhrSF);
					final String jsonFhrData = FhrDataJson.fhrData;
					fh = new FhrHeader();
					fh.readFromFile(fhrSF);
					// Only version 1 and later headers supply the device name and start time.
					// tlong counts 24-byte records after the header, so 2400 data bytes give 100;
					// with older headers these fields keep null or the values from an earlier
					// share.
					if(fh.getVersion() >= 1){
						bluetoothName = new String(fh.bluetoothName,0,fh.bluetoothNameLength);
						startTime = String.valueOf(fh.startTime);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						begintm = sdf.format(new Date(Long.parseLong(startTime)));
						tlong =  String.valueOf((fhrSF.length() - FhrHeader.LENGTH)/24);
					}
					HttpUtils.addHeader();
					// Requests an upload token first; the reply is decoded as UTF-8 JSON before
					// its errcode is checked.
					BabyApplication.asyncHttpClient.get(RecordTocoActivityLocal.this, HttpUtils.GET_7C_TOKEN_URL, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								String str = new String(responseBody, "UTF-8");
						if (str != null) {
							try {
								JSONObject jsonObject = new JSONObject(str);
								if (jsonObject != null) {
									String code = jsonObject.optString("errcode");
									if (code != null) {
										// Only errcode "1000" carries a token, and that token is
										// reused for both file uploads.
										if (code.equals("1000")) {
										String tokenStr = jsonObject.optString("token");
											final UploadManager uploadManager = new UploadManager(HttpUtils.qiniuConfig());
											// The uploads are chained: the curve file goes first,
											// the mp3 only after it succeeds, and the metadata
											// post only after both succeed. Their storage keys are
											// also the paths sent to the server.
											uploadManager.put(fhrTF,fName + "_fhr.json",tokenStr,
												new UpCompletionHandler() {
													public void complete(String key, ResponseInfo info, JSONObject response) {
														if (info.isOK()) {
															uploadManager.put(wavF, fName
																+ ".mp3", tokenStr, new UpCompletionHandler() {
																 public void complete(String key, ResponseInfo info, JSONObject response) {
								                                    if (info.isOK()) {
								                                    	String phone_model = Build.MODEL;
								                                    	// The enquire field is empty and save is "1"; the
								                                    	// device model comes from the application's stored
								                                    	// Bluetooth name, not from the header.
								                                    	upload(BabyApplication.uid,BabyApplication.pwd,"",startTime
																				 ,"1",jsonFhrData,phone_model,BabyApplication.mBluetoothDeviceName,tlong,fName + "_fhr.json", fName + ".mp3");
								                                    } else if(info.statusCode == 614){
					                                            		// Status 614 is tested before the network, cancel,
					                                            		// non-Qiniu and server checks, so it always gets the
					                                            		// file-exists message; anything else not matched
					                                            		// falls back to the sound-upload failure.
					                                            		handler.sendEmptyMessage(FILE_EXIST);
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
													} else if(info.statusCode == 614){
					                                            // Same mapping for the curve upload, falling back to
					                                            // the curve-upload failure message.
					                                            handler.sendEmptyMessage(FILE_EXIST);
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
											} else {
											// A missing errcode reads as an empty string from
											// optString, so it also ends at QINIU_RETURN_FAIL.
											if (code.equals("3000")) {
            	                                handler.sendEmptyMessage(QINIU_ERROR_CODE);
            	                                } else {
                            	                handler.sendEmptyMessage(QINIU_RETURN_FAIL);
                            	                }
										}
									}
								}
							}catch (JSONException e){
								e.printStackTrace();
								// An unparsable token reply still posts an error, which closes the
								// sharing dialog.
								handler.sendEmptyMessage(QINIU_RETURN_FAIL);
							}				
						}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// A failed token request reports its own message and ends the flow
							// before any file is uploaded.
							handler.sendEmptyMessage(QINIU_REQUEST_FAIL);
							}
					   });
					}
				}
			}
		}

	/**
	 * 分享胎心率波形数据接口
	 */
	private void upload(String uid,String pwd,String enquire,String beginDate,String save,String fhr,String phoneModel,
						String deviceModel,String timeLong,String fhrpath,String audioPath){
		// Builds the JSON metadata body with a fixed source value of 2 and a language tag chosen
		// by isZh.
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
			jsonObject.put("source", 2);
			jsonObject.put("timeLong", timeLong);
			jsonObject.put("fhrpath", fhrpath);
			jsonObject.put("audioPath", audioPath);
			//判断语言，根据手机设置中的语言给服务器传对应的值。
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
			// The body is sent as UTF-8 JSON bytes with an explicit content type.
			entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
			entity.setContentType(new BasicHeader("Content-Type","application/json"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.post(this,HttpUtils.UPLOAD_URL, entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String str=new String(response.toString());
				try {
					JSONObject jsonObject=new JSONObject(str);
					if (jsonObject != null){
						String code = jsonObject.optString("errcode");
						if(code!=null){
							// On success the mid is written to the file header (version 2 and
							// later) with a "share" suffix, which itemsOnClick later strips. It is
							// also saved to preferences and to fMid, so the next tap shares
							// without uploading, and then the share is sent and the dialog closed.
							if(code.equals("1000")){
								mid = jsonObject.optString("mid");
								if (mid != null) {
									if(fh.getVersion() >= 2){
										fh.writeMid(fhrSF,mid+"share");
									}
									SharedPreferences.Editor ed = sp.edit();
									ed.putString("mid", mid);
									ed.commit();
									fMid = mid;
									if (clickShareBtn == 0){
										wechatShare(0,mid);
										handler.sendEmptyMessage(MSG_PROGRESS_END);
									} else if (clickShareBtn == 1) {
										wechatShare(1,mid);
										handler.sendEmptyMessage(MSG_PROGRESS_END);
								}
						    } else {
									handler.sendEmptyMessage(SHARE_FAIL);
								}
							}else if (code.equals("1001")) {
								// Each known server errcode maps to its own toast message, and any
								// unknown code gives the generic share failure; every one of these
								// paths closes the dialog.
								handler.sendEmptyMessage(UID_EXISTED);
							}else if (code.equals("1002")) {
								handler.sendEmptyMessage(UID_NO_EXIST);
							}else if (code.equals("1003")) {
								handler.sendEmptyMessage(UID_CLOUD_USER);
							}else if (code.equals("1004")) {
								handler.sendEmptyMessage(UID_PWD_NULL);
							}else if (code.equals("2000")) {
								handler.sendEmptyMessage(UID_INVALID);
							}else if(code.equals("2008")){
								handler.sendEmptyMessage(UID_OR_PWD_ERROR);
							}else if (code.equals("2014")) {
								handler.sendEmptyMessage(MSG_ERRCODE_2014);
							}else if(code.equals("2016")){
								handler.sendEmptyMessage(FILE_EXIST);
							}else if(code.equals("2019")){
								handler.sendEmptyMessage(MSG_ERRCODE_2019);
							}else if(code.equals("2020")){
								handler.sendEmptyMessage(MSG_ERRCODE_2020);
							}else if(code.equals("3000")){
								handler.sendEmptyMessage(MSG_ERRCODE_3000);
							}else {
								handler.sendEmptyMessage(SHARE_FAIL);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Both failure overloads report the same message; which one runs depends on
				// whether the error body parsed as JSON.
				handler.sendEmptyMessage(UPLOAD_REQUEST_FAIL);
				}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				handler.sendEmptyMessage(UPLOAD_REQUEST_FAIL);
			}
		});
	}
}
