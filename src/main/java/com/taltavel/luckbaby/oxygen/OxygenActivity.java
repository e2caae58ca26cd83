/*
 * Shows live readings from a BLE device service. It binds to OxygenBleService on resume, registers
 * a callback and starts the service once connected. Readings arrive through the callback, are
 * posted to mHandler and shown by displayResult. Connection changes swap the Bluetooth icon and
 * start or stop two workers: BeatThread posts BEAT messages at a pace set by the pulse rate to
 * flash the heart icon, and DataThread samples the latest wave value every 40 ms into Spo2View. A
 * check 15 seconds after creation toasts if no reading has arrived, and leaving while connected
 * asks for confirmation.
 */
package com.taltavel.luckbaby.oxygen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class OxygenActivity extends Activity implements View.OnClickListener {
	private ImageButton back;
	private ImageView iv_blue;
	private ImageView iv_battery;
	private ImageView iv_heart_beat;
	private TextView tv_pr;
	private TextView tv_spo2;
	private boolean isBig = false;
	private OxygenBleService mBleService = null;
	private boolean mIsBound = false;
	private SignalView fhrSignalSv = null;
	private Spo2View mSpo2View;
	/**
	 * Handed to mSpo2View in initView, so the view and this activity refer to one list.
	 */
	private LinkedList<Listener.TimeData> dataList = new LinkedList<Listener.TimeData>();
	public static final int MSG_RESULT = 1;
	public static final int BEAT = 2;
	public static final int MSG_DIS = 3;
	/**
	 * Last connection state reported by bleChangeed; while true, the back button and the Back key
	 * ask for confirmation instead of finishing.
	 */
	private boolean blueStatus;
	/**
	 * Text last shown for SpO2 and pulse rate. Both stay null until the first reading whose status
	 * is TESTING or TESTEND, and the 15-second check and BeatThread test for that null.
	 */
	private String mStringSpo2;
	private String mStringPr;
	/**
	 * stickDatas holds the last signal level and waveDatas the last wave sample; DataThread's
	 * timer reads waveDatas every 40 ms.
	 */
	private int stickDatas;
	private int waveDatas;
	private AlertDialog noteDialog;
	private MyProgressDialog mpd;
	private BeatThread beatThread;
	private DataThread dataThread;
	private BluetoothAdapter mBluetoothAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(OxygenActivity.this);
		setContentView(R.layout.activity_oxygen);
		openBT();
		initView();
		// Fires once, 15 000 ms after creation; if no reading has set mStringSpo2 by then, a
		// not-found toast is shown.
		mHandler.sendEmptyMessageDelayed(MSG_DIS, 15 * 1000);
	}

	private void openBT() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			ToastCommom.createToastConfig().ToastShow(OxygenActivity.this, null,
					getResources().getString(R.string.connect_unsupport_bt));
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() only requests that the adapter turn on, so it may still be off when binding
			// starts in onResume.
			mBluetoothAdapter.enable();
		}
	}

	private void initView() {
		tv_spo2 = (TextView) findViewById(R.id.tv_spo2);
		tv_pr = (TextView) findViewById(R.id.tv_pr);
		iv_heart_beat = (ImageView) findViewById(R.id.iv_heart_beat);
		iv_blue = (ImageView) findViewById(R.id.iv_blue);
		iv_battery = (ImageView) findViewById(R.id.iv_battery);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		fhrSignalSv = (SignalView) this.findViewById(R.id.signal_view);
		mSpo2View = (Spo2View) findViewById(R.id.fhrview);
		mSpo2View.setDataList(dataList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (blueStatus) {
				String txtString = getResources().getString(R.string.are_monitoring);
				noteDialog(txtString);
			} else {
				finish();
				ActivityUtils.exitAnim(OxygenActivity.this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds on every resume; mIsBound only records that an unbind is due in onDestroy.
		doBindService();
	}

	private void doBindService() {
		bindService(new Intent(this, OxygenBleService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	public void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Created on the main thread with the no-argument constructor, so every message, including
	 * those sent from BeatThread and from the service callback, is handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESULT:
				displayResult((Oxygen) msg.obj);
				break;
			case BEAT:
				if (isBig) {
					iv_heart_beat.setImageResource(R.drawable.heart_beat2);
				} else {
					iv_heart_beat.setImageResource(R.drawable.heart_beat1);
				}
				// Each BEAT swaps the image, so one full pulse of the icon takes two messages.
				isBig = !isBig;
				break;
			case MSG_DIS:
				// mStringSpo2 can only be null here if no reading arrived within the 15 seconds.
				if (OxygenActivity.this != null && this != null && !isFinishing()) {
					if (mStringSpo2 != null) {
						if (mpd != null) {
							mpd.dismiss();
						}
					} else {
						if (mpd != null) {
							mpd.dismiss();
						}
						String textString = getResources().getString(R.string.equipment_disconnected);
						ToastCommom.createToastConfig().ToastShow(OxygenActivity.this, null,
								getResources().getString(R.string.not_found_bluetooth));
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBleService = ((OxygenBleService.BleBinder) service).getService();
			// The callback is registered before start(), so whatever the service reports after
			// starting has a receiver in this activity.
			mBleService.setHandleVoid(mHandleToUI);
			mBleService.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBleService = null;
		}
	};

	private OxygenBleService.handleToUI mHandleToUI = new OxygenBleService.handleToUI() {
		@Override
		public void handleData(Oxygen mOxygen) {
			// Posting instead of updating directly keeps displayResult's view updates on the UI
			// thread.
			Message msg = Message.obtain();
			msg.what = MSG_RESULT;
			msg.obj = mOxygen;
			mHandler.sendMessage(msg);
		}

		@Override
		public void bleChangeed(boolean b) {
			// On disconnect, both readings reset to "---", both workers stop and the waveform is
			// cleared. On connect, a fresh DataThread starts, and a BeatThread starts only if a
			// pulse text already exists, with its rate parsed from that text.
			blueStatus = b;
			if (!blueStatus) {
				iv_blue.setImageResource(R.drawable.cure_bluetooth2);
				tv_spo2.setText("---");
				tv_pr.setText("---");
				if (beatThread != null) {
					beatThread.stopSelf();
				}
				if (dataThread != null) {
					dataThread.stopSelf();
				}
				mSpo2View.clear();
				if (OxygenActivity.this != null && this != null && !isFinishing()) {
					if (mpd != null) {
						mpd.dismiss();
					}
				}
			} else {
				if (OxygenActivity.this != null && this != null && !isFinishing()) {
					if (mpd != null) {
						mpd.dismiss();
					}
				}
				iv_blue.setImageResource(R.drawable.cure_bluetooth1);
				dataThread = new DataThread();
				dataThread.start();
				if (mStringPr != null) {
					beatThread = new BeatThread();
					beatThread.rate = Integer.parseInt(mStringPr);
					beatThread.start();
				}
			}
		}

		@Override
		public void spo2WaveData(int mWave) {
			waveDatas = mWave;
			Log.e("TAG", "mStringWave=====" + waveDatas);
		}

		@Override
		public void spo2SickData(int mStick) {
			stickDatas = mStick;
			Log.e("TAG", "mStringStick=====" + stickDatas);
			if (stickDatas == 0) {
				fhrSignalSv.setCurrentSignal(0);
			} else if (stickDatas == 1) {
				fhrSignalSv.setCurrentSignal(1);
			} else if (stickDatas == 2) {
				fhrSignalSv.setCurrentSignal(1);
			} else if (stickDatas == 3) {
				fhrSignalSv.setCurrentSignal(2);
			} else if (stickDatas == 4) {
				fhrSignalSv.setCurrentSignal(2);
			} else if (stickDatas == 5) {
				fhrSignalSv.setCurrentSignal(3);
			} else if (stickDatas == 6) {
				fhrSignalSv.setCurrentSignal(3);
			} else if (stickDatas == 7) {
				fhrSignalSv.setCurrentSignal(4);
			} else if (stickDatas == 8) {
				fhrSignalSv.setCurrentSignal(4);
			} else if (stickDatas == 9) {
				fhrSignalSv.setCurrentSignal(5);
			} else if (stickDatas == 10) {
				fhrSignalSv.setCurrentSignal(5);
			} else if (stickDatas == 11) {
				fhrSignalSv.setCurrentSignal(6);
			} else if (stickDatas == 12) {
				fhrSignalSv.setCurrentSignal(6);
			} else if (stickDatas == 13) {
				fhrSignalSv.setCurrentSignal(7);
			} else if (stickDatas == 14) {
				fhrSignalSv.setCurrentSignal(7);
			} else if (stickDatas == 15) {
				fhrSignalSv.setCurrentSignal(8);
			}
		}
	};

	/**
	 * TESTING shows "---" and TESTEND shows the numbers; a status outside both keeps the previous
	 * strings, and while both strings are still null no text is set.
	 */
	private void displayResult(Oxygen mOxygen) {
		if (mOxygen.nowStatus == Oxygen.TESTING) {
			mStringSpo2 = "---";
			mStringPr = "---";
		} else if (mOxygen.nowStatus == Oxygen.TESTEND) {
			mStringSpo2 = String.valueOf(mOxygen.spo2);
			mStringPr = String.valueOf(mOxygen.pr);
		}
		if (mStringSpo2 != null) {
			// The values are compared as text. The reading 0x9C (156) is shown as "---" rather
			// than as a number.
			if (mStringSpo2.equals("156") || mStringSpo2.equals("-100")) {
				tv_spo2.setText("---");
			} else
				tv_spo2.setText(mStringSpo2);
		}
		if (mStringPr != null) {
			if (mStringPr.equals("156") || mStringPr.equals("-100")) {
				tv_pr.setText("---");
			} else
				tv_pr.setText(mStringPr);
		}
	}

	/**
	 * Single-button dialog whose button closes it and finishes the activity; touching outside does
	 * not dismiss it. It shares the noteDialog instance with noteDialog(), so whichever was called
	 * last decides the layout.
	 */
	private void lostDialog(String text) {
		if (noteDialog == null) {
			noteDialog = new AlertDialog.Builder(this).create();
		}
		if (this != null && this != null) {
			if (!isFinishing()) {
				noteDialog.show();
			}
		}

		// The custom layout is set after show(), replacing the content the AlertDialog builds when
		// it is first shown.
		Window window = noteDialog.getWindow();
		View layout = LayoutInflater.from(OxygenActivity.this).inflate(R.layout.dialog_note, null);
		TextView noteTV = (TextView) layout.findViewById(R.id.choice_dlg_content_tv);
		Button posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
		noteTV.setText(text);
		posiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noteDialog.dismiss();
				finish();
				ActivityUtils.exitAnim(OxygenActivity.this);
			}
		});
		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		window.setContentView(layout, params);
		noteDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Confirmation dialog: the negative button only closes it, while the positive one also
	 * finishes with the exit animation. Touching outside cancels it.
	 */
	private void noteDialog(String text) {
		if (noteDialog == null) {
			noteDialog = new AlertDialog.Builder(this).create();
		}
		if (this != null && this != null) {
			if (!isFinishing()) {
				noteDialog.show();
			}
		}

		Window window = noteDialog.getWindow();
		View layout = LayoutInflater.from(OxygenActivity.this).inflate(R.layout.dialog_note_health, null);
		TextView noteTV = (TextView) layout.findViewById(R.id.choice_dlg_title_tv);
		Button posiBtn = (Button) layout.findViewById(R.id.exit_dlg_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.exit_dlg_nega_btn);
		noteTV.setText(text);
		negaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		});
		posiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noteDialog.dismiss();
				finish();
				ActivityUtils.exitAnim(OxygenActivity.this);
			}
		});
		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		window.setContentView(layout, params);
		noteDialog.setCanceledOnTouchOutside(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back first moves the task to the background, then either asks for confirmation while
			// connected or finishes. The Back key is always consumed because result stays true;
			// other keys get the default handling.
			moveTaskToBack(false);
			if (blueStatus) {
				String txtString = getResources().getString(R.string.are_monitoring);
				noteDialog(txtString);
			} else {
				finish();
				ActivityUtils.exitAnim(OxygenActivity.this);
			}
		}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is disconnected only if it ever connected. The binding is released and the
		// threads below are stopped either way.
		if (mBleService != null) {
			mBleService.isOnScreen = false;
			mBleService.disConnect();
		}
		doUnbindService();
		if (beatThread != null) {
			beatThread.stopSelf();
		}
		if (dataThread != null) {
			dataThread.stopSelf();
		}
	}

	/**
	 * Posts a BEAT message once every 33000 / rate ms using integer division: rate 66 gives 500 ms
	 * and rate 110 gives 300 ms. With a rate of 0 or below it posts every 350 ms instead. A pulse
	 * text of "156" removes pending BEAT messages rather than adding one.
	 */
	private class BeatThread extends Thread {
		private boolean isRun = true;
		private int rate;

		public BeatThread() {
		}

		@Override
		public void run() {
			while (isRun) {
				if (rate > 0) {
					try {
						Thread.sleep(33000 / rate);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mStringPr != null) {
						if (mStringPr.equals("156")) {
							mHandler.removeMessages(BEAT);
						} else
							mHandler.sendEmptyMessage(BEAT);
					} else
						mHandler.sendEmptyMessage(BEAT);
				} else {
					try {
						if (mStringPr != null) {
							if (mStringPr.equals("156")) {
								mHandler.removeMessages(BEAT);
							} else
								mHandler.sendEmptyMessage(BEAT);
						} else
							mHandler.sendEmptyMessage(BEAT);
						Thread.sleep(350);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Ends the loop once the current pass finishes and drops any BEAT messages already queued.
		 */
		public void stopSelf() {
			isRun = false;
			mHandler.removeMessages(BEAT);
		}
	}

	/**
	 * Every 40 ms, that is 25 times a second, wraps the latest waveDatas in a TimeData and hands
	 * it to both mSpo2View and a private Listener. run() only schedules the task and returns; the
	 * Timer's own thread keeps running it.
	 */
	private class DataThread extends Thread {
		Listener listener = new Listener();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				Listener.TimeData timeData = new Listener.TimeData(waveDatas, 0, 0, 0, 0, 0);
				mSpo2View.addBeat(timeData);
				listener.addBeat(timeData);
			}
		};
		Timer timer = new Timer();

		public DataThread() {
		}

		@Override
		public void run() {
			if (timer != null) {
				if (timerTask != null) {
					timer.schedule(timerTask, 0, 40);
				}
			}
		}

		/**
		 * Cancelling the Timer stops further runs, and both fields are set to null so a second
		 * call does nothing.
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
		}
	}
}
