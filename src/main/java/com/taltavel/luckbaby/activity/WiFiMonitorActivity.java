/*
 * Runs a live fetal monitoring session fed by the shared WifiService. Service callbacks post FHR1,
 * FHR2, TOCO and status messages to the main-thread handler, which updates the readouts. While
 * recording, each FHR1 message also writes a six-byte sample to the static WaveFile. Once
 * listening starts, a DataThread timer samples the latest values every 500 ms into the chart and
 * the Listener and posts REFRESH. REFRESH drives the high/low alarm bands, the elapsed-time label
 * and the automatic stop at the configured length. Listening must start before recording can, and
 * stopRecord ends both and closes the record.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Constants;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.WaveFile;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.fragment.WiFiConnentFragment;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.MonitorTocoEcgView;
import com.taltavel.luckbaby.wifi.WifiService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiMonitorActivity extends Activity implements OnClickListener {
	/**
	 * Message codes for handler. HIGH2 and LOW2 are the second-probe alarm codes and use 110 and
	 * 111 instead of following the run 0 to 10.
	 */
	public static final int HIGH = 0;
	public static final int LOW = 1;
	public static final int REFRESH = 2;
	public static final int BEAT = 3;
	public static final int MSG_DIS = 4;
	public static final int NET_STATE = 5;
	public static final int FHR1_DATA = 6;
	public static final int FHR2_DATA = 7;
	public static final int TOCO_DATA = 8;
	public static final int LEFT = 9;
	public static final int RIGHT = 10;
	public static final int HIGH2 = 110;
	public static final int LOW2 = 111;
	/**
	 * Pending fetal-movement marks. Each FHR1_DATA message written while recording consumes one
	 * and sets the 8 bit in the status1 byte of that sample.
	 */
	public static int fmCounter = 0;
	/**
	 * Pending TOCO-reset marks, consumed in the same way as fmCounter but setting the 16 bit.
	 */
	public static int tocoCounter = 0;
	/**
	 * True between startRecord and stopRecord. Being static, it is shared by every instance of
	 * this activity.
	 */
	public static boolean isRecord = false;
	/**
	 * Built in onCreate by prepareRecordFile and fed by FHR1_DATA while recording.
	 */
	public static WaveFile mWaveFile = null;

	private View content;
	private MyProgressDialog dialog = null;
	/**
	 * Each flag is true while a delayed alarm runnable for that band is pending or has fired. The
	 * flag keeps a new 15-second delay from being posted on every REFRESH.
	 */
	private boolean isRunningHigh = false;
	private boolean isRunningLow = false;
	private boolean isRunningHigh2 = false;
	private boolean isRunningLow2 = false;
	/**
	 * Blink phase flipped by the blink timer every 600 ms.
	 */
	private boolean change = false;

	private TextView timingTv;
	private TextView titleName;
	private ImageButton back;
	private TextView fhrAlertTv;
	private TextView fhrAlertTv2;

	private Button contorlBtn;

	private final int SIGNAL_NONE = 0;
	private final int SIGNAL_LOW = 1;
	private final int SIGNAL_HIGH = 2;
	private final int SIGNAL_FULL = 3;
	/**
	 * A value of -1 means the probe has not reported a battery level yet. MSG_DIS treats any value
	 * of 0 or more as a connected probe.
	 */
	private int fhr1deviceBattery = -1;
	private int fhr2deviceBattery = -1;
	private int tocodeviceBattery = -1;
	private final int BATTERY0 = 0;
	private final int BATTERY1 = 1;
	private final int BATTERY2 = 2;
	private final int BATTERY3 = 3;
	private final int BATTERY4 = 4;
	/**
	 * Shared by all three probes, so the low-battery note appears at most once per activity
	 * instance, whichever probe reports first.
	 */
	private boolean isLowBattery = false;

	private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.getDefault());

	private MonitorTocoEcgView ecgView;
	private TextView timeTv;
	private TextView beatTimesTv;
	private TextView heartRateTv;
	private TextView heartRate2Tv;
	private TextView mTvFhr;
	private TextView fhr_bpm;
	/**
	 * Latest probe values. They are written by handler on the main thread and read by the
	 * DataThread timer task on the timer's own thread.
	 */
	private int fhrValue;
	private int fhr2Value;
	private int afmWave;
	private int tocoValue;
	private int status1;
	private int status2;
	private int signal;
	private ImageButton beatIb;
	private ImageView fhr1_battery;
	private ImageView fhr2_battery;
	private ImageView toco_battery;
	private ImageView signalIv;
	private Button movebtn;
	private ImageView heartBeatIv;
	private boolean isBig = false;

	private Button tocoReset;

	public boolean isListen = false;
	// 监测线程
	private DataThread dataThread;
	private AlertDialog enterPhoneDialog;
	private AlertDialog noteDialog;
	private AlertDialog isStopMonitorDialog;
	/**
	 * Index 0 to 3 read from preferences. It is sent unchanged in the TOCO reset packet and shown
	 * as (0), (10), (15) or (20).
	 */
	private int tocoResetValue = 0;
	private TextView tv_tocoreset;
	/**
	 * Maximum session length in seconds, compared with listener.secTime. A value of 0 turns the
	 * automatic stop off.
	 */
	private int monitorMaxTime = 0;
	private int probeType = 0;
	/**
	 * With scene 0, recording starts directly. With scene 1, a phone number is asked for unless
	 * pid contains "lcdoctor".
	 */
	private int scene = 0;
	private String pid = null;
	private RelativeLayout rl_fhr1;
	private RelativeLayout rl_fhr2;
	private RelativeLayout rl_toco;
	private TextView tv_toco;
	/**
	 * The same list is handed to ecgView through setDataList, so the chart and this activity share
	 * it.
	 */
	private LinkedList<Listener.TimeData> dataList = new LinkedList<Listener.TimeData>();
	private String status = null;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Raw touch-down position, used on ACTION_UP to tell a tap from a drag.
	 */
	private int downX;
	private int downY;
	/**
	 * True when the last gesture moved 5 px or less on both axes. The click listener acts only
	 * when this is true.
	 */
	private boolean clickormove = true;
	private boolean hasMeasured = false;
	/**
	 * alarm_status 1 enables the alarm sound. alarm_level 0, 1 or 2 selects the sound file and a
	 * repeat period of 30, 20 or 10 seconds.
	 */
	private int alarm_status = 0;
	private int alarm_level = 0;
	private int alarm_high = 0;
	private int alarm_lower = 0;
	/**
	 * Band limits in bpm, mapped from the alarm_high and alarm_lower preference indexes in
	 * onResume.
	 */
	private int alarm_high_value = 0;
	private int alarm_lower_value = 0;
	private SoundPool mSoundPool = null;
	/**
	 * The key is the alarm level and the value is the sound ID returned by SoundPool.load.
	 */
	private HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
	/**
	 * Runs the delayed alarm runnables on the looper of the thread that constructs the activity.
	 */
	private Handler handler2 = new Handler();
	/**
	 * mTimer and mTimerTask repeat the FHR1 alarm sound, and mTimer2 and mTimerTask2 repeat the
	 * FHR2 alarm sound.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private Timer mTimer2 = null;
	private TimerTask mTimerTask2 = null;
	private Timer blinkTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_wifi);
		// The record directory is made before the WaveFile is built. initView must run before
		// initWifiService, because startListen writes to beatTimesTv.
		Utils.creatRecordDir();
		prepareRecordFile();
		initView();
		initTimer();
		initWifiService();
		initMoveBtn();
	}

	/**
	 * Registers the callback only if the fragment's static service exists. Listening starts only
	 * when the launching intent carries connectStatus -95. With the default 0, no DataThread runs,
	 * so the record button cannot start a recording.
	 */
	private void initWifiService() {
		// 设置Service的监听
		if (WiFiConnentFragment.mWifiService != null) {
			WiFiConnentFragment.mWifiService.setCallback(mCallback);
		}
		Intent intent = getIntent();
		int ch = intent.getIntExtra("connectStatus", 0);
		if (ch == -95) {
			startListen();
		}
	}

	private void initMoveBtn() {
		content = getWindow().findViewById(android.R.id.content);
		// screenWidth and screenHeight bound the drag. The first pre-draw replaces the height with
		// the content view's measured height, and returning true lets drawing go on.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		ViewTreeObserver vto = content.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if (!hasMeasured) {
					screenHeight = content.getMeasuredHeight();
					hasMeasured = true;
				}
				return true;
			}
		});

		movebtn = (Button) findViewById(R.id.movebtn);
		// onTouch returns false so the view's own click handling still sees the gesture. It runs
		// before that handling, so clickormove is already set when onClick fires.
		movebtn.setOnTouchListener(new OnTouchListener() {
			int lastX, lastY;

			public boolean onTouch(View v, MotionEvent event) {
				int ea = event.getAction();
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
					lastY = (int) event.getRawY();
					downX = lastX;
					downY = lastY;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;

					int left = v.getLeft() + dx;
					int top = v.getTop() + dy;
					int right = v.getRight() + dx;
					int bottom = v.getBottom() + dy;

					// The new box is clamped to 0..screenWidth across and 0..screenHeight-200
					// down. For example, a 100 px wide button dragged to right 1130 on a 1080 px
					// screen becomes left 980, right 1080.
					if (left < 0) {
						left = 0;
						right = left + v.getWidth();
					}

					if (right > screenWidth) {
						right = screenWidth;
						left = right - v.getWidth();
					}

					if (top < 0) {
						top = 0;
						bottom = top + v.getHeight();
					}

					if (bottom > screenHeight - 200) {
						bottom = screenHeight - 200;
						top = bottom - v.getHeight();
					}
					v.layout(left, top, right, bottom);
					// 将当前的位置信息进行保存
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					break;
				// For example, a press at x 300 released at x 304 with no vertical change counts
				// as a tap. Released at x 310, it counts as a drag and the click is ignored.
				case MotionEvent.ACTION_UP:
					int w = (int) (event.getRawX() - downX);
					int h = (int) (event.getRawY() - downY);
					if (Math.abs(w) > 5 || Math.abs(h) > 5) {
						clickormove = false;
					} else {
						clickormove = true;
					}
					break;
				}
				return false;
			}
		});

		// While recording, a tap raises fmCounter, marks the chart and disables both movement
		// buttons. The LEFT message sent 1 s later enables them again, so taps closer than a
		// second apart are dropped.
		movebtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (clickormove) {
					if (isRecord) {
						fmCounter++;
						beatTimesTv.setText(Integer.toString(fmCounter));
						ecgView.addSelfBeat();
						beatIb.setEnabled(false);
						movebtn.setEnabled(false);
						Message message = new Message();
						message.what = LEFT;
						handler.sendMessageDelayed(message, 1000);
					} else {
						String msg = getResources().getString(
								R.string.listen_not_start);
						ToastCommom.createToastConfig().ToastShow(
								(Activity) WiFiMonitorActivity.this, null, msg);
					}
				}
			}
		});
	}

	/**
	 * Maps a percentage to five icons in steps of 20: 1–19 gives battery00 plus the one-time low
	 * note, 20–39 gives battery01, up to 80–100 for battery04. For example, 45 gives battery02.
	 * Values of 0, -1 or above 100 leave the icon as it was.
	 */
	private void showFHR1DeviceBattery(int power) {
		if (power > 0 && power < 20) {
			if (!isLowBattery) {
				isLowBattery = true;
				String txtString = getResources().getString(
						R.string.low_battery_note);
				noteDialog(txtString);
			}
			fhr1_battery.setImageResource(R.drawable.battery00);
		} else if (power >= 20 && power < 40) {
			fhr1_battery.setImageResource(R.drawable.battery01);
		} else if (power >= 40 && power < 60) {
			fhr1_battery.setImageResource(R.drawable.battery02);
		} else if (power >= 60 && power < 80) {
			fhr1_battery.setImageResource(R.drawable.battery03);
		} else if (power >= 80 && power <= 100) {
			fhr1_battery.setImageResource(R.drawable.battery04);
		}
	}

	/**
	 * Same steps as showFHR1DeviceBattery, applied to the FHR2 icon and sharing the isLowBattery
	 * flag.
	 */
	private void showFHR2DeviceBattery(int power) {
		if (power > 0 && power < 20) {
			if (!isLowBattery) {
				isLowBattery = true;
				String txtString = getResources().getString(
						R.string.low_battery_note);
				noteDialog(txtString);
			}
			fhr2_battery.setImageResource(R.drawable.battery00);
		} else if (power >= 20 && power < 40) {
			fhr2_battery.setImageResource(R.drawable.battery01);
		} else if (power >= 40 && power < 60) {
			fhr2_battery.setImageResource(R.drawable.battery02);
		} else if (power >= 60 && power < 80) {
			fhr2_battery.setImageResource(R.drawable.battery03);
		} else if (power >= 80 && power <= 100) {
			fhr2_battery.setImageResource(R.drawable.battery04);
		}
	}

	/**
	 * Same steps again, applied to the TOCO icon.
	 */
	private void showTOCODeviceBattery(int power) {
		if (power > 0 && power < 20) {
			if (!isLowBattery) {
				isLowBattery = true;
				String txtString = getResources().getString(
						R.string.low_battery_note);
				noteDialog(txtString);
			}
			toco_battery.setImageResource(R.drawable.battery00);
		} else if (power >= 20 && power < 40) {
			toco_battery.setImageResource(R.drawable.battery01);
		} else if (power >= 40 && power < 60) {
			toco_battery.setImageResource(R.drawable.battery02);
		} else if (power >= 60 && power < 80) {
			toco_battery.setImageResource(R.drawable.battery03);
		} else if (power >= 80 && power <= 100) {
			toco_battery.setImageResource(R.drawable.battery04);
		}
	}

	public void prepareRecordFile() {
		mWaveFile = new WaveFile(this);
	}

	/**
	 * Shows the connecting spinner. MSG_DIS, 10 s later, dismisses it only if some probe has
	 * reported a battery level by then.
	 */
	private void dialog() {
		dialog = new MyProgressDialog(this, getResources().getString(
				R.string.connecting));
		dialog.show();
		handler.sendEmptyMessageDelayed(MSG_DIS, 10000);
	}

	private void initTimer() {
		// Kept in blinkTimer so onDestroy can cancel it. The task flips the alert texts between
		// transparent and opaque red every 600 ms on the UI thread.
		Timer timer = new Timer();
		blinkTimer = timer;
		TimerTask task = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (change) {
							change = false;
							if (fhrAlertTv != null) {
								fhrAlertTv.setTextColor(0x00000000);
							}
							if (fhrAlertTv2 != null) {
								fhrAlertTv2.setTextColor(0x00000000);
							}
						} else {
							change = true;
							if (fhrAlertTv != null) {
								fhrAlertTv.setTextColor(0xffff0000);
							}
							if (fhrAlertTv2 != null) {
								fhrAlertTv2.setTextColor(0xffff0000);
							}
						}
					}
				});
			}
		};
		timer.schedule(task, 1, 600);
	}

	private void initView() {
		fhr_bpm = (TextView) findViewById(R.id.fhr_bpm);
		if (isZh()) {
			// isZh is checked once here, so the label keeps the language that was active when the
			// view was built.
			fhr_bpm.setText("胎心率 FHR/BPM");
		} else {
			fhr_bpm.setText("FHR/BPM");
		}
		titleName = (TextView) findViewById(R.id.titleName);
		back = (ImageButton) findViewById(R.id.menu_about_back_ib);
		fhrAlertTv = (TextView) findViewById(R.id.fl_fh_high_tv);
		fhrAlertTv2 = (TextView) findViewById(R.id.fl_fhr2_high_tv);
		beatTimesTv = (TextView) findViewById(R.id.fl_beat_times_tv);
		beatIb = (ImageButton) findViewById(R.id.fl_beat_ib);
		tocoReset = (Button) findViewById(R.id.fl_tocoreset_ib);
		heartRateTv = (TextView) findViewById(R.id.textFhr);
		heartRate2Tv = (TextView) findViewById(R.id.textFhr2);
		tv_toco = (TextView) findViewById(R.id.fl_toco_tv);
		tv_tocoreset = (TextView) findViewById(R.id.tv_tocoreset);
		heartBeatIv = (ImageView) findViewById(R.id.fl_heart_beat_iv);
		signalIv = (ImageView) findViewById(R.id.fl_signal_iv);
		timeTv = (TextView) findViewById(R.id.fl_time_tv);
		timingTv = (TextView) findViewById(R.id.fl_timing_tv);
		contorlBtn = (Button) findViewById(R.id.fl_contorl_btn);
		// mTvFhr and heartRateTv are bound to the same R.id.textFhr view.
		mTvFhr = (TextView) findViewById(R.id.textFhr);
		fhr1_battery = (ImageView) findViewById(R.id.fl_battery);
		fhr2_battery = (ImageView) findViewById(R.id.fl_battery2);
		toco_battery = (ImageView) findViewById(R.id.toco_battery);

		ecgView = (MonitorTocoEcgView) findViewById(R.id.fl_self_ev);
		ecgView.setDataList(dataList);

		back.setOnClickListener(this);
		beatIb.setOnClickListener(this);
		tocoReset.setOnClickListener(this);
		contorlBtn.setOnClickListener(this);
	}

	public boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Tests whether the locale's language code ends with "zh".
		return language.endsWith("zh") ? true : false;
	}

	/**
	 * Dispatches by comparing the clicked view with the stored fields. Every button except back
	 * needs isRecord to do its work, and otherwise shows the listen_not_start toast.
	 */
	public void onClick(View v) {
		if (v == back) {
			// While recording, back only shows back_note, whose buttons just dismiss it, so the
			// session is not left by accident.
			if (isRecord) {
				String txtString = getResources().getString(R.string.back_note);
				noteDialog(txtString);
			} else {
				finish();
				ActivityUtils.exitAnim(this);
			}
		} else if (v == beatIb) {
			if (isRecord) {
				// This button counts in both listener.beatTimes (shown) and fmCounter (written
				// into the record). It then locks itself for 1 s through LEFT.
				dataThread.listener.beatTimes += 1;
				beatTimesTv.setText(Integer
						.toString(dataThread.listener.beatTimes));
				ecgView.addSelfBeat();
				fmCounter++;
				beatIb.setEnabled(false);
				Message message = new Message();
				message.what = LEFT;
				handler.sendMessageDelayed(message, 1000);
			} else {
				String msg = getString(R.string.listen_not_start);
				ToastCommom.createToastConfig().ToastShow((Activity) this, null,
						msg);
			}
		} else if (v == tocoReset) {
			if (isRecord) {
				ecgView.addTocoReset();
				tocoCounter++;
				if (WiFiConnentFragment.mWifiService != null) {
					// Only tocoResetValue 0 to 3 sends a packet, and each branch passes the value
					// it tests. The chart mark and tocoCounter are still set if no packet is sent.
					if (tocoResetValue == 0) {
						WiFiConnentFragment.mWifiService.sendTOCOResetPackets(0);
					} else if (tocoResetValue == 1) {
						WiFiConnentFragment.mWifiService.sendTOCOResetPackets(1);
					} else if (tocoResetValue == 2) {
						WiFiConnentFragment.mWifiService.sendTOCOResetPackets(2);
					} else if (tocoResetValue == 3) {
						WiFiConnentFragment.mWifiService.sendTOCOResetPackets(3);
					}
				}
				tocoReset.setEnabled(false);
				Message message = new Message();
				message.what = RIGHT;
				handler.sendMessageDelayed(message, 1000);
			} else {
				String msg = getString(R.string.listen_not_start);
				ToastCommom.createToastConfig().ToastShow((Activity) this, null,
						msg);
			}
		} else if (v == contorlBtn) {
			if (isRecord) {
				if (pid.contains(Constants.PID)) {
					// secTime is in seconds: 1200 is 20 minutes for pids containing Constants.PID,
					// 120 is 2 minutes otherwise. Shorter sessions get the completion wording
					// instead of the stop note.
					if (dataThread.listener.secTime > 1200) {
						String txt = getString(R.string.monitor_stop_note);
						showIsStopMonitorDialog(txt);
					} else {
						String txt = getString(R.string.monitor_completion1);
						showIsStopMonitorDialog(txt);
					}
				} else {
					if (dataThread.listener.secTime > 120) {
						String txt = getString(R.string.monitor_stop_note);
						showIsStopMonitorDialog(txt);
					} else {
						String txt = getString(R.string.monitor_completion);
						showIsStopMonitorDialog(txt);
					}
				}
			} else {
				// A scene value other than 0 or 1 leaves the button doing nothing when not
				// recording.
				if (scene == 0) {
					startRecord();
				} else if (scene == 1) {
					if (pid.contains("lcdoctor")) {
						startRecord();
					} else {
						showEnterPhoneDialog();
					}
				}
			}
		}
	}

	/**
	 * The isListen guard keeps a second call from starting a second sampling timer. The movement
	 * counters are cleared for the new session.
	 */
	private void startListen() {
		if (!isListen) {
			isListen = true;

			dataThread = new DataThread();
			dataThread.start();
			beatTimesTv.setText(Integer.toString(0));
			fmCounter = 0;
			tocoCounter = 0;
		}
	}

	private void startRecord() {
		// Needs an active listen. Stamping listener.startT, clearing the chart and zeroing the
		// counts give the new recording a fresh time base and movement tally.
		if (isListen && !isRecord) {
			isRecord = true;
			dataThread.listener.startT = System.currentTimeMillis();

			ecgView.clear();
			contorlBtn.setText(R.string.stop_record);
			contorlBtn.setBackgroundResource(R.drawable.ecg_run);
			Date date = new Date(System.currentTimeMillis());
			timeTv.setVisibility(View.VISIBLE);
			timeTv.setText(format.format(date));
			dataThread.listener.beatTimes = 0;
			beatTimesTv.setText(Integer.toString(0));
			fmCounter = 0;
			tocoCounter = 0;
		}
	}

	private void stopRecord() {
		// Clears isListen as well as isRecord, so startRecord does nothing afterward until
		// startListen runs again. Only initWifiService calls startListen.
		if (isListen) {
			isListen = false;
			isRecord = false;
			contorlBtn.setText(R.string.start_record);
			contorlBtn.setBackgroundResource(R.drawable.ecg_run);
			timingTv.setText(R.string.time_zero);
			if (dataThread != null) {
				dataThread.stopSelf();
			}
			// Writes the .fhr records still queued and closes the .fhr and the .mp3.
			if (mWaveFile != null) {
				mWaveFile.analyseWifi(null, true, false);
			}
			if (WiFiConnentFragment.mWifiService != null) {
				WiFiConnentFragment.mWifiService.cancel();
			}
		}
	}

	private void showEnterPhoneDialog() {
		// One dialog is reused. Setting then clearing FLAG_ALT_FOCUSABLE_IM after show lets the
		// EditText in the custom content raise the soft keyboard.
		if (null == enterPhoneDialog) {
			enterPhoneDialog = new AlertDialog.Builder(this).create();
		}
		final Window window = enterPhoneDialog.getWindow();
		enterPhoneDialog.show();
		window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);

		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_enter_phone, null);
		window.setContentView(layout, params);

		Button posiBtn = (Button) layout.findViewById(R.id.cnd_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.cnd_nega_btn);
		final EditText editTextUid = (EditText) layout
				.findViewById(R.id.cnd_content_et);

		posiBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Empty or whitespace-only input keeps the dialog open with a toast. Otherwise the
				// trimmed number is stored in Utils.yn_phone before recording starts.
				String phone = editTextUid.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(WiFiMonitorActivity.this,
							R.string.please_input_phone_number,
							Toast.LENGTH_SHORT).show();
				} else {
					enterPhoneDialog.dismiss();
					Utils.yn_phone = phone;
					startRecord();
				}
			}
		});
		negaBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				enterPhoneDialog.dismiss();
				editTextUid.clearComposingText();
			}
		});
		// 设置点击对话框边框不关闭对话框
		enterPhoneDialog.setCanceledOnTouchOutside(false);
	}

	/*** 异常退出提醒 **/
	private void onExceptionExitDialog(String txt) {
		// Shares the noteDialog instance with noteDialog(). Each call inflates a fresh layout and
		// replaces the window content, so the buttons of the latest call are the ones shown. Here,
		// OK also finishes the activity.
		if (null == noteDialog) {
			noteDialog = new AlertDialog.Builder(this).create();
		}

		if (null != this && null != this && !isFinishing()) {
			noteDialog.show();
		} else {
			return;
		}

		final Window window = noteDialog.getWindow();

		View layout1 = LayoutInflater.from(this).inflate(
				R.layout.dialog_note, null);
		TextView titleTv = (TextView) layout1
				.findViewById(R.id.choice_dlg_title_tv);
		TextView contentTv = (TextView) layout1
				.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setText(R.string.prompt);
		contentTv.setText(txt);
		Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);
		posiBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				noteDialog.dismiss();
				finish();
				ActivityUtils.exitAnim(WiFiMonitorActivity.this);
			}
		});
		negaBtn.setOnClickListener((new OnClickListener() {
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		}));

		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
		params.gravity = Gravity.CENTER;
		window.setContentView(layout1, params);

		// 设置点击对话框边框不关闭对话框
		noteDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Same dialog and layout as onExceptionExitDialog, but both buttons only dismiss it.
	 */
	private void noteDialog(String txt) {
		if (null == noteDialog) {
			noteDialog = new AlertDialog.Builder(this).create();
		}

		if (null != this && null != this && !isFinishing()) {
			noteDialog.show();
		}

		final Window window = noteDialog.getWindow();

		View layout1 = LayoutInflater.from(this).inflate(
				R.layout.dialog_note, null);
		TextView titleTv = (TextView) layout1
				.findViewById(R.id.choice_dlg_title_tv);
		TextView contentTv = (TextView) layout1
				.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setText(R.string.prompt);
		contentTv.setText(txt);
		Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);
		posiBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		});
		negaBtn.setOnClickListener((new OnClickListener() {
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		}));

		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
		params.gravity = Gravity.CENTER;
		window.setContentView(layout1, params);

	}

	/**
	 * The confirm button stops recording, rescans local files, and opens the upload screen. It
	 * passes f_name, the first item's name cut at ".mp3": "a.mp3" gives "a", and an empty list
	 * gives "".
	 */
	private void showIsStopMonitorDialog(String txt) {
		if (null == isStopMonitorDialog) {
			isStopMonitorDialog = new AlertDialog.Builder(this).create();
		}
		isStopMonitorDialog.show();

		final Window window = isStopMonitorDialog.getWindow();
		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_stop_monitor, null);
		TextView tvTextView = (TextView) layout.findViewById(R.id.tv);
		Button posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.choice_dlg_nega_btn);

		tvTextView.setText(txt);
		negaBtn.setText(getString(R.string.continue_monitor));

		posiBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopRecord();
				RecordActivity netRecordFragment = new RecordActivity();
				netRecordFragment.scanLocalFiles();
				String name = "";
				if (RecordActivity.mDataItems.size() > 0) {
					name = RecordActivity.mDataItems.get(0).name
							.split("\\.mp3")[0];
				}
				Intent intent = new Intent(WiFiMonitorActivity.this,
						RecordTocoUploadActivity.class);
				intent.putExtra("f_name", name);
				startActivity(intent);
				finish();
				ActivityUtils.enterAnim(WiFiMonitorActivity.this);
				isStopMonitorDialog.dismiss();
			}
		});
		negaBtn.setOnClickListener((new OnClickListener() {
			public void onClick(View v) {
				isStopMonitorDialog.dismiss();
			}
		}));

		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
		params.gravity = Gravity.CENTER;
		window.setContentView(layout, params);
		// 设置点击对话框边框不关闭对话框
		isStopMonitorDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Resets the probe status bytes and the signal, and shows 0 on both FHR readouts.
	 */
	public void clearData() {
		status1 = 0;
		status2 = 0;
		signal = 0;
		heartRateTv.setText("0");
		heartRate2Tv.setText("0");
	}

	/**
	 * Sleeps 30000/rate ms between BEAT messages, and each BEAT swaps the heart image. For
	 * example, rate 120 gives 250 ms, so a full big-small cycle takes 500 ms, one beat at 120 bpm.
	 * A rate of 0 or less polls every 300 ms.
	 */
	private class BeatThread extends Thread {
		private boolean isRun = true;
		private int rate;

		public void run() {
			while (isRun) {
				if (rate > 0) {
					try {
						Thread.sleep(30000 / rate);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(BEAT);
				} else {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Clearing isRun ends the loop after its current sleep, and pending BEAT messages are
		 * dropped.
		 */
		public void stopSelf() {
			isRun = false;
			handler.removeMessages(BEAT);
		}
	}

	/**
	 * run() only schedules the timer and returns, so the sampling work happens on the Timer's own
	 * thread. Each tick copies the six current values into one TimeData for both the chart and the
	 * Listener.
	 */
	private class DataThread extends Thread {
		boolean isRun = true;
		Listener listener = new Listener();
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() {
				Listener.TimeData timeData = new Listener.TimeData(fhrValue,
						fhr2Value, afmWave, tocoValue, status1, status2);
				ecgView.addBeat(timeData);
				listener.addBeat(timeData);
				handler.sendEmptyMessage(REFRESH);
			}
		};

		public void run() {
			if (timer != null && timerTask != null) {
				timer.schedule(timerTask, 0, 500);
			}
		}

		/**
		 * Cancels the timer and task, and removes any REFRESH already queued so no late refresh
		 * follows the stop.
		 */
		public void stopSelf() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			handler.removeMessages(REFRESH);
			isRun = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean z = true;
		// Back is always consumed and returns true. While recording it shows back_note instead of
		// finishing. Every other key goes to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				moveTaskToBack(false);
				if (isRecord) {
					String txtString = getResources().getString(
							R.string.back_note);
					noteDialog(txtString);
				} else {
					finish();
					ActivityUtils.exitAnim(this);
				}
				return true;
			}
			break;
		default:
			z = super.onKeyDown(keyCode, event);
			break;
		}
		return z;
	}

	/**
	 * onResume calls this on every resume, so the previous pool is released before a new one is
	 * built. The new pool has up to 10 streams on the system audio stream.
	 */
	private void initSoundPool() {
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
	}

	public void play() {
		// Plays the sound loaded for the current level at full volume on both channels, with
		// priority 1, no loop and normal rate.
		if (alarm_level == 0) {
			mSoundPool.play(soundMap.get(0), 1, 1, 1, 0, 1);
		} else if (alarm_level == 1) {
			mSoundPool.play(soundMap.get(1), 1, 1, 1, 0, 1);
		} else if (alarm_level == 2) {
			mSoundPool.play(soundMap.get(2), 1, 1, 1, 0, 1);
		}
	}

	/**
	 * Uses the same level-to-key choice as play().
	 */
	public void stop() {
		if (alarm_level == 0) {
			if (mSoundPool != null) {
				mSoundPool.stop(soundMap.get(0));
			}
		} else if (alarm_level == 1) {
			if (mSoundPool != null) {
				mSoundPool.stop(soundMap.get(1));
			}
		} else if (alarm_level == 2) {
			if (mSoundPool != null) {
				mSoundPool.stop(soundMap.get(2));
			}
		}
	}

	/**
	 * All UI changes from the service callbacks, alarm runnables, BeatThread and DataThread go
	 * through this handler on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIGH:
				fhrAlertTv.setVisibility(View.VISIBLE);
				fhrAlertTv.setText(R.string.high);
				// The alarm sound starts only when alarm_status is 1. For example, level 1 plays
				// at once and then every 20 s until stopTimer runs.
				if (alarm_status == 1) {
					if (alarm_level == 0) {
						startTimer(30 * 1000);
					} else if (alarm_level == 1) {
						startTimer(20 * 1000);
					} else if (alarm_level == 2) {
						startTimer(10 * 1000);
					}
				}
				break;
			case LOW:
				fhrAlertTv.setVisibility(View.VISIBLE);
				fhrAlertTv.setText(R.string.low);
				if (alarm_status == 1) {
					if (alarm_level == 0) {
						startTimer(30 * 1000);
					} else if (alarm_level == 1) {
						startTimer(20 * 1000);
					} else if (alarm_level == 2) {
						startTimer(10 * 1000);
					}
				}
				break;
			case HIGH2:
				fhrAlertTv2.setVisibility(View.VISIBLE);
				fhrAlertTv2.setText("胎心2高");
				if (alarm_status == 1) {
					if (alarm_level == 0) {
						startTimer2(30 * 1000);
					} else if (alarm_level == 1) {
						startTimer2(20 * 1000);
					} else if (alarm_level == 2) {
						startTimer2(10 * 1000);
					}
				}
				break;
			case LOW2:
				fhrAlertTv2.setVisibility(View.VISIBLE);
				fhrAlertTv2.setText("胎心2低");
				if (alarm_status == 1) {
					if (alarm_level == 0) {
						startTimer2(30 * 1000);
					} else if (alarm_level == 1) {
						startTimer2(20 * 1000);
					} else if (alarm_level == 2) {
						startTimer2(10 * 1000);
					}
				}
				break;
			case BEAT:
				if (isBig) {
					heartBeatIv.setImageResource(R.drawable.heart_beat_2);
				} else {
					heartBeatIv.setImageResource(R.drawable.heart_beat_1);
				}
				isBig = !isBig;
				break;
			case NET_STATE:
				// The status text is compared with the localized failure strings. A socket or read
				// failure stops sampling and offers to leave the screen.
				status = msg.getData().getString("status");
				if (status != null) {
					String getSocketFailString = getResources().getString(
							R.string.service_get_socket_fail);
					String readDateFailString = getResources().getString(
							R.string.service_read_data_fail);
					if (status.equals(getSocketFailString)
							|| status.equals(readDateFailString)) {
						if (dataThread != null) {
							dataThread.stopSelf();
						}
						String txt = getResources().getString(
								R.string.exception_exit);
						onExceptionExitDialog("连接失败，请重新连接");
					}
				}
				break;
			case REFRESH:
				Log.e("TAG", "REFRESH=  " + REFRESH);
				// REFRESH comes every 500 ms from the sampling timer. The band example: with
				// alarm_high_value 160, an FHR of 165 held for 15 s posts HIGH, while a jump to
				// 250 falls into the last branch and clears everything.
				contorlBtn.setEnabled(true);
				// FHR1 above alarm_high_value and below 240 counts as high, and above 50 and below
				// alarm_lower_value as low. The alert text is hidden first and only shown by highAlarm or
				// lowAlarm after 15 seconds in the same
				// band. Any other value cancels both runnables and the alarm timer.
				if (fhrValue > alarm_high_value && fhrValue < 240) {
					isRunningLow = false;
					handler2.removeCallbacks(lowAlarm);
					if (!isRunningHigh) {
						fhrAlertTv.setVisibility(View.INVISIBLE);
						isRunningHigh = true;
						handler2.postDelayed(highAlarm, 15 * 1000);
					}
				} else if (fhrValue > 50 && fhrValue < alarm_lower_value) {
					// Moving from the high band to the low band cancels only the pending high
					// runnable. A sound already started by HIGH keeps repeating until a value
					// outside both bands reaches the last branch.
					if (isRunningHigh) {
						isRunningHigh = false;
						handler2.removeCallbacks(highAlarm);
					}
					if (!isRunningLow) {
						fhrAlertTv.setVisibility(View.INVISIBLE);
						isRunningLow = true;
						handler2.postDelayed(lowAlarm, 15 * 1000);
					}
				} else {
					isRunningHigh = false;
					isRunningLow = false;
					fhrAlertTv.setVisibility(View.INVISIBLE);
					handler2.removeCallbacks(highAlarm);
					handler2.removeCallbacks(lowAlarm);
					stopTimer();
				}
				Log.e("TAG", "fhr2Value=  " + fhr2Value);
				// Same band rules as FHR1, using highAlarm2, lowAlarm2, the second set of flags and the
				// second alarm timer.
				if (fhr2Value > alarm_high_value && fhr2Value < 240) {
					isRunningLow2 = false;
					handler2.removeCallbacks(lowAlarm2);
					if (!isRunningHigh2) {
						fhrAlertTv2.setVisibility(View.INVISIBLE);
						isRunningHigh2 = true;
						handler2.postDelayed(highAlarm2, 15 * 1000);
					}
				} else if (fhr2Value > 50 && fhr2Value < alarm_lower_value) {
					if (isRunningHigh2) {
						isRunningHigh2 = false;
						handler2.removeCallbacks(highAlarm2);
					}
					if (!isRunningLow2) {
						fhrAlertTv2.setVisibility(View.INVISIBLE);
						isRunningLow2 = true;
						handler2.postDelayed(lowAlarm2, 15 * 1000);
					}
				} else {
					isRunningHigh2 = false;
					isRunningLow2 = false;
					fhrAlertTv2.setVisibility(View.INVISIBLE);
					handler2.removeCallbacks(highAlarm2);
					handler2.removeCallbacks(lowAlarm2);
					stopTimer2();
				}

				if (isRecord) {
					// The timing text comes from the Listener. For example, with monitorMaxTime
					// 1200, the first REFRESH with secTime at 1200 or more ends the session and
					// opens the upload screen.
					timingTv.setText(dataThread.listener.timing);

					if (monitorMaxTime > 0
							&& dataThread.listener.secTime >= monitorMaxTime) {
						// Zeroed before stopping so later REFRESH ticks cannot start the upload
						// screen again. The monitorTime extra takes the value kept before this line.
						int maxTime = monitorMaxTime;
						monitorMaxTime = 0;
						stopRecord();
						contorlBtn.setText(R.string.start_record);
						RecordActivity netRecordFragment = new RecordActivity();
						netRecordFragment.scanLocalFiles();
						String name = "";
						if (RecordActivity.mDataItems.size() > 0) {
							name = RecordActivity.mDataItems.get(0).getName()
									.split("\\.mp3")[0];
						}
						Intent intent = new Intent(WiFiMonitorActivity.this,
								RecordTocoUploadActivity.class);
						intent.putExtra("monitorTime", maxTime);
						intent.putExtra("f_name", name);
						startActivity(intent);
						finish();
						ActivityUtils.enterAnim(WiFiMonitorActivity.this);
					}
				}
				break;
			case FHR1_DATA:
				// Readings from 30 to 300 are shown and anything else shows data_none. The raw
				// value is still stored and used by the alarms and the record.
				fhrValue = msg.getData().getInt("fhr1Data");
				if (fhrValue >= 30 && fhrValue <= 300) {
					heartRateTv.setText(Integer.toString(fhrValue));
				} else {
					heartRateTv.setText(R.string.data_none);
				}
				showFHR1DeviceBattery(fhr1deviceBattery);
				if (isRecord) {
					// Each int is cut to its low 8 bits, so 200 is stored as byte -56 with the
					// same bits. Only FHR1 messages write samples, using the latest FHR2 and TOCO
					// values. For example, status1 0 with one pending movement gives byte 8 and
					// fmCounter 0.
					byte[] fhrData = { (byte) fhrValue, (byte) fhr2Value,
							(byte) afmWave, (byte) tocoValue, (byte) status1,
							(byte) status2 };
					if (fmCounter > 0) {
						fmCounter--;
						fhrData[4] |= 8;
					}
					if (tocoCounter > 0) {
						tocoCounter--;
						fhrData[4] |= 16;
					}
					mWaveFile.analyseWifi(fhrData, false, isRecord);
				}
				break;
			case FHR2_DATA:
				// FHR2 is only shown and stored here; it reaches the record through the next FHR1
				// sample.
				fhr2Value = msg.getData().getInt("fhr2Data");
				if (fhr2Value >= 30 && fhr2Value <= 300) {
					heartRate2Tv.setText(Integer.toString(fhr2Value));
				} else {
					heartRate2Tv.setText(R.string.data_none);
				}
				showFHR2DeviceBattery(fhr2deviceBattery);
				break;
			case TOCO_DATA:
				tocoValue = msg.getData().getInt("tocoData");
				Log.e("TAG", "tocoValue=  " + tocoValue);
				// TOCO readings from 0 to 100 are shown, and others show data_none.
				if (tocoValue <= 100 && tocoValue >= 0) {
					tv_toco.setText(Integer.toString(tocoValue));
				} else {
					tv_toco.setText(R.string.data_none);
				}

				showTOCODeviceBattery(tocodeviceBattery);
				break;
			// Sent 1 s after a movement mark to enable the movement buttons again. RIGHT does the
			// same for the TOCO reset button.
			case LEFT:
				beatIb.setEnabled(true);
				if (movebtn != null) {
					movebtn.setEnabled(true);
				}
				break;
			case RIGHT:
				tocoReset.setEnabled(true);
				break;
			// The spinner is dismissed only once some probe has reported a battery level.
			case MSG_DIS:
				if ((fhr1deviceBattery >= 0 || fhr2deviceBattery >= 0 || tocodeviceBattery >= 0)) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
				break;
			}
		}
	};

	/**
	 * Reuses the Timer and replaces any running task. The new task plays at once (delay 0) and
	 * then every length ms on the timer thread, so each HIGH or LOW restarts the cycle.
	 */
	public void startTimer(int length) {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				public void run() {
					play();
				}
			};
		}
		if (mTimer != null && mTimerTask != null)
			mTimer.schedule(mTimerTask, 0, length);
	}

	/**
	 * A cancelled Timer cannot schedule again, so it is dropped and startTimer builds a new one
	 * next time.
	 */
	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Same as startTimer, for the FHR2 alarm.
	 */
	public void startTimer2(int length) {
		if (mTimer2 == null) {
			mTimer2 = new Timer();
		}

		if (mTimerTask2 != null) {
			mTimerTask2.cancel();
			mTimerTask2 = null;
		}
		if (mTimerTask2 == null) {
			mTimerTask2 = new TimerTask() {
				public void run() {
					play();
				}
			};
		}
		if (mTimer2 != null && mTimerTask2 != null)
			mTimer2.schedule(mTimerTask2, 0, length);
	}

	public void stopTimer2() {
		if (mTimer2 != null) {
			mTimer2.cancel();
			mTimer2 = null;
		}
		if (mTimerTask2 != null) {
			mTimerTask2.cancel();
			mTimerTask2 = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pregnancy week count of 45 or more is shown as "45+". Otherwise the title shows the text
		// that pregnant builds itself.
		Calendar currentCal = Calendar.getInstance();
		Calendar birCal = BabyApplication.pregnant.getCalendar();
		int[] times = Pregnant.getTime(birCal, currentCal);
		if (times[0] >= 45) {
			titleName.setText("45+");
		} else {
			titleName.setText(BabyApplication.pregnant.getTimeStr());
		}
		
		// All settings are read again on every resume, so changes made on other screens apply when
		// the user returns.
		SharedPreferences sp = getSharedPreferences("config", 0);
		pid = sp.getString("pid", "");
		monitorMaxTime = sp.getInt("monitoring_the_length", 0);
		scene = sp.getInt("scene", 0);
		tocoResetValue = sp.getInt("toco_reset", 1);
		if (tocoResetValue == 0) {
			tv_tocoreset.setText("(0)");
		} else if (tocoResetValue == 1) {
			tv_tocoreset.setText("(10)");
		} else if (tocoResetValue == 2) {
			tv_tocoreset.setText("(15)");
		} else if (tocoResetValue == 3) {
			tv_tocoreset.setText("(20)");
		}

		rl_fhr1 = (RelativeLayout) findViewById(R.id.rl_fhr1);
		rl_fhr2 = (RelativeLayout) findViewById(R.id.rl_fhr2);
		rl_toco = (RelativeLayout) findViewById(R.id.rl_toco);
		probeType = sp.getInt("probe_type", 0);
		Log.e("TAG", "probeType: " + probeType);
		probeType = 1;
		// Type 0 shows only the FHR1 panel, type 1 adds TOCO, and type 2 shows FHR1, FHR2 and
		// TOCO.
		if(probeType==0){
			rl_fhr1.setVisibility(View.VISIBLE);
			rl_fhr2.setVisibility(View.GONE);
			rl_toco.setVisibility(View.GONE);
		}else if (probeType == 1) {
			rl_fhr1.setVisibility(View.VISIBLE);
			rl_fhr2.setVisibility(View.GONE);
			rl_toco.setVisibility(View.VISIBLE);
		} else if (probeType == 2) {
			rl_fhr1.setVisibility(View.VISIBLE);
			rl_fhr2.setVisibility(View.VISIBLE);
			rl_toco.setVisibility(View.VISIBLE);
		}
		
		initSoundPool();
		alarm_status = sp.getInt("alarm", 0);
		alarm_level = sp.getInt("alarm_level", 0);
		// Only the sound for the chosen level is loaded, and only when alarms are enabled.
		if (alarm_status != 0) {
			Log.e("TAG", "alarm_level= " + alarm_level);
			if (alarm_level == 0) {
				soundMap.put(0, mSoundPool.load(this, R.raw.alarm_l, 1));
			} else if (alarm_level == 1) {
				soundMap.put(1, mSoundPool.load(this, R.raw.alarm_m, 1));
			} else if (alarm_level == 2) {
				soundMap.put(2, mSoundPool.load(this, R.raw.alarm_h, 1));
			}
		}

		alarm_high = sp.getInt("alarm_high", 0);
		// Index 0 to 3 maps to 160, 170, 180 or 190 bpm, with a default index 0 giving 160. Any
		// other index keeps the previous value, which starts at 0.
		if (alarm_high == 0) {
			alarm_high_value = 160;
		} else if (alarm_high == 1) {
			alarm_high_value = 170;
		} else if (alarm_high == 2) {
			alarm_high_value = 180;
		} else if (alarm_high == 3) {
			alarm_high_value = 190;
		}

		alarm_lower = sp.getInt("alarm_lower", 2);
		// Index 0 to 3 maps to 90, 100, 110 or 120 bpm, with a default index 2 giving 110.
		if (alarm_lower == 0) {
			alarm_lower_value = 90;
		} else if (alarm_lower == 1) {
			alarm_lower_value = 100;
		} else if (alarm_lower == 2) {
			alarm_lower_value = 110;
		} else if (alarm_lower == 3) {
			alarm_lower_value = 120;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopRecord closes the record file and cancels the service. Pending alarm runnables, the
		// alarm and blink timers and the sound pool are then released so nothing fires after the
		// activity is gone.
		stopRecord();
		handler2.removeCallbacksAndMessages(null);
		stopTimer2();
		if (blinkTimer != null) {
			blinkTimer.cancel();
			blinkTimer = null;
		}
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		stopTimer();
	}

	/**
	 * posted by handler2 after 15 s in a band. These runnables only forward their code to handler.
	 */
	Runnable highAlarm = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(HIGH);
		}
	};

	Runnable lowAlarm = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(LOW);
		}
	};

	Runnable highAlarm2 = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(HIGH2);
		}
	};

	Runnable lowAlarm2 = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(LOW2);
		}
	};

	/**
	 * Each callback packs its value into a Bundle and posts it to handler, so the UI is updated on
	 * the main thread whichever thread calls. Connect-status reports are ignored.
	 */
	WifiService.Callback mCallback = new WifiService.Callback() {
		public void dispConnectStatus(int connectStatus) {
		}

		@Override
		public void dispServiceStatus(String sta) {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putString("status", sta);
			msg.setData(bundle);
			msg.what = NET_STATE;
			handler.sendMessage(msg);
		}

		@Override
		public void dispFhr1Data(int fhr1Data) {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putInt("fhr1Data", fhr1Data);
			msg.setData(bundle);
			msg.what = FHR1_DATA;
			handler.sendMessage(msg);
		}

		@Override
		public void dispFhr2Data(int fhr2Data) {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putInt("fhr2Data", fhr2Data);
			msg.setData(bundle);
			msg.what = FHR2_DATA;
			handler.sendMessage(msg);
		}

		@Override
		public void dispTocoData(int tocoData) {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putInt("tocoData", tocoData);
			msg.setData(bundle);
			msg.what = TOCO_DATA;
			handler.sendMessage(msg);
		}

		@Override
		public void dispFHR1DeviceBattery(int deviceBattery) {
			// Battery callbacks only store the value. The icon updates on the next data message
			// from the same probe and the dialog check on MSG_DIS.
			fhr1deviceBattery = deviceBattery;
		}

		@Override
		public void dispFHR2DeviceBattery(int deviceBattery) {
			fhr2deviceBattery = deviceBattery;
		}

		@Override
		public void dispTOCODeviceBattery(int deviceBattery) {
			tocodeviceBattery = deviceBattery;
		}
	};
}
