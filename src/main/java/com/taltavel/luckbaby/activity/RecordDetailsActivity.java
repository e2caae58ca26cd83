/*
 * Shows one recorded fetal monitoring session and replays it as a scrolling heart-rate curve with
 * live readouts and optional audio. onCreate parses the auto-score JSON held in
 * DoctorReplyListActivity.jsonData into a ScoreResultData for the curve view, builds a
 * gestational-age title from the file name, and starts downLoadFhr. The record request returns
 * server paths, and a worker thread downloads and converts the fhr data and then posts FLUSH_OK so
 * that mHandler loads datas through initFhrOk. The first tap on the control button downloads the
 * mp3, and a second FLUSH_OK, arriving when datas is already set, builds the MediaPlayer and
 * starts playback. While audio plays, playR and beatR run on mHandler to keep the readouts and
 * heart icon in step, and the "config" preferences decide which legends are shown.
 */
package com.taltavel.luckbaby.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.AutoScore;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.ScoreResultData;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.dialog.RecordSharePopupWindow;
import com.taltavel.luckbaby.https.FileDownload;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.https.JsonParser;
import com.taltavel.luckbaby.https.SingleMonitorData;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.FHRFileVersionUtil;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.RecordScoreDetailsEcgView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 录音上传状态时，回顾详细数据
 * 
 */
public class RecordDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Message codes for mHandler; worker threads and HTTP callbacks post them so that all view
	 * updates run on the thread that created the handler, the main thread.
	 */
	public static final int FLUSH_ERROR = 3;
	public static final int FLUSH_OK = 2;
	public static final int DIALOG_SHOW = 1;
	public static final int DIALOG_DISMISS = 4;
	private ImageButton backBtn;
	private TextView titleTv;

	private TextView beatTimesTv;
	private ImageView beatIv;
	private TextView rateTv;
	private TextView rate2Tv;
	private TextView tocoTv;
	private TextView timingTv;

	private RecordScoreDetailsEcgView recordView;
	private Button contorlBtn;
	private ImageButton more;
	private RecordSharePopupWindow mRecordSharePopupWindow;
	private IWXAPI wxApi;
	/**
	 * Filled from para[1] and para[2] in initFhrOk; the fm_count preference decides which one the
	 * counter shows.
	 */
	private int beatTimes;
	private int afmCounts;
	private TextView tv_toco; //宫缩阈值
	private TextView fmTv; //胎动计数（手动 ）

	/**
	 * Total duration text, replaced by the "tLong" intent extra and shown after the slash in the
	 * timing readout.
	 */
	private String toatTimeStr = "00:00";
	/**
	 * Heart rate at the current sample; beatR uses it as the pace of the heart icon.
	 */
	private int currRate;
	private boolean isBig = false;

	private MediaPlayer player;
	/**
	 * One sample per 500 ms of recording; it stays null until the fhr file is loaded, which is how
	 * mHandler tells the two FLUSH_OK messages apart.
	 */
	private Listener.TimeData[] datas;
	private String titleName;
	private String fName;
	/**
	 * Set in downLoadFhr from fName, so both local files of one record share a base name.
	 */
	private String fhrFileName = null;
	private String mp3FileName = null;
	private String fMid;
	private String mid;
	private String netFhrPath = null;
	private String netMp3Path = null;
	/**
	 * fhrFileTemp holds the downloaded file as received, and fhrFile holds the converted copy that
	 * FHRFileVersionUtil reads.
	 */
	private File fhrFileTemp = null;
	private File fhrFile = null;
	private File mp3File = null;

	private int tLong;
	private MyProgressDialog mpd = null;
	private Thread downLoadThread = null;
	private int scene = 0;  // 0: 孕妇状态   1：医生查看状态
	public SingleMonitorData smd;// 从网络下载下来的fhr的信息
	private RelativeLayout rl_fhr2;
	private int tocoResetValue = 0;  //宫缩阈值： 0(关)    1(10)     2(15)    3(20)
	private int fmCount = 0; //胎动计数（自动和手动）0：手动计数   1：自动计数
	private TextView fhr2_color;
	private TextView fhr2;
	private int single_double = 0;
	private int curve_interval = 0;  //第二心率曲线差值： 0(0)    1(-20)     2(-30)
	private int toco_curve = 0;
	private RelativeLayout rl_toco;
	private TextView toco;
	private TextView toco_color;
	private SharedPreferences sp = null;
	private ScoreResultData mScoreResultData = null;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A download that ends after the screen is gone shows and builds nothing.
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case DIALOG_SHOW:
				if (mpd != null) {
					mpd.show();
				}
				break;
			// The fhr thread and the mp3 thread both send FLUSH_OK; datas is still null only after
			// the first, so the first builds the curve and any later one builds the player.
			case FLUSH_OK:
				if (mpd != null) {
					mpd.dismiss();
				}
				if (datas == null) {
					initFhrOk();
				} else {

					initMp3Ok();
				}

				break;
			case FLUSH_ERROR:
				ToastCommom.createToastConfig().ToastShow(
						RecordDetailsActivity.this, null,
						getResources().getString(R.string.download_error));
				if (mpd != null) {
					mpd.dismiss();
				}
				break;
			// Also arrives from the 10-second message posted in onCreate, which closes the dialog
			// even when no download reply ever comes.
			case DIALOG_DISMISS:
				if (mpd != null) {
					mpd.dismiss();
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Reads the playback position and refreshes the readouts, then reposts itself every 500 ms,
	 * matching the sample spacing; pause and completion remove it.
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
	 * Swaps between two heart images per call, so one beat takes two calls; 30000/currRate is half
	 * of 60000/rate, e.g. at 120 bpm each frame lasts 250 ms and a full beat 500 ms, which gives
	 * 120 beats a minute. A rate of 0 falls back to 250 ms.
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

			long delayMillis = 250;
			if (currRate != 0) {
				delayMillis = 30000 / currRate;
			}
			mHandler.postDelayed(beatR, delayMillis);
		}
	};

	/**
	 * 自身分享按钮
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		// Closes the popup first; both share items remove every "share" substring from fMid to get
		// the id, e.g. "share42" becomes "42", then call wechatShare with 0 for chat or 1 for
		// moments.
		public void onClick(View v) {
			if (mRecordSharePopupWindow != null) {
				mRecordSharePopupWindow.dismiss();
			}
			// 判断phone是否含有wechat客户端
			switch (v.getId()) {
			case R.id.ll_wechat:
				if (wxApi.isWXAppInstalled()) {
					if (fMid != null) {
						if (fMid.contains("share")) {
							mid = fMid.replace("share", "");
						} else {
							mid = fMid;
						}
						wechatShare(0, mid);
					} else {
						ToastCommom.createToastConfig()
								.ToastShow(
										RecordDetailsActivity.this,
										null,
										getString(R.string.data_not_exist));
					}
				} else {
					ToastCommom
							.createToastConfig()
							.ToastShow(
									RecordDetailsActivity.this,
									null,
									getString(R.string.share_no_weChat_client_installed));
				}
				break;
			case R.id.ll_wechatmoments:
				if (wxApi.isWXAppInstalled()) {
					if (fMid != null) {
						if (fMid.contains("share")) {
							mid = fMid.replace("share", "");
						} else {
							mid = fMid;
						}
						wechatShare(1, mid);
					} else {
						ToastCommom.createToastConfig().ToastShow(
								RecordDetailsActivity.this, null,
								getString(R.string.data_not_exist));
					}
				} else {
					ToastCommom
							.createToastConfig()
							.ToastShow(
									RecordDetailsActivity.this,
									null,
									getString(R.string.share_no_weChat_client_installed));
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * initView must run before initData because analysisJsonData hands its result to recordView,
	 * and initTitle must follow initData because it reads fName.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_record_score_details);
		sp = getSharedPreferences("config", MODE_PRIVATE);
		initView();

		initData();
		initTitle();

		if (mpd == null) {
			mpd = new MyProgressDialog(this, getResources().getString(
					R.string.being_loaded));
		}
		mpd.show();
		// This delayed dismissal caps the loading dialog at 10 seconds even when the request ends
		// without posting any message.
		mHandler.sendEmptyMessageDelayed(DIALOG_DISMISS, 10000);
		downLoadFhr();
	}

	/**
	 * Reads the file name, record id and duration from the intent; the score JSON comes from a
	 * static field of DoctorReplyListActivity rather than from the intent.
	 */
	private void initData() {
		fName = getIntent().getStringExtra("f_name");
		fMid = getIntent().getStringExtra("f_id");
		String timeLong = getIntent().getStringExtra("tLong");
		toatTimeStr = timeLong;
		mScoreResultData = new ScoreResultData();
		Log.e("TAG", "jsonDataStr333= " + DoctorReplyListActivity.jsonData);
		analysisJsonData(DoctorReplyListActivity.jsonData);
	}
	/**
	 * 解析自动评分json数据，得到基线、加速、减速和宫缩的数据
	 */
	public void analysisJsonData(String jsonDataStr) {
		// A null string leaves mScoreResultData empty. An unparsable result, or one without its
		// param section, shows the download error toast.
		if (jsonDataStr != null) {
			AutoScore mAutoScore = null;
			try {
				mAutoScore = JSON.parseObject(jsonDataStr, AutoScore.class);
			} catch (com.alibaba.fastjson.JSONException e) {
				e.printStackTrace();
			}
			// The rest of this block reads only the param section: the baseline and the acc, dec
			// and uc groups.
			if (mAutoScore != null && mAutoScore.getParam() != null) {
				int length = mAutoScore.getParam().getBaseline().length;
				int baseline[] = mAutoScore.getParam().getBaseline();
				// Keeps only the even-indexed baseline values, halving the sample count.
				mScoreResultData.baseFhrs = newArr(baseline);
				int i = 0;
				int j = 0;
				int k = 0;
				mScoreResultData.accNum = mAutoScore.getParam().getAcc().getCount();
				List<AutoScore.ParamBean.AccBean.SegmentsBean> mList = mAutoScore.getParam().getAcc().getSegments();
				int sStart, sEnd, sLasting, sPkPos, sAbsPk, sRltPk;
				// Each acceleration segment's start, end and absolute peak go into slot i of the
				// matching arrays in list order; accNum comes from the count field, not from the
				// list size.
				for (AutoScore.ParamBean.AccBean.SegmentsBean listAcc : mList) {
					sStart = listAcc.getSStart();
					sEnd = listAcc.getSEnd();
					sLasting = listAcc.getSLasting();
					sPkPos = listAcc.getSPkPos();
					sAbsPk = listAcc.getSAbsPk();
					sRltPk = listAcc.getSRltPk();
					mScoreResultData.accStart[i] = sStart;
					mScoreResultData.accEnd[i] = sEnd;
					mScoreResultData.accAbsPk[i] = sAbsPk;
					i++;
				}

				/**
				 * 获取减速  总数    每段的数据(开始 结束 峰值)
				 */
				mScoreResultData.decNum = mAutoScore.getParam().getDec().getCount();
				List<AutoScore.ParamBean.DecBean.SegmentsBeanX> mListDec = mAutoScore.getParam().getDec().getSegments();
				for (AutoScore.ParamBean.DecBean.SegmentsBeanX listDec : mListDec) {
					sStart = listDec.getSStart();
					sEnd = listDec.getSEnd();
					sLasting = listDec.getSLasting();
					sPkPos = listDec.getSPkPos();
					sAbsPk = listDec.getSAbsPk();
					sRltPk = listDec.getSRltPk();
					mScoreResultData.decStart[j] = sStart;
					mScoreResultData.decEnd[j] = sEnd;
					mScoreResultData.decAbsPk[j] = sAbsPk;
					j++;
				}
				// The uc segments fill the toco arrays in the same way, indexed by k.
				mScoreResultData.tocoNum = mAutoScore.getParam().getUc().getCount();
				List<AutoScore.ParamBean.UcBean.SegmentsBeanXX> mListUC = mAutoScore.getParam().getUc().getSegments();
				for (AutoScore.ParamBean.UcBean.SegmentsBeanXX listUc : mListUC) {
					sStart = listUc.getSStart();
					sEnd = listUc.getSEnd();
					sLasting = listUc.getSLasting();
					sPkPos = listUc.getSPkPos();
					sAbsPk = listUc.getSAbsPk();
					sRltPk = listUc.getSRltPk();
					mScoreResultData.tocoStart[k] = sStart;
					mScoreResultData.tocoEnd[k] = sEnd;
					mScoreResultData.tocoAbsPk[k] = sAbsPk;
					k++;
				}
				// The filled result is given to the curve view, which is why the view must already
				// exist.
				recordView.setScoreResultData(mScoreResultData);
			} else {
				ToastCommom.createToastConfig().ToastShow(
						RecordDetailsActivity.this, null,
						getString(R.string.download_error));
			}
		}
	}
	// 取数组中偶数下标的元素
	public int[] newArr(int[] arr) {
		int[] arr1;
		if (arr.length % 2 == 0) {
			arr1 = new int[arr.length / 2];
		}else {
			arr1 = new int[arr.length / 2+1];
		}
		int m = 0;
		for (int i = 0; i < arr.length; i++) {
			if (i % 2 == 0) {
				arr1[m] = arr[i];
				m++;
			}
		}
		return arr1;
	}
	/**
	 * Takes the record timestamp from the third underscore field when there are three fields and
	 * from the fourth otherwise, e.g. "a_b_1500" yields "1500"; a null name or one without "_"
	 * gives a 0-week 0-day title.
	 */
	private void initTitle() {
		if (fName != null && fName.contains("_")) {
			String fTimeStr = null;
			if (fName.split("_").length == 3) {
				fTimeStr = fName.split("_")[2];
			} else {
				fTimeStr = fName.split("_")[3];
			}
			// Both times go to Pregnant.getTime, whose first two values are shown as weeks and
			// days; 45 weeks or more is shown as "45+".
			long birthday = BabyApplication.pregnant.getCalendar()
					.getTimeInMillis();
			long recordTime = Long.parseLong(fTimeStr);
			// 根据产检日新日计算当前的孕龄
			int[] times = Pregnant.getTime(birthday, recordTime);
			if (times[0] >= 45) {
				titleName = "45+";
			} else {
				titleName = times[0] + getString(R.string.week) + times[1]
						+ getString(R.string.day);
			}
		} else {
			titleName = "0" + getString(R.string.week) + "0"
					+ getString(R.string.day);
		}
		if (titleName != null) {
			titleTv.setText(titleName);
		}
	}

	/**
	 * 子view初始化
	 */
	private void initView() {

		// 头布局
		backBtn = (ImageButton) findViewById(R.id.record_back_btn);
		titleTv = (TextView) findViewById(R.id.record_title_tv);
		more = (ImageButton) findViewById(R.id.record_toco_more_ib); // 右边
		tv_toco = (TextView) findViewById(R.id.tv_tocoreset); // 宫缩阈值
		fmTv = (TextView) findViewById(R.id.tv_fm); // 胎动计数（手动）
		// body
		beatTimesTv = (TextView) findViewById(R.id.record_beat_times_tv);
		beatIv = (ImageView) findViewById(R.id.record_heart_beat_iv);
		rateTv = (TextView) findViewById(R.id.record_heart_rate_tv);
		rate2Tv = (TextView) findViewById(R.id.record_heart2_rate_tv);
		tocoTv = (TextView) findViewById(R.id.record_toco_tv);
		timingTv = (TextView) findViewById(R.id.record_timing_tv);
		// 设置胎心2显示
		rl_fhr2 = (RelativeLayout) findViewById(R.id.rl_fhr2);
		fhr2_color = (TextView) findViewById(R.id.fhr2_color);
		fhr2 = (TextView) findViewById(R.id.fhr2);
		// 设置宫缩显示
		rl_toco = (RelativeLayout) findViewById(R.id.rl_toco);
		toco_color = (TextView) findViewById(R.id.toco_color);
		toco = (TextView) findViewById(R.id.toco);
		// 底部布局
		contorlBtn = (Button) findViewById(R.id.record_contorl_btn);
		// Scrolling the curve by hand goes through setRate, so the readouts follow the scrolled
		// time just as they follow playback.
		recordView = (RecordScoreDetailsEcgView) findViewById(R.id.record_self_erv);
		recordView
				.setNotifycrolledListener(new RecordScoreDetailsEcgView.notifyScrolledListener() {

					@Override
					public void notifyScrolled(int time) {
						setRate(time);
					}
				});
		// datas is still null here; the view gets real samples in initFhrOk.
		recordView.setDatas(datas);
		// 事件监听初始化

		backBtn.setOnClickListener(this);
		contorlBtn.setOnClickListener(this);
	}

	/**
	 * 从网络上下载fhr文件
	 */
	private void downLoadFhr() {
		// Requests the record by fMid. Only errcode "1000" with a parsed smd and a non-null fhr
		// path goes on to the download; a null fhr path posts FLUSH_ERROR, while other codes or a
		// JSON error post nothing and leave the dialog to its timeout.
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.get(this,
				HttpUtils.GET_RECORD_URL + fMid,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String bean = new String(responseBody, "UTF-8");
							if (bean != null) {
								try {
									JSONObject jsonObject = new JSONObject(bean);
									String errStr = jsonObject.optString("errcode");
									if (errStr != null) {
										if (errStr.equals("1000")) {
											// 获取fhr(byte[]类型)和fhr的信息
											smd = JsonParser
													.singleMonitorDataParser(bean);
											if (smd != null) {
												netFhrPath = smd.fhrpath;
												netMp3Path = smd.audioPath;
												if (netFhrPath != null) {
													// The temp file takes the last path segment of the
													// server path, e.g. "x/y/rec.json" becomes
													// "rec.json".
													String fhrFileJson = netFhrPath
															.substring(netFhrPath
																	.lastIndexOf("/") + 1);
													File fileDir = Utils.getRecordDir();
													fhrFileName = fName + ".fhr";
													mp3FileName = fName + ".mp3";
													File tempFileDir = new File(Utils
															.getRecordDir() + "/temp");
													tempFileDir.mkdirs();
													fhrFileTemp = new File(
															tempFileDir, fhrFileJson);
													fhrFile = new File(fileDir,
															fhrFileName);
													mp3File = new File(fileDir,
															mp3FileName);
													// Download and conversion run off the main thread,
													// and their outcome reaches the UI only as mHandler
													// messages.
													new Thread(new Runnable() {
														@Override
														public void run() {
															int tt = FileDownload
																	.fileDownloading(
																			RecordDetailsActivity.this,
																			mHandler,
																			fhrFileTemp,
																			netFhrPath);
															// As for the mp3, a return value other than 0 is a failed download.
															if (tt != 0) {
																mHandler.sendEmptyMessage(FLUSH_ERROR);
																return;
															}
															// json转为byte数组
															JsonParser
																	.fhrJsonToByte(
																			fhrFile,
																			fhrFileTemp,
																			fMid);
															// Posted only after the conversion has run, so
															// initFhrOk reads the finished fhrFile.
															mHandler.sendEmptyMessage(FLUSH_OK);
														}
													}).start();
												} else {
													mHandler.sendEmptyMessage(FLUSH_ERROR);
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Any HTTP failure ends in the error toast and closes the dialog.
						mHandler.sendEmptyMessage(FLUSH_ERROR);
					}
				});
	}

	/**
	 * Relies on mp3FileName and netMp3Path, which are set only by a successful downLoadFhr reply.
	 */
	private void downLoadMp3() {
		downLoadThread = new Thread(new LoadMp3File(fMid));
		downLoadThread.start();
	}

	private class LoadMp3File implements Runnable {
		private String mid;

		public LoadMp3File(String mid) {
			this.mid = mid;
		}

		/**
		 * Shows the dialog through the handler, downloads into the record directory and maps a
		 * return value of 0 to FLUSH_OK and anything else to FLUSH_ERROR; a thrown exception is
		 * only printed and posts no message.
		 */
		@Override
		public void run() {

			try {
				mHandler.sendEmptyMessage(DIALOG_SHOW);
				File fileDir = Utils.getRecordDir();
				mp3File = new File(fileDir, mp3FileName);
				int tt = FileDownload.fileDownloading(RecordDetailsActivity.this,
						mHandler, mp3File, netMp3Path);
				if (tt != 0) {
					mHandler.sendEmptyMessage(FLUSH_ERROR);
				} else {
					mHandler.sendEmptyMessage(FLUSH_OK);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * fhr下载完成之后fhr的初始化
	 */
	private void initFhrOk() {
		// getDatas fills para, whose slots 1 and 2 are the manual and automatic movement counts;
		// setRate(0) then shows the first sample at position zero.
		try {
			int[] para = new int[3];
			datas = FHRFileVersionUtil.getDatas(fhrFile, para);
			beatTimes = para[1];
			afmCounts = para[2];
			setRate(0);
			recordView.setDatas(datas);
			fmCount = sp.getInt("fm_count", 0);
			if(fmCount==0){//手动
				beatTimesTv.setText(Integer.toString(beatTimes));
				fmTv.setText("(" + getResources().getString(R.string.manuals) + ")");
			}else{//自动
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

	/**
	 * mp3下载完成之后播放器的初始化，并开始播放
	 */
	private void initMp3Ok() {
		// prepare() is synchronous, so the player is ready before its first position is read and
		// playback is started through PlayAfterDownWav.
		try {
			if (mp3File != null) {

				player = new MediaPlayer();
				player.setOnCompletionListener(mpCompleListener);
				player.setOnSeekCompleteListener(mpSeekListener);
				player.setDataSource(mp3File.getAbsolutePath());
				player.prepare();

				recordView.setMediaPlay(player);

				int milliseconds = player.getCurrentPosition();
				setRate(milliseconds);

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
	 * Toggles playback: pauses if playing, otherwise starts only once datas exists so the readouts
	 * have samples to show.
	 */
	private void PlayAfterDownWav() {
		if (player.isPlaying()) {
			pause();
		} else {
			if (datas != null) {
				play();
			}
		}
	}

	/**
	 * When playback reaches the end, resets the button, stops both runnables and shows the last
	 * sample with the total time as the current time, e.g. 1200 samples show index 1199. If datas
	 * is null the exception is ignored.
	 */
	private MediaPlayer.OnCompletionListener mpCompleListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			contorlBtn.setBackgroundResource(R.drawable.pause_button);
			mHandler.removeCallbacks(beatR);
			mHandler.removeCallbacks(playR);
			try {
				setRate(datas.length - 1,
						toatTimeStr);
			} catch (Exception e) {

			}
		}
	};
	/**
	 * Updates the readouts at the new position after a seek.
	 */
	private MediaPlayer.OnSeekCompleteListener mpSeekListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			int milliseconds = player.getCurrentPosition();
			setRate(milliseconds);
		}
	};

	/**
	 * Maps a time to a sample index at 500 ms per sample, e.g. 61750 ms gives index 123 and the
	 * text formatTime(61), then moves the curve to that time.
	 */
	private void setRate(int milliseconds) {

		recordView.setTime(milliseconds);
		String currStr = Listener.formatTime(milliseconds / 1000);
		int index = milliseconds / 500;
		setRate(index, currStr);

	}

	/**
	 * The timing text always updates; an index outside datas leaves the other readouts unchanged.
	 * The first rate is shown only within 30–240 and the second only within 50–210, otherwise
	 * data_none; currRate takes the raw value even when it is out of range.
	 */
	private void setRate(int index, String currStr) {
		timingTv.setText(currStr + "/" + toatTimeStr);
		if (datas != null && index < datas.length && index >= 0) {

			Listener.TimeData data = datas[index];
			if (data.heartRate >= 30 && data.heartRate <= 240) {

				rateTv.setText(String.valueOf(datas[index].heartRate));
			} else {
				rateTv.setText(getString(R.string.data_none));
			}
			if(data.heartRate2>=50&&data.heartRate2<=210){
				rate2Tv.setText(String.valueOf(datas[index].heartRate2));
			}else{
				rate2Tv.setText(getString(R.string.data_none));
			}
			currRate = data.heartRate;
			tocoTv.setText(String.valueOf(datas[index].tocoWave));
		}
	}

	/**
	 * The first tap on the control button downloads the mp3, which needs a network connection;
	 * once a player exists, later taps toggle play and pause.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.record_back_btn:
			finish();
			ActivityUtils.exitAnim(RecordDetailsActivity.this);
			break;
		case R.id.record_contorl_btn:
			if (player == null) {
				if (NetworkAvailableUtil.isNetworkAvailable(this)) {
					downLoadMp3();
				} else {
					String text = getResources().getString(R.string.no_network);
					ToastCommom.createToastConfig().ToastShow(this, null, text);
				}
			} else {
				PlayAfterDownWav();
			}
			break;
		}
	}

	/**
	 * Both runnables start after 100 ms; pause, completion and onDestroy remove them.
	 */
	private void play() {
		contorlBtn.setBackgroundResource(R.drawable.play_button);
		player.start();
		mHandler.postDelayed(playR, 100);
		mHandler.postDelayed(beatR, 100);
	}

	/**
	 * Clears the runnables even when the player is already paused, so no readout update is left
	 * pending.
	 */
	private void pause() {

		contorlBtn.setBackgroundResource(R.drawable.pause_button);
		if (player.isPlaying()) {
			player.pause();
		}
		mHandler.removeCallbacks(beatR);
		mHandler.removeCallbacks(playR);
	}

	/**
	 * 返回按键处理，退出页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed: it closes the screen with the exit animation and returns true;
		// other keys go to the superclass.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			ActivityUtils.exitAnim(this);
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Preferences are read again on each resume, so settings changed on another screen apply
		// when the user returns; scene 1 hides the more button.
		scene = sp.getInt("scene", 0);
		if (scene == 1) {
			more.setVisibility(View.GONE);
		}

		// The default 1 shows "(10)"; values above 3 leave the text as it is.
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
		// With single_double 0 the second-rate legend is hidden; otherwise curve_interval 0, 1 and
		// 2 label it with 0, -20 and -30 bpm.
		single_double = sp.getInt("single_double", 0);
		curve_interval = sp.getInt("curve_interval", 0);
		if (single_double == 0) { // 单
			rl_fhr2.setVisibility(View.GONE);
			fhr2_color.setVisibility(View.GONE);
			fhr2.setVisibility(View.GONE);
		} else { // 双 差值
			rl_fhr2.setVisibility(View.VISIBLE);
			fhr2_color.setVisibility(View.VISIBLE);
			fhr2.setVisibility(View.VISIBLE);
			if (curve_interval == 0) {
				fhr2.setText(getResources().getString(R.string.baby_rate2)
						+ "(0bpm)");
			} else if (curve_interval == 1) {
				fhr2.setText(getResources().getString(R.string.baby_rate2)
						+ "(-20bpm)");
			} else if (curve_interval == 2) {
				fhr2.setText(getResources().getString(R.string.baby_rate2)
						+ "(-30bpm)");
			}
		}
		// The toco legend is shown unless the preference is 0, and it is shown by default.
		toco_curve = sp.getInt("toco", 1);
		if (toco_curve == 0) {
			rl_toco.setVisibility(View.GONE);
			toco_color.setVisibility(View.GONE);
			toco.setVisibility(View.GONE);
		} else {
			rl_toco.setVisibility(View.VISIBLE);
			toco_color.setVisibility(View.VISIBLE);
			toco.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// pause() removes the runnables before stop and release, so playR cannot read the position
		// of a released player.
		if (player != null) {
			pause();
			player.stop();
			player.release();
		}
		if (mpd != null) {
			mpd.dismiss();
		}
	}

	/**
	 * 微信分享
	 */
	private void wechatShare(int flag, String mid) {

		// The page URL is SHARE_URL plus the id; flag 0 sends to a chat and any other value to
		// moments, with the current time in milliseconds as the transaction id.
		String url = HttpUtils.SHARE_URL;
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url + mid;

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getString(R.string.msgTitle);
		String str = getString(R.string.msgText);
		msg.description = str;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.share_icon);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);

	}

}
