/*
 * Plays back a fetal heart rate recording fetched from the server. It requests the record's
 * metadata, then downloads and converts the rate file; on demand it downloads the audio and drives
 * a MediaPlayer whose position selects which sample the chart and readouts show. The HTTP
 * callbacks and download threads do not touch views; they post DIALOG_SHOW, FLUSH_OK or
 * FLUSH_ERROR to mHandler, which runs on the main thread. Because FLUSH_OK serves both downloads,
 * the rate file has to load first: while datas is null the message parses it, and afterwards it
 * prepares audio. Display options come from the "config" preferences on every resume.
 */
package com.taltavel.luckbaby.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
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
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.dialog.RecordSharePopupWindow;
import com.taltavel.luckbaby.https.FileDownload;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.https.JsonParser;
import com.taltavel.luckbaby.https.SingleMonitorData;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.FHRFileVersionUtil;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.RecordTocoEcgView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordTocoActivityNet extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes handled by mHandler; FLUSH_OK and FLUSH_ERROR report the end of either
	 * download.
	 */
	public static final int DIALOG_SHOW = 1;
	public static final int FLUSH_OK = 2;
	public static final int FLUSH_ERROR = 3;
	public static final int DIALOG_DISMISS = 4;

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private ImageButton backBtn, more;
	private TextView titleTv, beatTimesTv, soundTv, timingTv;
	private TextView rateTv, rate2Tv, tocoTv;
	private RecordTocoEcgView recordView;
	private ImageView beatIv;
	private Button contorlBtn;

	private int beatTimes, tLong;// 心跳次数，总时长(s)
	private int currRate; // 心率值
	private String toatTimeStr = "00:00";

	/**
	 * Flipped by beatR on each tick to alternate the two heart images.
	 */
	private boolean isBig = false;

	/**
	 * One sample per 500 ms of recording, indexed by playback position divided by 500. It stays
	 * null until the rate file is parsed, and mHandler uses that null to decide which download a
	 * FLUSH_OK belongs to.
	 */
	private Listener.TimeData[] datas;

	private MediaPlayer player;
	private String fName, fMid;
	private String fhrFileName = null;
	private String mp3FileName = null;
	private String netFhrPath = null, netMp3Path = null;

	/**
	 * The server's rate file is first saved in the temp folder and then converted into fhrFile;
	 * mp3File receives the audio.
	 */
	private File fhrFileTemp = null;
	private File fhrFile = null;
	private File mp3File = null;

	private MyProgressDialog mpd = null;

	private Thread downLoadThread = null;

	private RelativeLayout rl_fhr2, rl_toco;
	private TextView toco_color, fhr2_color, fhr_bpm, fhr2, toco;
	private TextView tv_toco, fmTv;

	private int scene = 0;
	private int tocoResetValue = 0;
	private int fmCount = 0;
	private int single_double = 0, curve_interval = 0;

	// 自动分析
	private TextView afm_color, afm;
	private String titleName;
	private int toco_curve, afm_curve, afmCounts;

	private SharedPreferences sp = null;

	/**
	 * Set in onDestroy so that a download finishing afterwards does not create a MediaPlayer.
	 */
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_record_toco);

		initData();
		initTitle();
		initView();

		// DIALOG_DISMISS hides the dialog after at most 10 seconds, even if the download is still
		// running; completion or failure hides it sooner.
		if (mpd == null) {
			mpd = new MyProgressDialog(this, getResources().getString(R.string.being_loaded));
		}
		mpd.show();
		mHandler.sendEmptyMessageDelayed(DIALOG_DISMISS, 10000);

		downLoadFhr();
	}

	private void initData() {
		sp = getSharedPreferences("config", MODE_PRIVATE);
		fName = getIntent().getStringExtra("f_name");
		fMid = getIntent().getStringExtra("f_id");
		String timeLong = getIntent().getStringExtra(Utils.tlong);
		// A missing extra or the literal text "null" means a length of 0 seconds; any other value
		// must parse as an integer.
		if (timeLong != null && !timeLong.equals("null")) {
			tLong = Integer.parseInt(timeLong);
		} else {
			tLong = 0;
		}
		toatTimeStr = Listener.formatTime(tLong);

		wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
		wxApi.registerApp(APP_ID);
	}

	private void initTitle() {

		// The recording time comes from the file name. With three underscore-separated parts it is
		// the third ("a_b_123" gives "123"), otherwise the fourth. It is parsed as milliseconds
		// and compared with BabyApplication.pregnant's calendar to get weeks and days.
		if (fName != null && fName.contains("_")) {
			String name = "";
			if (fName.split("_").length == 3) {
				name = fName.split("_")[2];
			} else {
				name = fName.split("_")[3];
			}
			long birthday = BabyApplication.pregnant.getCalendar().getTimeInMillis();
			long recordTime = Long.parseLong(name);
			int[] times = Pregnant.getTime(birthday, recordTime);
			// 45 weeks or more is shown as "45+" instead of an exact count.
			if (times[0] >= 45) {
				titleName = "45+";
			} else {
				titleName = times[0] + getString(R.string.week) + times[1] + getString(R.string.day);
			}
		} else {
			// A name without underscores falls back to a title of 0 weeks 0 days.
			titleName = "0" + getString(R.string.week) + "0" + getString(R.string.day);
		}
	}

	private void initView() {
		fhr_bpm = (TextView) findViewById(R.id.fhr_bpm);
		if (isZh()) {
			fhr_bpm.setText("胎心率 FHR/BPM");
		} else {
			fhr_bpm.setText("FHR/BPM");
		}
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
		// Scrolling the chart reports a time in milliseconds and updates the readouts the same way
		// playback does.
		recordView.setNotifycrolledListener(new RecordTocoEcgView.notifyScrolledListener() {
			@Override
			public void notifyScrolled(int time) {
				setRate(time);
			}
		});

		// datas is usually still null here; initFhrOk passes the parsed samples to the view again
		// later.
		recordView.setDatas(datas);

		contorlBtn = (Button) findViewById(R.id.record_contorl_btn);
		soundTv = (TextView) findViewById(R.id.record_sound_tv);

		backBtn.setOnClickListener(this);
		more.setOnClickListener(this);

		contorlBtn.setOnClickListener(this);

		titleTv.setText(titleName);
	}

	public boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// A language code such as "zh" matches, which selects the bilingual label.
		if (language.endsWith("zh")) {
			return true;
		} else {
			return false;
		}
	}

	private void downLoadFhr() {
		HttpUtils.addHeader();
		// Fetches the record's metadata by id; only errcode "1000" is treated as success.
		BabyApplication.asyncHttpClient.get(this, HttpUtils.GET_RECORD_URL + fMid,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							String result = new String(responseBody, "UTF-8");
							JSONObject json;
							if (result != null) {
								try {
									json = new JSONObject(result);
									String errcode = json.optString("errcode");
									if (errcode != null && errcode.equals("1000")) {
										smd = JsonParser.singleMonitorDataParser(result);
										if (smd != null) {
											netFhrPath = smd.fhrpath;
											netMp3Path = smd.audioPath;
											if (netFhrPath != null) {
												// The temp file keeps the server's own file name
												// (the part after the last slash), while the local
												// copies are named after fName.
												String fhrFileJson = netFhrPath
														.substring(netFhrPath.lastIndexOf("/") + 1);
												File fileDir = Utils.getRecordDir();
												fhrFileName = fName + ".fhr";
												mp3FileName = fName + ".mp3";
												File tempFileDir = new File(Utils.getRecordDir() + "/temp");
												tempFileDir.mkdirs();

												fhrFileTemp = new File(tempFileDir, fhrFileJson);
												fhrFile = new File(fileDir, fhrFileName);
												mp3File = new File(fileDir, mp3FileName);
												// Download and conversion run off the main thread;
												// the result reaches the UI only as a message to
												// mHandler.
												new Thread(new Runnable() {
													@Override
													public void run() {
														int tt = FileDownload.fileDownloading(RecordTocoActivityNet.this,
																mHandler, fhrFileTemp, netFhrPath);
														// A non-zero result from fileDownloading means
														// failure, so the conversion is skipped.
														if (tt != 0) {
															mHandler.sendEmptyMessage(FLUSH_ERROR);
															return;
														}
														// Converts the downloaded JSON into the local rate
														// file that initFhrOk reads.
														JsonParser.fhrJsonToByte(fhrFile, fhrFileTemp, fMid);
														mHandler.sendEmptyMessage(FLUSH_OK);
													}
												}).start();
											} else {
												mHandler.sendEmptyMessage(FLUSH_ERROR);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(FLUSH_ERROR);
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// An HTTP failure only posts FLUSH_ERROR, which shows a toast and hides the
					// dialog.
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						mHandler.sendEmptyMessage(FLUSH_ERROR);
					}
				});

	}

	private void downLoadMp3() {
		// Each call starts a new thread; the control button calls this only while no player
		// exists.
		downLoadThread = new Thread(new LoadMp3File(fMid));
		downLoadThread.start();
	}

	private void initFhrOk() {
		try {
			// getDatas fills para; index 1 is read as the manual beat count and index 2 as the
			// automatic count.
			int[] para = new int[3];
			datas = FHRFileVersionUtil.getDatas(fhrFile, para);
			beatTimes = para[1];
			afmCounts = para[2];

			// Resets the readouts to the first sample at time 0.
			setRate(0);
			recordView.setDatas(datas);
			fmCount = sp.getInt("fm_count", 0);
			// An fm_count of 0 shows the manual count with its label; any other value shows the
			// automatic count.
			if (fmCount == 0) {
				beatTimesTv.setText(Integer.toString(beatTimes));
				fmTv.setText("(" + getResources().getString(R.string.manuals) + ")");
			} else {
				beatTimesTv.setText(Integer.toString(afmCounts));
				fmTv.setText("(" + getResources().getString(R.string.automatic) + ")");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void initMp3Ok() {
		try {
			// Needs a downloaded file, no existing player and a live activity, so repeated
			// FLUSH_OK messages create at most one player.
			if (mp3File != null && player == null && !destroyed) {
				player = new MediaPlayer();
				player.setOnCompletionListener(mpCompleListener);
				player.setOnSeekCompleteListener(mpSeekListener);
				player.setDataSource(mp3File.getAbsolutePath());
				// prepare() blocks until the file is ready, and here it runs on the main thread.
				player.prepare();
				recordView.setMediaPlay(player);
				int milliseconds = player.getCurrentPosition();
				setRate(milliseconds);

				// Starts playback at once, because a freshly prepared player is not playing.
				PlayAfterDownWav();
			}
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
	 * 下载完毕后播放
	 */
	private void PlayAfterDownWav() {
		// Toggles playback; starting also needs the rate samples so the readouts have data to
		// show.
		if (player.isPlaying()) {
			pause();
		} else {
			if (datas != null) {
				play();
			}
		}
	}

	/**
	 * Re-posts itself every 500 ms, matching the sample spacing, so each tick moves the readouts
	 * by about one sample; pause and completion remove it.
	 */
	Runnable playR = new Runnable() {

		@Override
		public void run() {
			int milliseconds = player.getCurrentPosition();
			setRate(milliseconds);
			mHandler.postDelayed(playR, 500);
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs there and can update views for the
	 * background threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIALOG_SHOW:
				if (mpd != null) {
					mpd.show();
				}
				break;
			case FLUSH_OK:
				if (mpd != null) {
					mpd.dismiss();
				}
				// FLUSH_OK is shared by both downloads. The first one arrives while datas is null
				// and loads the rate file; later ones prepare the audio.
				if (datas == null) {
					initFhrOk();
				} else {
					initMp3Ok();
				}

				break;
			case FLUSH_ERROR:
				ToastCommom.createToastConfig().ToastShow(RecordTocoActivityNet.this, null,
						getResources().getString(R.string.download_error));
				if (mpd != null) {
					mpd.dismiss();
				}
				break;
			case DIALOG_DISMISS:
				if (mpd != null) {
					mpd.dismiss();
				}
				break;
			}
		};
	};

	private void setRate(int milliseconds) {
		recordView.setTime(milliseconds);
		String currStr = Listener.formatTime(milliseconds / 1000);
		// Each sample covers 500 ms. At 61,250 ms the index is 122, and the clock shows 61 seconds
		// as formatted by formatTime.
		int index = milliseconds / 500;
		setRate(index, currStr);
	}

	private void setRate(int index, String currStr) {
		timingTv.setText(currStr + "/" + toatTimeStr);

		// A position outside the sample range only updates the clock.
		if (datas != null && index < datas.length && index >= 0) {
			Listener.TimeData data = datas[index];
			// A value outside 30 to 240 for the first rate, or 50 to 210 for the second, is shown
			// as no data instead of a number.
			if (data.heartRate >= 30 && data.heartRate <= 240) {
				rateTv.setText(String.valueOf(data.heartRate));
			} else {
				rateTv.setText(getString(R.string.data_none));
			}

			if (data.heartRate2 >= 50 && data.heartRate2 <= 210) {
				rate2Tv.setText(String.valueOf(data.heartRate2));
			} else {
				rate2Tv.setText(getString(R.string.data_none));
			}

			// Kept unfiltered as the input to beatR's interval.
			currRate = data.heartRate;
			tocoTv.setText(String.valueOf(data.tocoWave));
		}

	}

	Runnable beatR = new Runnable() {

		@Override
		public void run() {
			if (isBig) {
				beatIv.setImageResource(R.drawable.heart_beat2);
			} else {
				beatIv.setImageResource(R.drawable.heart_beat1);
			}
			isBig = !isBig;
			// Two toggles make one beat, so each delay is half the beat period, 30000 / rate ms.
			// At 120 bpm the delay is 250 ms; with no rate it also defaults to 250 ms.
			long delay = 250;
			if (currRate != 0) {
				delay = 30 * 1000 / currRate;
			}
			mHandler.postDelayed(beatR, delay);
		}
	};

	private MediaPlayer.OnCompletionListener mpCompleListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			contorlBtn.setBackgroundResource(R.drawable.pause_button);
			// Stops the position updates and pins the readouts to the last sample and the total
			// time. Any exception, such as datas still being null, is ignored.
			mHandler.removeCallbacks(playR);

			try {
				setRate(datas.length - 1, toatTimeStr);
			} catch (Exception e) {
			}
		}
	};

	private MediaPlayer.OnSeekCompleteListener mpSeekListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// After a seek the readouts are refreshed once from the new position, so they match
			// even when playR is not running.
			int milliseconds = player.getCurrentPosition();
			String currStr = Listener.formatTime(milliseconds / 1000);
			int index = milliseconds / 500;

			setRate(index, currStr);
		}
	};

	private IWXAPI wxApi;
	private RecordSharePopupWindow mRecordSharePopupWindow;
	private String mid;

	/**
	 * The share popup is closed first; each share entry then checks that the client app is
	 * installed and that a record id exists.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (mRecordSharePopupWindow != null) {
				mRecordSharePopupWindow.dismiss();
			}
			switch (v.getId()) {
			case R.id.ll_wechat:// 好友（会话）
				if (!wxApi.isWXAppInstalled()) {
					ToastCommom.createToastConfig().ToastShow(RecordTocoActivityNet.this, null,
							getString(R.string.share_no_weChat_client_installed));
				} else {
					if (fMid != null) {
						// Every occurrence of "share" is removed from the id, so "share42" becomes
						// "42".
						String prefix = "share";
						if (fMid.contains(prefix)) {
							mid = fMid.replace(prefix, "");
						} else {
							mid = fMid;
						}
						// 0 selects a chat-session share in wechatShare; 1 selects the timeline.
						wechatShare(0, mid);
					} else {
						ToastCommom.createToastConfig().ToastShow(RecordTocoActivityNet.this, null,
								getString(R.string.data_not_exist));
					}
				}
				break;


			case R.id.ll_wechatmoments:// 朋友圈
				if (!wxApi.isWXAppInstalled()) {
					ToastCommom.createToastConfig().ToastShow(RecordTocoActivityNet.this, null,
							getString(R.string.share_no_weChat_client_installed));
				} else {
					if (fMid != null) {
						String prefix = "share";
						if (fMid.contains(prefix)) {
							mid = fMid.replace(prefix, "");
						} else {
							mid = fMid;
						}
						wechatShare(1, mid);
					} else {
						ToastCommom.createToastConfig().ToastShow(RecordTocoActivityNet.this, null,
								getString(R.string.data_not_exist));
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_back_btn:
			finish();
			ActivityUtils.exitAnim(RecordTocoActivityNet.this);
			break;
		case R.id.record_toco_more_ib:
			// A new popup is built each time the more button is pressed.
			mRecordSharePopupWindow = new RecordSharePopupWindow(RecordTocoActivityNet.this, itemsOnClick, v);
			break;
		case R.id.record_contorl_btn:
			// The first press downloads the audio, which needs a network; later presses toggle
			// play and pause.
			if (player == null) {
				if (NetworkAvailableUtil.isNetworkAvailable(RecordTocoActivityNet.this)) {
					downLoadMp3();
				} else {
					String text = getResources().getString(R.string.no_network);
					ToastCommom.createToastConfig().ToastShow(RecordTocoActivityNet.this, null, text);
				}
			} else {
				PlayAfterDownWav();
			}
			break;
		}
	}

	private void play() {
		contorlBtn.setBackgroundResource(R.drawable.play_button);
		player.start();
		// The first position update comes after 100 ms, then playR repeats every 500 ms.
		mHandler.postDelayed(playR, 100);
	}

	private void pause() {
		contorlBtn.setBackgroundResource(R.drawable.pause_button);
		if (player.isPlaying()) {
			player.pause();
		}
		// Removing playR stops the position updates even if the player was already paused.
		mHandler.removeCallbacks(playR);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back behaves like the back button, closing the screen with the exit animation.
		case KeyEvent.KEYCODE_BACK:
			finish();
			ActivityUtils.exitAnim(RecordTocoActivityNet.this);
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are re-read on every resume, so changes made elsewhere apply on return. Scene 1
		// hides the share button, and nothing here shows it again.
		scene = sp.getInt("scene", 0);
		if (scene == 1) {
			more.setVisibility(View.GONE);
		}

		/********** 处理宫缩手动归零 *************/
		tocoResetValue = sp.getInt("toco_reset", 1);
		// Values 0 to 3 map to the labels (0), (10), (15) and (20); any other value leaves the
		// label unchanged, and the default is 1.
		if (tocoResetValue == 0) {
			tv_toco.setText("(0)");
		} else if (tocoResetValue == 1) {
			tv_toco.setText("(10)");
		} else if (tocoResetValue == 2) {
			tv_toco.setText("(15)");
		} else if (tocoResetValue == 3) {
			tv_toco.setText("(20)");
		}
		/********** 处理胎心二、音间隔 *************/
		single_double = sp.getInt("single_double", 0);
		curve_interval = sp.getInt("curve_interval", 0);

		// A single_double of 0 hides the second rate curve. Otherwise a curve_interval of 0, 1 or
		// 2 labels its offset as 0, -20 or -30 bpm.
		if (single_double == 0) {
			rl_fhr2.setVisibility(View.GONE);
			fhr2_color.setVisibility(View.GONE);
			fhr2.setVisibility(View.GONE);
		} else {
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
		/********** 处理宫缩绘制 *************/
		toco_curve = sp.getInt("toco", 1);
		// toco defaults to 1, so the contraction rows show unless turned off.
		if (toco_curve == 0) {
			rl_toco.setVisibility(View.GONE);
			toco_color.setVisibility(View.GONE);
			toco.setVisibility(View.GONE);
		} else {
			rl_toco.setVisibility(View.VISIBLE);
			toco_color.setVisibility(View.VISIBLE);
			toco.setVisibility(View.VISIBLE);
		}
		/********** 处理自动分析 *************/
		afm_curve = sp.getInt("afm", 0);
		// afm defaults to 0, so the automatic-analysis legend stays hidden unless turned on.
		if (afm_curve == 0) {
			afm_color.setVisibility(View.GONE);
			afm.setVisibility(View.GONE);
		} else {
			afm_color.setVisibility(View.VISIBLE);
			afm.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// destroyed is set before releasing so initMp3Ok will not build a new player. pause also
		// removes playR, which would otherwise call getCurrentPosition on the released player.
		destroyed = true;
		if (player != null) {
			pause();
			player.stop();
			player.release();
		}
	}

	private class LoadMp3File implements Runnable {
		private String mid;

		public LoadMp3File(String mid) {
			this.mid = mid;
		}

		@Override
		public void run() {
			try {
				// The progress dialog is shown through mHandler because this runs on a background
				// thread.
				mHandler.sendEmptyMessage(DIALOG_SHOW);
				File fileDir = Utils.getRecordDir();
				// mp3FileName is only set after the metadata request succeeds. If it is still
				// null, the File constructor throws and the catch posts FLUSH_ERROR.
				mp3File = new File(fileDir, mp3FileName);
				int tt = FileDownload.fileDownloading(RecordTocoActivityNet.this, mHandler, mp3File, netMp3Path);
				if (tt != 0) {
					mHandler.sendEmptyMessage(FLUSH_ERROR);
				} else {
					mHandler.sendEmptyMessage(FLUSH_OK);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(FLUSH_ERROR);
			}
		}
	}

	public SingleMonitorData smd;

	private void wechatShare(int flag, String mid) {
		WXWebpageObject webpage = new WXWebpageObject();
		// The shared page is addressed by SHARE_URL followed by the record id.
		webpage.webpageUrl = HttpUtils.SHARE_URL + mid;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getString(R.string.msgTitle);
		msg.description = getString(R.string.msgText);
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time gives each request a distinct transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// A flag of 0 sends to a chat session; any other value posts to the timeline.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
}
