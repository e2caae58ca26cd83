/*
 * Drives a fetal heart monitor that listens through the wired headset input. It captures 16 kHz
 * microphone audio on a background task, cuts it into blocks of about 4000 samples and passes each
 * block to FhrTaltavel for a heart rate. The rate is stored in fhr1, which three places share: the
 * UI handler shows it and runs the high/low alarms, a 500 ms timer in DataThread charts it, and
 * during recording the capture loop writes it with downsampled audio through WaveFile. onResume
 * loads the settings, registers the headset receiver and starts listening. startRecord works only
 * after a plug broadcast has set microphone and listening has begun. stopRecord ends capture, the
 * timer and the file together, then the upload screen opens.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavel.calculatefhr.FhrTaltavel;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Constants;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Listener.TimeData;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.WaveFile;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.MonitorTocoEcgView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state is shared between the UI thread, the AsyncTask capture thread and the Timer threads;
 * the UI reads it through the handler.
 */
public class WiredMonitorActivity extends Activity implements OnClickListener{

	/**
	 * Message codes for handler; HIGH and LOW are also codes, not heart rates, and must stay
	 * distinct from REFRESH, BEAT and MSG_FHR_DATA.
	 */
	private static final int REFRESH = 1;
	private static final int BEAT = 2;
	public static final int HIGH = 110;
	public static final int LOW = 120;

	private ImageButton back,beatIb;
	private ImageView tocoReset,heartBeatIv,signalIv;
	private TextView titleName,fhrAlertTv,beatTimesTv,heartRateTv,timeTv,timingTv,tv_toco;
	private Button movebtn,contorlBtn;
	private boolean change = false;
	/**
	 * Manual movement taps not yet written; the capture loop consumes one per block, flagging that
	 * block's record.
	 */
	private int fmCounter = 0;
	private int tocoWave, afmWave, status1, status2;

	private DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	private boolean isBig = false;

	/**
	 * isListen means capture and the chart timer are running; isRecord means a session is being
	 * timed and saved.
	 */
	private boolean isListen = false, isRecord = false;
	/**
	 * monitorMaxTime is the automatic stop time in seconds, with 0 meaning none; scene chooses
	 * whether the start button asks for a phone number first.
	 */
	private int monitorMaxTime = 0, scene = 0;
	/**
	 * Loop condition of the capture task; cleared in stopRecord.
	 */
	private boolean isRecording = true;
	private FhrTaltavel mFhrluckcome = null;
	private int frequence = 16000,channelConfig = AudioFormat.CHANNEL_IN_DEFAULT,audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Holds one analysis block; only indexes 0..CAL_FREQ are filled.
	 */
	private short[] mLameBuffer = null;
	/**
	 * Shared by the chart view and the timer that appends to it.
	 */
	private LinkedList<TimeData> dataList = new LinkedList<TimeData>();
	/**
	 * True while the last headset broadcast reported a plugged state; startRecord refuses without
	 * it.
	 */
	private boolean microphone = false;
	private MonitorTocoEcgView ecgView;
	private int tocoResetValue = 0;
	private RecordTask recorder;
	private DataThread dataThread;
	private AlertDialog dialog,enterPhoneDialog,noteDialog,isStopMonitorDialog;
	private String pid = null;
	/**
	 * False when the last touch on the floating button moved it more than 5 px, so the drag does
	 * not also count as a tap.
	 */
	private boolean clickormove = true;
	private View content;

	/**
	 * Bounds for dragging the floating button; the height is replaced by the measured content
	 * height before the first draw.
	 */
	private int screenHeight,screenWidth;
	private int downX, downY;
	private boolean hasMeasured = false;
	private Timer blinkTimer;

	/**
	 * Runs on the UI thread and receives messages from the capture task, the chart timer and the
	 * alarm runnables.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH:
					if (isRecord) {
						timingTv.setText(dataThread.listener.timing);
						// Checked on every chart tick; monitorMaxTime is zeroed first so the
						// automatic stop fires only once.
						if (monitorMaxTime > 0 && dataThread.listener.secTime >= monitorMaxTime) {
							int monitorTime = monitorMaxTime;
							monitorMaxTime = 0;
							stopRecord();

							contorlBtn.setText(R.string.start_record1);

							RecordActivity netRecordFragment = new RecordActivity();
							netRecordFragment.scanLocalFiles();
							String name = "";
							if(RecordActivity.mDataItems.size() > 0){
								// Takes the first scanned item's name up to ".mp3", e.g. "abc.mp3"
								// becomes "abc", and passes it with the elapsed limit to the
								// upload screen.
								name = RecordActivity.mDataItems.get(0).getName().split("\\.mp3")[0];
							}
							Intent intent = new Intent(WiredMonitorActivity.this, RecordTocoUploadActivity.class);
							intent.putExtra("monitorTime", monitorTime);
							intent.putExtra("f_name", name);
							startActivity(intent);
							finish();
							ActivityUtils.enterAnim(WiredMonitorActivity.this);
						}
					}
					break;
				// Each BEAT swaps the two heart images, so one full big/small cycle takes two
				// messages.
				case BEAT: // 设置脉动
					if (isBig)
						heartBeatIv.setImageResource(R.drawable.heart_beat2);
					else
						heartBeatIv.setImageResource(R.drawable.heart_beat1);
					isBig = !isBig;
					break;
				case MSG_FHR_DATA:
					Bundle bundle = msg.getData();
					mTvFhrStatus.setText(bundle.getString(KEY_FHR_STATUS));
					mTvFhr.setText(bundle.getString(KEY_FHR_DATA));
					// A rate of -1 is how the code marks no signal; it shows the empty signal
					// icon.
					if (fhr1 == -1)
						signalIv.setImageResource(R.drawable.signal0);
					else
						signalIv.setImageResource(R.drawable.signal4);
					// As in MonitorTocoActivity: a rate above the alarm line (or below the lower
					// one) for the alarm delay raises HIGH (LOW); a rate in range or none cancels it.
					boolean high = fhr1 > alarm_high_value && fhr1 <= 240;
					// Example with a high line of 160: 170 sets high; the first such message finds
					// isRunningHigh false, hides the alert and posts highAlarm for 15 s (delay
					// index 0). Later 170s post nothing more. A drop to 150 removes the pending
					// alarm and hides the text.
					boolean low = fhr1 >= 30 && fhr1 < alarm_lower_value;
					if (!high) {
						handler2.removeCallbacks(highAlarm);
					}
					if (!low) {
						handler2.removeCallbacks(lowAlarm);
					}
					boolean start = (high && !isRunningHigh) || (low && !isRunningLow);
					if (start || (!high && !low)) {
						fhrAlertTv.setVisibility(View.INVISIBLE);
					}
					if (start) {
						handler2.postDelayed(high ? highAlarm : lowAlarm, alarm_delay == 0 ? 15000 : 30000);
					}
					// Remembering the current state keeps an alarm already counting from being
					// posted again on each message.
					isRunningHigh = high;
					isRunningLow = low;
					break;
				case HIGH:
					fhrAlertTv.setVisibility(View.VISIBLE);
					fhrAlertTv.setText(R.string.high);
					break;
				case LOW:
					fhrAlertTv.setVisibility(View.VISIBLE);
					fhrAlertTv.setText(R.string.low);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Holds only the delayed alarm runnables, so removeCallbacks can cancel them without touching
	 * handler's messages.
	 */
	private Handler handler2 = new Handler();
	private boolean isRunningHigh = false, isRunningLow = false;
	private int alarm_high_value, alarm_lower_value, alarm_delay;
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


	private TextView mTvFhrStatus,mTvFhr;

	/**
	 * Samples per analysis block.
	 */
	public int CAL_FREQ = 4000;
	public int count = 0;
	public int isTaltavelMachine = 0;
	public boolean needScreen = false;

	public AudioRecord record = null;


	/**
	 * Last rate from the analyser, written by the capture thread and read by the UI and chart
	 * timer threads.
	 */
	public short fhr1 = 0;

	public WaveFile waveFile = null;

	/**
	 * Gates the WaveFile writes in the capture loop; set and cleared together with isRecord.
	 */
	private boolean startRecord = false;

	private static final String KEY_FHR_STATUS = "key_fhr_status";
	private static final String KEY_FHR_DATA = "key_fhr_data";
	private static final int MSG_FHR_DATA = 100;

	private TextView fhr_bpm;
	/**
	 * False until the first plug broadcast arrives after the receiver is registered, so that first
	 * report of the current state shows no toast.
	 */
	private boolean wiredHeadsetOn = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_wired);

		// Creates the folder the recordings go into.
		Utils.creatRecordDir();
		mFhrluckcome = new FhrTaltavel();

		initView();

		mTvFhrStatus = (TextView) findViewById(R.id.fhr_status_tv);
		mTvFhr = (TextView) findViewById(R.id.textFhr);

		ecgView = (MonitorTocoEcgView) findViewById(R.id.fl_self_ev);
		ecgView.setDataList(dataList);

		// Larger than any block; the loop uses indexes 0..CAL_FREQ.
		mLameBuffer = new short[40000];
		// The blink timer starts here and runs until onDestroy cancels it.
		timer();
		initMoveBtn();
	}
	/**
	 * Sets up the floating movement button, which can be dragged and also counts a movement when
	 * tapped.
	 */
	private void initMoveBtn(){

		content = getWindow().findViewById(android.R.id.content);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		ViewTreeObserver vto = content.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Measures only once; the listener returns true so drawing goes on.
				if(!hasMeasured){
					screenHeight = content.getMeasuredHeight();
					hasMeasured = true;
				}
				return true;
			}
		});


		movebtn = (Button) findViewById(R.id.movebtn);
		// Returns false so the click listener still gets the touch; ACTION_UP decides whether that
		// click counts.
		movebtn.setOnTouchListener(new View.OnTouchListener() {
			int lastX;
			int lastY;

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
						// Moves the view by the finger's change since the last event, then clamps
						// it inside the screen, keeping 200 px clear at the bottom.
						int dx = (int) event.getRawX() - lastX;
						int dy = (int) event.getRawY() - lastY;

						int left = v.getLeft() + dx;
						int top = v.getTop() + dy;
						int right = v.getRight() + dx;
						int bottom = v.getBottom() + dy;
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
						if (bottom > screenHeight-200) {
							bottom = screenHeight-200;
							top = bottom - v.getHeight();
						}
						// Places the view directly at the new bounds; lastX/lastY then move to
						// this event.
						v.layout(left, top, right, bottom);
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						int distanceX = (int) (event.getRawX() - downX);
						int distanceY = (int) (event.getRawY() - downY);
						// Example: down at (100,100), up at (104,103) is within 5 px on both axes,
						// so the click counts as a tap.
						if(Math.abs(distanceX) > 5 || Math.abs(distanceY) > 5){
							clickormove = false;
						}else{
							clickormove = true;
						}
						break;
				}
				return false;
			}
		});
		// Counts a movement only for a real tap while recording: adds a beat to the listener,
		// marks the chart and queues a flag for the file.
		movebtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if(clickormove == true){
					if (isRecord) {
						dataThread.listener.beatTimes++;
						beatTimesTv.setText(Integer.toString(dataThread.listener.beatTimes));
						ecgView.addSelfBeat();
						fmCounter++;
					} else {
						String msg = getResources()
								.getString(R.string.listen_not_start);
						ToastCommom.createToastConfig().ToastShow(WiredMonitorActivity.this, null, msg);
					}
				}
			}
		});
	}
	/**
	 * Blinks the status text every 600 ms, swapping red on white with fully transparent; the
	 * toggle runs on the UI thread.
	 */
	private void timer(){
		Timer timer;
		TimerTask task;
		timer = blinkTimer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (change) {
							change = false;
							mTvFhrStatus.setTextColor(Color.TRANSPARENT);
							mTvFhrStatus.setBackgroundColor(Color.TRANSPARENT);
						} else {
							change = true;
							mTvFhrStatus.setTextColor(Color.RED);
							mTvFhrStatus.setBackgroundColor(getResources().getColor(R.color.white));
						}
					}
				});
			}
		};
		timer.schedule(task, 1, 600);
	}
	/**
	 * Binds views; at onCreate dataThread is still null, so the try blocks fall back to the layout
	 * text or the zero time.
	 */
	private void initView(){
		fhr_bpm = (TextView) findViewById(R.id.fhr_bpm);
		if (isZh()) {
			fhr_bpm.setText("胎心率 FHR/BPM");
		} else {
			fhr_bpm.setText("FHR/BPM");
		}

		titleName = (TextView) findViewById(R.id.titleName);
		back = (ImageButton) findViewById(R.id.menu_about_back_ib);
		fhrAlertTv = (TextView) findViewById(R.id.fl_fh_high_tv);
		beatTimesTv = (TextView) findViewById(R.id.fl_beat_times_tv);
		try {
			int times = dataThread.listener.beatTimes;
			beatTimesTv.setText(Integer.toString(times));
		} catch (NullPointerException e) {
		}
		beatIb = (ImageButton) findViewById(R.id.fl_beat_ib);
		tocoReset = (ImageView) findViewById(R.id.fl_tocoreset_ib);
		heartRateTv = (TextView) findViewById(R.id.fl_heart_rate_tv);
		tv_toco = (TextView) findViewById(R.id.tv_tocoreset);
		heartBeatIv = (ImageView) findViewById(R.id.fl_heart_beat_iv);
		signalIv = (ImageView) findViewById(R.id.fl_signal_iv);
		timeTv = (TextView) findViewById(R.id.fl_time_tv);
		timingTv = (TextView) findViewById(R.id.fl_timing_tv);
		contorlBtn = (Button) findViewById(R.id.fl_contorl_btn);
		if (isRecord) {
			String time = getString(R.string.time_zero);
			try {
				time = dataThread.listener.timing;
			} catch (NullPointerException e) {
			}
			timingTv.setText(time);

			contorlBtn.setBackgroundResource(R.drawable.ecg_run);
		}
		back.setOnClickListener(this);
		beatIb.setOnClickListener(this);
		tocoReset.setOnClickListener(this);
		contorlBtn.setOnClickListener(this);
	}

	/**
	 * Checks the language code of the current configuration locale.
	 */
	public boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		return locale.getLanguage().endsWith("zh");
	}

	@Override
	public void onClick(View v) {
		// While recording, leaving is blocked and a notice is shown instead.
		if (v == back){
			if(isRecord){
				String txtString = getResources().getString(R.string.back_note);
				noteDialog(txtString);
			}else{
				finish();
				ActivityUtils.exitAnim(this);
			}
		}else if (v == beatIb) {
			if (isRecord) {
				dataThread.listener.beatTimes++;
				beatTimesTv.setText(Integer.toString(dataThread.listener.beatTimes));
				ecgView.addSelfBeat();
				fmCounter++;
			} else {
				String msg = getString(R.string.listen_not_start);
				ToastCommom.createToastConfig().ToastShow(this, null, msg);
			}
		} else if (v == tocoReset) {

		} else if (v == contorlBtn) {
			// Stopping always goes through a confirmation dialog; only its text depends on elapsed
			// seconds.
			if (isRecord){
				// For pid values containing Constants.PID, the threshold is 20 min (1200 s); for
				// others it is 120 s. Only the dialog wording changes; either way stopping needs
				// confirmation.
				if (pid.contains(Constants.PID)) {
					if (dataThread.listener.secTime > 20 * 60) {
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
			} else{
				// Scene 0 starts at once, scene 1 asks for a phone number first, and any other
				// value does nothing.
				if (scene == 0) {
					startRecord();
				} else if (scene == 1) {
					showEnterPhoneDialog();
				}
			}
		}
	}

	/**
	 * Idempotent through isListen, so calling it from every onResume never starts a second capture
	 * or timer.
	 */
	private void startListen() {
		if (!isListen) {
			isListen = true;
			mFhrluckcome.Init((short) 0, (short) 100);
			recorder = new RecordTask();
			// Capture starts before the chart timer; until the first block is analysed, the timer
			// charts fhr1's initial 0.
			recorder.execute();
			dataThread = new DataThread();
			dataThread.start();
			beatTimesTv.setText(Integer.toString(0));
			fmCounter = 0;
		}
	}

	/**
	 * Needs a plugged headset, running capture and no session in progress; it resets the beat
	 * count, chart, clock and timing start.
	 */
	private void startRecord() {
		if(microphone == true){
			if (isListen  && !isRecord) {
				// startRecord turns on the file writes; isRecord turns on timing, taps and the
				// stop dialogs.
				startRecord = true;
				isRecord = true;
				dataThread.listener.startT = System.currentTimeMillis();
				ecgView.clear();
				contorlBtn.setText(R.string.stop_record1);
				contorlBtn.setBackgroundResource(R.drawable.ecg_run);
				Date date = new Date(System.currentTimeMillis());
				timeTv.setVisibility(View.VISIBLE);
				timeTv.setText(format.format(date));
				dataThread.listener.beatTimes = 0;
				beatTimesTv.setText(Integer.toString(0));
				fmCounter = 0;
			}
		}else{
			String tex = getResources().getString(R.string.connect_device);
			showCustomToast(tex);
		}
	}

	/**
	 * Ends capture, the chart timer and the session, and finalizes the file; after it isListen is
	 * false, so a later onResume starts listening again.
	 */
	private void stopRecord() {
		if (isListen) {
			isListen = false;
			recorder.cancel(true);
			// Cleared before the AudioRecord is released, so a read that then fails in the capture
			// thread is not reported as an error.
			isRecording = false;
			isRecord = false;
			startRecord = false;
			contorlBtn.setText(R.string.start_record1);
			contorlBtn.setBackgroundResource(R.drawable.ecg_run);
			timingTv.setText(R.string.time_zero);
			if (record != null) {
				record.stop();
				record.release();
				record = null;
			}
			if (dataThread != null) {
				dataThread.stopSelf();
			}
			// Writes the .fhr records still queued and closes the .fhr and the .mp3.
			if (waveFile != null) {
				waveFile.analyseWired(null, 0, null, true, false);
			}
		}
	}

	/**
	 * Tracks the headset plug state: 0 means unplugged, 1 means plugged, and any other value is
	 * ignored.
	 */
	class HeadSetPlugListenner extends BroadcastReceiver{
   	@Override
   	public void onReceive(Context context, Intent intent) {
   		if(!intent.hasExtra("state")) 
   			return;
   		if(intent.getIntExtra("state", 2) == 0){
			microphone = false;
			// ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at once;
			// that first delivery sets the flag without a toast.
			if(wiredHeadsetOn){
				String tex1 = getResources().getString(R.string.disconnected);
				showCustomToast(tex1);
			}else{
				wiredHeadsetOn = true;
			}
   		}else if(intent.getIntExtra("state", 2) == 1){
			microphone = true;
			if(wiredHeadsetOn){
				String tex2 = getResources().getString(R.string.connected);
				showCustomToast(tex2);
			}else{
				wiredHeadsetOn = true;
			}
   		}
   	}
   }

	/**
	 * Called on the capture thread at the start of each RecordTask; it replaces the previous
	 * WaveFile.
	 */
	public void PrepareNativeFile() {//wired
		waveFile = new WaveFile(this);

	}

	/**
	 * Charts the latest rate every 500 ms; run only schedules the timer and returns, and the
	 * Timer's own thread does the work.
	 */
	private class DataThread extends Thread {
		boolean isRun = true;
		Listener listener = new Listener();
		Timer timer = new Timer();
		/**
		 * Each tick charts fhr1, or 0 when it is -1, with zero toco and movement fields; it adds
		 * the same point to the listener and asks the UI to refresh.
		 */
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				tocoWave = 0;
				afmWave = 0;
				status1 = 0;
				status2 = 0;
				int beatBd = (status1 & 4) >> 2;
				TimeData td;
				if (fhr1 == -1)
					td = new TimeData(0, 0, afmWave, tocoWave, status1, status2);
				else
					td = new TimeData(fhr1, 0, afmWave, tocoWave, status1, status2);
				ecgView.addBeat(td);
				listener.addBeat(td);
				handler.sendEmptyMessage(REFRESH);
			}
		};

		@Override
		public void run() {
			if (timer != null && timerTask != null) {
				timer.schedule(timerTask, 0, 500);
			}
		}

		/**
		 * Cancels the timer and drops queued refreshes so no chart tick reaches the UI after the
		 * stop.
		 */
		public void stopSelf(){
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

	/**
	 * Paces the heart icon from rate, sending BEAT messages while isRun holds.
	 */
	private class BeatThread extends Thread {
		private int rate;
		private boolean isRun = true;

		@Override
		public void run() {
			while (isRun) {
				if (rate > 0) { // 有心率
					try {
						// Two BEAT messages make one beat, so the pause is half a beat period: at
						// 120 bpm, 30000/120 = 250 ms.
						Thread.sleep(30 * 1000 / rate); // 间隔
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(BEAT);
				} else {
					try {
						Thread.sleep(300); // 间隔
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public void stopSelf(){
			isRun = false;
			handler.removeMessages(BEAT);
		}
	}

	/**
	 * Captures audio and turns it into rates and, while recording, file data; it runs until
	 * isRecording is cleared.
	 */
	public class RecordTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Void... params) {
			isRecording = true;
			try {
				PrepareNativeFile();
				// The buffer is the platform's minimum for 16 kHz mono 16-bit input; reads are
				// copied one sample at a time into the block buffer.
				int bufferSize = AudioRecord.getMinBufferSize(frequence, channelConfig, audioEncoding);

				record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence, channelConfig, audioEncoding, bufferSize);
				short[] buffer = new short[bufferSize];
				record.startRecording();

				int r = 0;
				int count1k = 0;
				while (isRecording) {
					int bufferReadResult = record.read(buffer, 0, buffer.length);
					for (int i = 0; i < bufferReadResult; i++) {
						mLameBuffer[count1k] = buffer[i];
						// Post-increment tests the old index, so a block is analysed after index
						// CAL_FREQ is filled; count1k then restarts at 0.
						if (count1k++ == CAL_FREQ) {
							short[] audioData = mFhrluckcome.GetAudioData(mLameBuffer, (short)CAL_FREQ);
							fhr1 = mFhrluckcome.GetFhr();
							// Keeps every 4th sample in place: 4000 analysed samples become 1000,
							// i.e. 16 kHz down to 4 kHz, the count passed to analyseWired.
							for (int k = 0; k < 1000; k++)
								audioData[k] = audioData[k * 4];
							if (startRecord ==  true) {
								// Record bytes: byte 0 carries the rate, and byte 4 gets 0x08 when
								// a tapped movement is pending.
								byte[] fhr = {(byte) fhr1, 0, 0, 0, 0, (byte)0};

								if (fmCounter > 0) {
									fmCounter--;
									fhr[4] |= 0x08;
								}

								// Writes only while a session is recording; isRecord is passed
								// along with the data.
								waveFile.analyseWired(audioData, 1000, fhr, false, isRecord);
							}

							publishProgress(new Integer(r));
							r++;
							count1k = 0;
							Bundle bundle = new Bundle();
							// No rate or no headset shows "---" with the testing status. Otherwise
							// the status key is left out, so its getString yields null and the
							// status text is cleared.
							if (fhr1 == -1 || microphone == false) {
								bundle.putString(KEY_FHR_DATA, String.format("---"));
								String txt = getResources().getString(R.string.testing);
								bundle.putString(KEY_FHR_STATUS,String.format(txt));
							} else{
								if (fhr1 >= 30 && fhr1 <= 240){
									bundle.putString(KEY_FHR_DATA,
											String.format("%d", fhr1));

								}else{
									bundle.putString(KEY_FHR_DATA, String.format("---"));
								}
							}
							Message msg = new Message();
							msg.what = MSG_FHR_DATA;
							msg.setData(bundle);

							// Sends every second block to the UI, so the display and alarms update
							// about every half second.
							needScreen = !needScreen;
							if(needScreen == true){
								handler.sendMessage(msg);
							}
						}
					}
				}
			} catch (Exception e) {
				// A capture that fails while still wanted (not ended by stopRecord) is reported.
				if (isRecording) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showCustomToast(getResources().getString(R.string.service_read_data_fail));
						}
					});
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Asks for a phone number before a scene-1 session; a non-empty entry is stored in
	 * Utils.yn_phone and startRecord is tried.
	 */
	private void showEnterPhoneDialog(){
		if (enterPhoneDialog == null) {
			enterPhoneDialog = new AlertDialog.Builder(this).create();
		}

		if(this != null){
			if(this != null){
				if (!isFinishing()){
					enterPhoneDialog.show();
				}
			}
		}

		// Setting and then clearing FLAG_ALT_FOCUSABLE_IM leaves it cleared, so the soft keyboard
		// can open for the dialog's EditText.
		Window window = enterPhoneDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				width, height);

		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_enter_phone, null);

		// The content is set after show(), and the layout is inflated again on each call, which
		// gives fresh listeners each time.
		window.setContentView(layout, params);

		Button posiBtn = (Button) layout.findViewById(R.id.cnd_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.cnd_nega_btn);
		final EditText editTextUid = (EditText)layout.findViewById(R.id.cnd_content_et);
		posiBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = editTextUid.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(WiredMonitorActivity.this, R.string.please_input_phone_number, Toast.LENGTH_SHORT).show();
				} else {
					enterPhoneDialog.dismiss();
					Utils.yn_phone = phone;
					startRecord();
				}
			}
		});

		negaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enterPhoneDialog.dismiss();
				editTextUid.clearComposingText();
			}
		});

		enterPhoneDialog.setCanceledOnTouchOutside(false);

	}

	/**
	 * Shows a notice whose two buttons only dismiss it; it is used when leaving is refused during
	 * recording.
	 */
	private void noteDialog(String txt){
		if (noteDialog == null) {
			noteDialog = new AlertDialog.Builder(this).create();
		}
		if(this != null){
			if(this != null){
				if (!isFinishing()){
					noteDialog.show();
				}
			}
		}
		Window window = noteDialog.getWindow();
		View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
		TextView titleTv = (TextView) layout1.findViewById(R.id.choice_dlg_title_tv);
		TextView contentTv = (TextView) layout1.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setText(R.string.prompt);
		contentTv.setText(txt);
		Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);
		posiBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				noteDialog.dismiss();
			}
		});

		negaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				noteDialog.dismiss();
			}
		});
		int width = (int)getResources().getDimension(R.dimen.dialog_width);
		int height = (int)getResources().getDimension(R.dimen.dialog_height);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				width, height);
		params.gravity = Gravity.CENTER;
		window.setContentView(layout1, params);
	}

	/**
	 * Confirms stopping a session; confirming stops, finds the file name and opens the upload
	 * screen without the monitorTime extra that the automatic stop adds.
	 */
	private void showIsStopMonitorDialog(String txt){
		if(isStopMonitorDialog==null){
			isStopMonitorDialog=new AlertDialog.Builder(this).create();
		}
		isStopMonitorDialog.show();
		Window window = isStopMonitorDialog.getWindow();
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_stop_monitor, null);
		TextView tvTextView = (TextView) layout.findViewById(R.id.tv);
		Button posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.choice_dlg_nega_btn);
		tvTextView.setText(txt);
		negaBtn.setText(getString(R.string.continue_monitor));
		posiBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stops first so the file is finalized before the local files are scanned.
				stopRecord();

				RecordActivity netRecordFragment = new RecordActivity();
				netRecordFragment.scanLocalFiles();
				String name = "";
				if(RecordActivity.mDataItems.size() > 0){
					name = RecordActivity.mDataItems.get(0).name.split("\\.mp3")[0];
				}
				Intent intent = new Intent(WiredMonitorActivity.this, RecordTocoUploadActivity.class);
				intent.putExtra("f_name", name);
				startActivity(intent);
				finish();
				ActivityUtils.enterAnim(WiredMonitorActivity.this);
				isStopMonitorDialog.dismiss();
			}
		});
		negaBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isStopMonitorDialog.dismiss();
			}
		});
		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER;
		window.setContentView(layout, params);
		isStopMonitorDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Consumes the back key and sends the task to the background; while recording it also shows
	 * the notice, otherwise it finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack = false;
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
				if(keyCode == KeyEvent.KEYCODE_BACK){
					moveTaskToBack(false);
					if (isRecord) {
						String txtString = getResources().getString(R.string.back_note);
						noteDialog(txtString);
					}
					else{
						finish();
						ActivityUtils.exitAnim(this);
					}
				}
				isBack = true;
				break;
			default:
				isBack = super.onKeyDown(keyCode, event);
				break;
		}
		return isBack;
	}

	/**
	 * Reloads settings on every return, so changes made elsewhere take effect.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Calendar currentCal = Calendar.getInstance();
		Calendar birCal = BabyApplication.pregnant.getCalendar();
		int times[] = Pregnant.getTime(birCal, currentCal);
		// Weeks from the pregnancy calendar to now; 45 or more shows "45+".
		if (times[0] >= 45) {
			titleName.setText("45+");
		} else{
			titleName.setText(BabyApplication.pregnant.getTimeStr());
		}
		SharedPreferences preferences=this.getSharedPreferences("config", Context.MODE_PRIVATE);
		pid = preferences.getString("pid", "");
		monitorMaxTime = preferences.getInt("monitoring_the_length", 0);
		scene = preferences.getInt("scene", 0);
		// Index 0..3 of the toco reset setting maps to labels 0, 10, 15 and 20; the default is
		// index 1.
		tocoResetValue = preferences.getInt("toco_reset", 1);
		if (tocoResetValue == 0) {
			tv_toco.setText("(0)");
		} else if (tocoResetValue == 1) {
			tv_toco.setText("(10)");
		} else if (tocoResetValue == 2) {
			tv_toco.setText("(15)");
		} else if (tocoResetValue == 3) {
			tv_toco.setText("(20)");
		}

		// The alarm lines of the monitor settings (index 0..3: 160..190 and 90..120), as
		// MonitorTocoActivity reads them.
		alarm_high_value = 160 + 10 * preferences.getInt("alarm_high", 0);
		// With the defaults, the high line is 160 + 10*0 = 160 and the low line is 90 + 10*2 =
		// 110.
		alarm_lower_value = 90 + 10 * preferences.getInt("alarm_lower", 2);
		alarm_delay = preferences.getInt("alarm_delay", 0);

		// The receiver is registered before listening starts, so microphone is set from the sticky
		// broadcast.
		registerHeadsetPlugReceiver();
		startListen();//默认开始监听
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Makes the next plug broadcast after a return show a toast, because it is no longer the
		// first after registration.
		wiredHeadsetOn = true;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Finalizes any open file before the timers, receiver and handlers are released.
		stopRecord();
		if (blinkTimer != null) {
			blinkTimer.cancel();
		}
		unregisterReceiver(INSTANCE);
		// Drops pending refreshes, beats and delayed alarms so none run after destruction.
		handler.removeCallbacksAndMessages(null);
		handler2.removeCallbacksAndMessages(null);
	}

	BroadcastReceiver INSTANCE = null;
	private void registerHeadsetPlugReceiver(){
		// onResume runs repeatedly; drop the previous receiver before registering a new one
		if (INSTANCE != null) {
			unregisterReceiver(INSTANCE);
		}
		INSTANCE = new HeadSetPlugListenner();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		registerReceiver(INSTANCE, filter);
	}
	/**
	 * Shows a brief message as a dialog that a one-shot timer dismisses after 1200 ms.
	 */
	private void showCustomToast(String txt){
		// The field is overwritten on each call; the timer below dismisses the dialog this call
		// shows.
		dialog = new AlertDialog.Builder(this).create();
		if(dialog != null){
			if(this != null){
				if(this != null){
					if (!isFinishing()){
						dialog.show();
						Window window = dialog.getWindow();
						View view = View
								.inflate(this, R.layout.dialog_toast, null);
						final TextView tv = (TextView) view.findViewById(R.id.toast_content_tv);
						tv.setText(txt);
						int width = (int) getResources().getDimension(R.dimen.dialog_width);
						int height = (int) getResources().getDimension(R.dimen.dialog_toast_height);
						android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
						params.gravity = Gravity.CENTER;
						window.setContentView(view, params);
						dialog.setCanceledOnTouchOutside(true);

						// Captured locally because dialog may be replaced by a later call before
						// this timer fires.
						final AlertDialog shown = dialog;
						final Timer t = new Timer();
						t.schedule(new TimerTask() {

							@Override
							public void run() {
								if (shown != null) {
									shown.dismiss();
								}
								// Cancelling ends the timer's thread after its one run.
								t.cancel();
							}
						}, 1200);
					}
				}
			}
		}
	}

}
