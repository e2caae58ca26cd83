/*
 * Runs a live fetal monitoring session. It binds to a BLE or SPP Bluetooth service picked by an
 * intent extra, receives decoded FhrData through mCallback, and posts each sample to the
 * main-thread handler, which updates the readouts. A DataThread timer takes every second new
 * sample into the chart and a Listener, posts REFRESH for the high/low heart-rate checks and, in
 * online mode, feeds JSON packets to a ClientSockThread. Recording writes samples through a
 * WaveFile while a Chronometer runs; stopping closes the files and then either uploads the .fhr
 * data and .mp3 to cloud storage and updates the server record, or hands the file name to
 * RecordTocoUploadActivity. Alarm behaviour comes from the "config" preferences read in onResume
 * and is carried out by several Timers for sound and blinking, gated by the pause and mute flags.
 */
package com.taltavel.luckbaby.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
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
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Listener.TimeData;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.WaveFile;
import com.taltavel.luckbaby.bluetooth.BLEBluetoothService;
import com.taltavel.luckbaby.bluetooth.BluetoothBaseService;
import com.taltavel.luckbaby.bluetooth.SPPBluetoothService;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.FhrDataJson;
import com.taltavel.luckbaby.https.FileFormat;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.online.ClientSockThread;
import com.taltavel.luckbaby.online.IPList;
import com.taltavel.luckbaby.online.MasCtrlcmdHandler;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.MonitorTocoEcgView;
import com.taltavel.test.Test;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorTocoActivity extends Activity implements OnClickListener{

    // handler消息类型
    public static final int HIGH = 1;
    /**
     * Values for msg.what on handler. RIGHT, LEFT, REFRESH and BEAT are posted from within this
     * class to re-enable buttons, run the alarm checks and animate the heart icon.
     */
    public static final int LOW = 2;
    public static final int REFRESH = 3;
    public static final int BEAT = 4;
    public static final int LEFT = 5;
    public static final int RIGHT = 6;
    public static final int ERROR = 7;
    public static final int RECONNECT_BLUETOOTH = 8;
    public static final int CONNECT_SUCCESS = 9;
    public static final int SUCCESS = 10;
    public static final int FAIL = 11;
    public static final int MSG_SERVICE_INFOR = 12;
    public static final int MSG_DIS = 13;
    public static final int STOP_ONLINE = 14;
    /**
     * NET_ERR through FILE_EXIST are private and are sent by the upload callbacks and, for
     * NET_ERR, also by startRecord; each of them dismisses the upload progress dialog mpd when it
     * is handled.
     */
    private static final int NET_ERR = 15;
    private static final int UID_OR_PWD_ERROR = 16;
    private static final int MSG_ERRCODE_3000 = 17;
    private static final int FILE_EXIST = 18;

    /**
     * Static, so the value outlives this activity. showQueryDialog assigns uid_week_day_millis
     * here when an online recording starts and passes it to uploadNullFile as the name of the
     * empty server record.
     */
    public static String nullFileName = null;

    // UI控件
    private RelativeLayout rl_alarm_light;
    private RelativeLayout rl_alarm_text;
    private TextView timingTv, timeTv;
    private TextView fmTv, soundTv, beatTimesTv, tocoValueTv, heartRateTv;
    private TextView heartRate2Tv;
    private TextView iv_alarm_pause;
    private TextView iv_alarm_mute;
    private ImageView heartBeatIv, signalIv, batteryIv;
    private TextView fhrAlertTv;
    private TextView fhr_bpm;
    private TextView fl_fh_time_tv;
    private ImageView fl_fh_mute_tv;
    private ImageView fl_fh_volume_tv;
    private Button contorlBtn;
    private ImageButton back;
    private ImageButton beatIb;//胎动按钮
    private Button tocoReset;
    private View content;
    private MonitorTocoEcgView ecgView;
    /**
     * Both hold the preference strings "true", "false" or null (keys online_status and
     * current_status). The code rereads them from preferences before each decision instead of
     * relying on these copies.
     */
    private String onlineStatus;
    private String currentStatus;

    // 声明自定义dialog
    private MyProgressDialog dialog = null;

    // 无网络提示dialog
    private MyProgressDialog myProgressDialog;

    // 声明报警标志位
    private boolean isRunningHigh = false;
    /**
     * isRunningHigh and isRunningLow mark that the reading is out of range and its delayed alarm
     * is queued or has fired. isFHRAlarmHigh and isFHRAlarmLow stay set until the reading returns
     * to range, so REFRESH knows to stop the sound once. isAlarm tells the pause and mute releases
     * and the countdown whether to restart the alarm sound.
     */
    private boolean isRunningLow = false;
    private boolean isFHRAlarmHigh = false;
    private boolean isFHRAlarmLow = false;
    private boolean isAlarm = false;

    /**
     * Flag bytes rebuilt by dispData for every sample and stored with each recorded record.
     * status1 carries the signal level in bits 0-1, afmFlag in bit 2, fmFlag in bit 3 and tocoFlag
     * in bit 4. status2 carries device power in bits 0-2 and the four isHave flags in bits 4-7.
     */
    private byte status1 = 0;
    private byte status2 = 0;
    /**
     * Last automatic-movement flag from MSG_SERVICE_INFOR; a value of 1 counts one movement and
     * marks it on the chart.
     */
    public int afmFlag = 0;

    //第二胎心
    private RelativeLayout rl_fhr2;
    private TextView fhr2_color;
    private TextView fhr2;

    //中间宫缩图
    private RelativeLayout rl_toco;
    private TextView toco_color;
    private TextView toco;
    private Button fl_tocoreset_ib;

    //底部
    private TextView afm_color;
    private TextView afm;

    private ImageButton onlineIb;
    private TextView onlineTv;
    private TextView reconnectBlueTv;
    private TextView reconnectBlueTv1;
    private TextView batteryLowTv;
    private TextView tv_toco;

    public BluetoothDevice mBtDevice;

    // 接收记录的数据
    private byte[] fhr;

    private int heartRate = 0;//接收心率 第一个值为胎心率
    private int heartRate2 = 0;//接收第2个心率

    private int tocoWave = 0;//接收宫缩值
    private int afmWave = 0;

    /**
     * Alternated by each BEAT message to swap the two heart images.
     */
    private boolean isBig = false;

    /**
     * Set in onServiceConnected and cleared on disconnect, on back without a recording and in
     * onDestroy, so most callers test it for null first.
     */
    private BluetoothBaseService mBluetoothService = null;

    /**
     * Intent extra compared case-insensitively with "true" to choose BLEBluetoothService; any
     * other value, or none, selects SPPBluetoothService. bindBlueService and onServiceConnected
     * apply the same test.
     */
    private String isBle = null;

    // 记录监听、录制状态
    private boolean isRecord = false;
    /**
     * isListen becomes true once the service is connected (startListen), and isRecord while a
     * recording runs. stopRecord clears both, and most controls refuse to act unless isRecord is
     * set.
     */
    private boolean isListen = false;

    /**
     * Its displayed text, "MM:SS" or "H:MM:SS", is parsed back into seconds for the maximum-length
     * check in REFRESH and for the stop thresholds in onClick.
     */
    private Chronometer recordChronometer;
    private Date date;

    /**
     * usableDay is -999 when the server gave no day count. remainUpLoadTimes keeps its last value
     * when BabyApplication.remain is null.
     */
    public int usableDay;
    public int remainUpLoadTimes;
    private TextView usableDayTextTv;
    private TextView queryTextTv;
    private Button queryPosiBtn;
    private Button queryNegaBtn;

    // 声明网络判断变量
    private BatteryReceiver receiver;
    /**
     * Filled by getLevel when an online recording starts; stopRecord unregisters the listener with
     * LISTEN_NONE.
     */
    public TelephonyManager mTelephonyManager;
    public PhoneStatListener mListener;
    /**
     * Results of getNetWorkType. A connected network that is neither WIFI nor MOBILE yields -1,
     * which matches none of these.
     */
    private static final int NETWORKTYPE_WIFI = 0;
    private static final int NETWORKTYPE_4G = 1;
    private static final int NETWORKTYPE_2G = 2;
    private static final int NETWORKTYPE_NONE = 3;


    // 最大记录时间
    private int monitorMaxTime = 0x00;

    // 0： 个人模式， 1：机构模式
    private int scene = 0;

    /**
     * Index 0-3 from the toco_reset preference. onResume shows it as (0), (10), (15) or (20), and
     * the reset button passes the index unchanged to setTocoReset.
     */
    private int tocoResetValue = 0x00;

    // 手动和自动胎动的区分
    private int fmCount = 0x00;

    /**
     * Created in initData. Every recorded sample is passed to analyse, and stopRecord flushes and
     * closes it.
     */
    private WaveFile mWaveFile = null;
    /**
     * Bits ORed into marks by the movement and reset buttons. marks is sent with the next socket
     * packet and cleared afterwards.
     */
    private final static byte MARK_BEAT_SELF = (byte) (1 << 3);// 胎动标志
    private final static byte MARK_RESET = (byte) (1 << 1);// 宫缩清零

    /**
     * The chart view gets this same list through setDataList in initView.
     */
    private LinkedList<TimeData> dataList = new LinkedList<TimeData>();

    
    /**
     * A pid containing lcdoctor changes the stop threshold to 20 minutes, hides the online switch
     * and lets institutional mode record without the phone dialog.
     */
    private String pid = null;

    // 记录手动、自动胎动次数
    private int fmCounter = 0x00;
    /**
     * fmCounter counts manual taps and afmCounter automatic movements. Both are reset when
     * recording starts, and fmCount decides which one beatTimesTv shows.
     */
    private int afmCounter = 0x00;
    
    /**
     * Set from the SUCCESS bundle: "1" picks the automatic-reply message and "0" the plain upload
     * message.
     */
    public  String param = null;	//用于判断是否提示上传成功
    /**
     * Upload progress dialog. It is created on the first upload and dismissed by the success,
     * failure and error cases of handler.
     */
    private MyProgressDialog mpd = null;
    /**
     * Compact yyyyMMddHHmmss stamps. The start is taken when MSG_DIS closes the connecting dialog
     * and the stop when the exception dialog opens; their difference becomes the duration in the
     * exception log.
     */
    private String startMonitorTime = null;
    private String stopMonitorTime = null;

    /**
     * Number of pending reset taps. dispData sets the reset bit on one recorded sample per tap and
     * counts down, so three quick taps mark the next three samples.
     */
    public int tocoCounter = 0x00;

    /**
     * format gives the start time shown in timeTv. format1 produces the compact stamps that are
     * parsed back in onExceptionExitDialog.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");

    //报警与曲线设置
    private int single_double = 0;
    /**
     * curve_interval 0, 1 or 2 only changes the second-heart label here, to (0bpm), (-20bpm) or
     * (-30bpm).
     */
    private int curve_interval = 0;
    private int toco_curve = 0;
    private int afm_curve = 0;

    /**
     * Raw preference indexes read in onResume. alarm_status 1 enables alarms, and alarm_level 0, 1
     * or 2 picks light, medium or heavy prompting.
     */
    private int alarm_status = 0;
    private int alarm_level = 0;
    private int alarm_high = 0;
    private int alarm_lower = 0;
    private int alarm_delay = 0;
    private int alarm_volume = 0;

    //存储设置项对应的实际值
    private float alarmVolumeValue = 0.0f;
    /**
     * delayTimeValue is the number of DataThread samples an out-of-range reading must last before
     * level 2 switches to the heavy sound and red light: 30 when alarm_delay is 0, otherwise 60.
     * The two values after it are the bpm limits set in onResume.
     */
    private int delayTimeValue = 0;
    private int alarm_high_value = 0;
    private int alarm_lower_value = 0;

    // 声明声音池
    private SoundPool mSoundPool = null;

    // 存声音的HashMap
    private HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    /**
     * Set by MSG_SERVICE_INFOR on the main thread and cleared by the DataThread timer, so the
     * chart only takes a point after a new sample has arrived.
     */
    private boolean hasNewData = false;

    /**
     * Toggled by the DataThread each time it sees new data. A point is taken when it returns to 0,
     * which halves the sample rate.
     */
    private int fish = 0;
    /**
     * The "config" preferences. They hold the monitoring settings read in onResume and the online
     * switch state.
     */
    private SharedPreferences sp = null;

    /**
     * Set on ACTION_UP by the drag listener: true when the finger moved 5 px or less, so the click
     * handler ignores drags.
     */
    private boolean clickormove = true;
    /**
     * alarm_pause silences sound and blanks the blinkers for up to 121 s (mCountDownTimer).
     * alarm_mute stops sound and adds a mark to the alert text until it is tapped again. Pressing
     * either button clears the other.
     */
    private boolean alarm_pause = false;
    private boolean alarm_mute = false;
    /**
     * Set when the user leaves with back; RECONNECT_BLUETOOTH then skips the alarm sound.
     */
    private boolean isFinish = false;

    //定义响铃间隔时间
    private int level = 30000;	//轻度每30秒响一次 (轻度提示)
    /**
     * Sound repeat periods in ms handed to startTimer for levels 0, 1 and 2. delay is the
     * first-play delay used when a sound restarts after pause, mute or reconnect.
     */
    private int middle = 20000;	//中度每20s 响一次(中度提示)
    private int high = 10000;	//重度每10秒响一次(重度提示)
    private int delay = 10;		//一开始响铃时间(10毫秒)

    //报警持续时间
    private int delayTime = 0;

    // 实时更新数据的handler
    private Handler handler = new Handler() {
        // Main-thread handler for the screen. The Bluetooth callback, the timer threads and the
        // HTTP callbacks post here, so every view change below runs on the UI thread. Cases HIGH
        // and LOW come only from the delayed highAlarm/lowAlarm posted by REFRESH.
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIGH:
                    // With alarms on, shows the alert text and light and, unless paused or muted,
                    // restarts the repeating sound at the level's period. Level 1 restarts the
                    // light blinker at 1000 ms and level 2 at 350 ms. With alarms off, only the
                    // plain text is shown.
                    if (alarm_status == 1) {
                        fhrAlertTv.setVisibility(View.VISIBLE);
                        rl_alarm_light.setVisibility(View.VISIBLE);

                        if (!alarm_pause && !alarm_mute) {
                            if (alarm_level == 0) {
                                startTimer(0, level);// 轻度提示
                            } else if (alarm_level == 1) {
                                startTimer(0, middle);// 中度提示
                                stopTimeLight();
                                timerLight(1000);
                            } else if (alarm_level == 2) {
                                startTimer(0, high);// 重度提示
                                stopTimeLight();
                                timerLight(350);
                            }
                        }
                    } else {
                        fhrAlertTv.setVisibility(View.VISIBLE);
                        fhrAlertTv.setText(getResources().getString(R.string.high));
                    }
                    // isAlarm lets pause, mute and the countdown restart this sound later.
                    isAlarm = true;
                    break;
                case LOW:
                    // Same steps as HIGH, with the low text.
                    if (alarm_status == 1) {
                        fhrAlertTv.setVisibility(View.VISIBLE);
                        rl_alarm_light.setVisibility(View.VISIBLE);

                        if (!alarm_pause && !alarm_mute) {
                            if (alarm_level == 0) {
                                startTimer(0, level);// 轻度提示
                            } else if (alarm_level == 1) {
                                startTimer(0, middle);// 中度提示
                                stopTimeLight();
                                timerLight(1000);
                            } else if (alarm_level == 2) {
                                startTimer(0, high);// 重度提示
                                stopTimeLight();
                                timerLight(350);
                            }
                        }
                    } else {
                        fhrAlertTv.setVisibility(View.VISIBLE);
                        fhrAlertTv.setText(getResources().getString(R.string.low));
                    }
                    isAlarm = true;
                    break;
                case STOP_ONLINE:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (BabyApplication.proxyUid != null) {
                                if (mClientSockThread != null) {
                                    mClientSockThread.StartOrStopCmd("stoop_", BabyApplication.uid, BabyApplication.proxyUid, fMid);
                                }
                            }
                            if (mClientSockThread != null) {
                                mClientSockThread.setIpAndPort("0.0.0.0", 0);
                            }
                        }
                    }).start();
                    break;
                // One message arrives per FhrData from dispData. The first one closes the
                // connecting dialog and enables the record button.
                case MSG_SERVICE_INFOR:
                    //接收到数据
                    if(dialog != null) {
                        if (MonitorTocoActivity.this == null || this == null) {
                            return;
                        }
                        if (!MonitorTocoActivity.this.isFinishing()) {
                            dialog.dismiss();
                        }

                    }

                    contorlBtn.setEnabled(true);

                    // Bundle keys match those written by dispData.
                    heartRate = msg.getData().getInt("fhr1");
                    heartRate2 = msg.getData().getInt("fhr2");

                    signal = msg.getData().getInt("fhrSignal");
                    probeBattery = msg.getData().getInt("devicePower");

                    // The heart icon beats at the received rate.
                    if (beatThread == null) {
                        beatThread = new BeatThread();
                        beatThread.start();
                    }
                    // BeatThread is created on the first sample; after that, only its rate is
                    // updated.
                    beatThread.rate = heartRate;

                    tocoWave = msg.getData().getInt("toco");
                    afmWave = msg.getData().getInt("afm");
                    Log.e("TAG", "heartRate-----= "+heartRate);

                    afmFlag = msg.getData().getInt("afmFlag");

                    // Heart rates outside 30-300 bpm show the no-data text instead of the number.
                    // The raw value is still kept for the alarm check.
                    if (heartRate >= 30 && heartRate <= 300) {
                        heartRateTv.setText(Integer.toString(heartRate));
                    } else {
                        heartRateTv.setText(R.string.data_none);
                    }

                    if (heartRate2 >= 30 && heartRate2 <= 300) {
                        heartRate2Tv.setText(Integer.toString(heartRate2));
                    } else {
                        heartRate2Tv.setText(R.string.data_none);
                    }

                    // Toco is shown only within 0-100.
                    if (tocoWave <= 100 && tocoWave >= 0) {
                        tocoValueTv.setText(Integer.toString(tocoWave));
                    } else {
                        tocoValueTv.setText(R.string.data_none);
                    }

                    showSignal(signal);
                    showProbeBattery(probeBattery);

                    //不管什么模式，只要是自动的，就当做胎动（对接收到的afmFlag进行判断）
                    if (afmFlag == 1) {
                        afmCounter++;
                        // beatTimesTv shows automatic counts when fmCount is 1. In manual mode,
                        // the button handlers update it instead.
                        if (fmCount == 1) {
                            beatTimesTv.setText("" + afmCounter);
                        }
                        ecgView.addAutoBeat();
                    }
                    // Tells the DataThread that a fresh sample is ready.
                    hasNewData = true;
                    break;
                case BEAT:
                    if (isBig) {
                        heartBeatIv.setImageResource(R.drawable.heart_beat2);
                    } else {
                        heartBeatIv.setImageResource(R.drawable.heart_beat1);
                    }
                    // One BEAT toggles the image once, so a full big-small cycle takes two
                    // messages.
                    isBig = !isBig;
                    break;
                // Posted 1 s after a toco-reset tap, which limits resets to one per second.
                case RIGHT:
                    tocoReset.setEnabled(true);
                    break;
                case REFRESH:
                    // Example with alarm_high 0 (160 bpm) and alarm_lower 2 (110 bpm): 175 is high
                    // and 95 is low. 0 or 300 fall to the in-range branch, since high needs a
                    // value below 300 and low needs one above 0.
                    if (heartRate > alarm_high_value && heartRate < 300) {
                        // Switching straight from low to high cancels the pending LOW, so only one
                        // of highAlarm and lowAlarm is ever queued.
                        if (isRunningLow) {
                            isRunningLow = false;
                            handler2.removeCallbacks(lowAlarm);
                        }
                        if (!isRunningHigh) {
                            isRunningHigh = true;
                            fhrAlertTv.setVisibility(View.INVISIBLE);

                            // alarm_delay 0 waits 15 s before HIGH fires; any other setting waits
                            // 30 s. While the reading stays high, isRunningHigh blocks a second
                            // post, so the wait is not restarted.
                            if (alarm_delay == 0) {
                                handler2.postDelayed(highAlarm, 15000);
                            } else {
                                handler2.postDelayed(highAlarm, 30000);
                            }
                        }
                        // Stays true until the reading returns to range.
                        isFHRAlarmHigh = true;
                    } else if (heartRate > 0 && heartRate < alarm_lower_value) {
                        if (isRunningHigh) {
                            isRunningHigh = false;
                            handler2.removeCallbacks(highAlarm);
                        }
                        if (!isRunningLow) {
                            isRunningLow = true;
                            fhrAlertTv.setVisibility(View.INVISIBLE);

                            if (alarm_delay == 0) {
                                handler2.postDelayed(lowAlarm, 15000);
                            } else {
                                handler2.postDelayed(lowAlarm, 30000);
                            }
                        }
                        isFHRAlarmLow = true;
                    } else {
                        // Back in range: cancels both queued alarms. For each range that had been
                        // entered, it stops the sound, resets delayTime, hides the light and
                        // restarts the light blinker at 1000 ms.
                        isRunningHigh = false;
                        isRunningLow = false;
                        handler2.removeCallbacks(highAlarm);
                        handler2.removeCallbacks(lowAlarm);

                        isAlarm = false;

                        if (alarm_status == 1) {
                            if (isFHRAlarmLow) {
                                stopTimer();
                                isFHRAlarmLow = false;
                                stopTimeLight();
                                timerLight(1000);
                                delayTime = 0;
                                rl_alarm_light.setVisibility(View.INVISIBLE);
                            }
                            if (isFHRAlarmHigh) {
                                stopTimer();
                                isFHRAlarmHigh = false;
                                stopTimeLight();
                                timerLight(1000);
                                delayTime = 0;
                                rl_alarm_light.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    int minutes;
                    int seconds;
                    int elapsedSeconds;
                    // Reads the chronometer as "MM:SS" or "H:MM:SS". Example: "12:34" gives 12 * 60 + 34 = 754
                    // s. monitorMaxTime is also in seconds, and 0 disables the limit.
                    if (isRecord) {
                        String[] parts = recordChronometer.getText().toString().split(":");
                        minutes = Integer.parseInt(parts[parts.length - 2]);
                        seconds = Integer.parseInt(parts[parts.length - 1]);
                        elapsedSeconds = minutes * 60 + seconds;
                        if (parts.length == 3) {
                            elapsedSeconds += Integer.parseInt(parts[0]) * 3600;
                        }
                        if (monitorMaxTime > 0 && elapsedSeconds >= monitorMaxTime) {
                            // Zeroed before stopRecord so the length limit fires once.
                            monitorMaxTime = 0;
                            stopRecord();
                            // 获取记录的胎心音文件名称
                            RecordActivity mRecordActivity = new RecordActivity();
                            mRecordActivity.scanLocalFiles();
                            // name becomes the first scanned item's name with .mp3 cut off, and
                            // stays empty when the scan finds nothing.
                            String name = "";
                            if (mRecordActivity.mDataItems.size() > 0) {
                                name = mRecordActivity.mDataItems.get(0).getName();
                                name = name.split("\\.mp3")[0];
                            }
                            currentStatus = getCurrentStatus(MonitorTocoActivity.this);
                            onlineStatus = getSetingStatus(MonitorTocoActivity.this);
                            // Uploads at once only when both the online setting and the current
                            // switch are "true". Otherwise the file name goes to
                            // RecordTocoUploadActivity and this activity closes.
                            if (currentStatus != null && onlineStatus != null && currentStatus.equals("true") && onlineStatus.equals("true")) {
                                if (NetworkAvailableUtil.isNetworkAvailable(MonitorTocoActivity.this)) {
                                    uploadDataTo7cStart(name);
                                } else {
                                    networkError(name);
                                }
                            } else {
                                Intent intent = new Intent(MonitorTocoActivity.this, RecordTocoUploadActivity.class);
                                intent.putExtra("f_name", name);
                                MonitorTocoActivity.this.startActivity(intent);
                                MonitorTocoActivity.this.finish();
                                //添加动画效果
                                ActivityUtils.enterAnim(MonitorTocoActivity.this);
                            }
                        }
                    }
                    break;
                // Posted 10 s after a fetal-movement tap; re-enables both movement buttons.
                case LEFT:
                    beatIb.setEnabled(true);
                    movebtn.setEnabled(true);
                    break;
                case RECONNECT_BLUETOOTH:
                    // Clears the running-alarm flags and marks the link as reconnecting, which
                    // play and the light blinker read to choose the warning sound and colour.
                    isRunningHigh = false;
                    isRunningLow = false;
                    isReconnectBlue = true;

                    fhrAlertTv.setVisibility(View.GONE);
                    //中途断开蓝牙时显示无数据
                    heartRateTv.setText(R.string.data_none);
                    tocoValueTv.setText(R.string.data_none);
                    // The service is asked to reconnect. CONNECT_SUCCESS undoes the disabled
                    // buttons and the views changed below.
                    if (mBluetoothService != null) {
                        mBluetoothService.reconnectBluetooth();
                    }

                    beatIb.setEnabled(false);
                    movebtn.setEnabled(false);
                    tocoReset.setEnabled(false);

                    reconnectBlueTv.setVisibility(View.VISIBLE);
                    reconnectBlueTv.setText(getResources().getString(R.string.blue_reconnect));

                    if (batteryLowTv != null) {
                        batteryLowTv.setVisibility(View.GONE);
                    }

                    // Repeats the medium sound starting after delay (10 ms), unless the user
                    // paused, muted or is leaving.
                    if (!alarm_mute && !alarm_pause) {
                        if (!isFinish) {
                            if (alarm_status == 1) {
                                startTimer(delay, middle);
                            }
                        }
                    }

                    // Stops the alert-text blinker, which CONNECT_SUCCESS restarts at 750 ms, and
                    // blinks the light at 1000 ms. With alarms off, a plain reconnect text is
                    // shown instead.
                    if (alarm_status == 1) {
                        rl_alarm_light.setVisibility(View.VISIBLE);
                        stopTime();
                        stopTimeLight();
                        timerLight(1000);
                        isAlarm = true;
                    } else {
                        reconnectBlueTv1.setVisibility(View.VISIBLE);
                        reconnectBlueTv1.setText(getResources().getString(R.string.blue_reconnect));
                    }
                    break;
                case CONNECT_SUCCESS:
                    // A new connection replaces the DataThread, stopping the previous one first so
                    // only one sampling timer runs.
                    if (dataThread != null) {
                        dataThread.stopSelf();
                    }
                    dataThread = new DataThread();
                    dataThread.start();

                    beatIb.setEnabled(true);
                    movebtn.setEnabled(true);
                    tocoReset.setEnabled(true);

                    reconnectBlueTv.setVisibility(View.GONE);
                    reconnectBlueTv1.setVisibility(View.GONE);
                    if (exceptionDialog != null) {
                        exceptionDialog.dismiss();
                    }
                    // Clears the reconnect and low-battery flags and stops the sound, so a warning
                    // started while disconnected ends here.
                    if (alarm_status == 1) {
                        rl_alarm_light.setVisibility(View.INVISIBLE);
                        stopTimer();
                        stopTime();
                        timer(750);
                        isReconnectBlue = false;
                        isLowBattery = false;
                    }
                    break;
                case SUCCESS:
                    String upload_ok = getResources().getString(R.string.upload_ok1);
                    String upload_ok_auto = getResources().getString(R.string.upload_ok_auto);

                    Bundle bundle = new Bundle();
                    // param arrives in the bundle built by consultContent.
                    bundle = msg.getData();
                    param = bundle.getString("param");
                    if (param != null) {
                        if (param.equals("1")) {
                            showUploadSuccessDialog(upload_ok_auto);
                        } else if (param.equals("0")) {
                            showUploadSuccessDialog(upload_ok);
                        }
                    }

                    if (MonitorTocoActivity.this == null || this == null) {
                        return;
                    }
                    // The progress dialog is dismissed only while the activity is still alive.
                    if (!MonitorTocoActivity.this.isFinishing() && mpd != null) {
                        mpd.dismiss();
                    }
                    break;
                case FAIL:
                    String upload_fail = getResources().getString(R.string.online_upload_fail);
                    showUploadSuccessDialog(upload_fail);

                    if (MonitorTocoActivity.this == null || this == null) {
                        return;
                    }
                    if (!MonitorTocoActivity.this.isFinishing() && mpd != null) {
                        mpd.dismiss();
                    }
                    break;
                case MSG_DIS:
                    // probeBattery stays -1 until the first sample, so a negative value here means
                    // nothing arrived during the 15 s wait (or 20 s after a reconnect tap) and the
                    // exit dialog opens. Otherwise the connecting dialog closes and the start
                    // stamp is taken.
                    if (probeBattery >= 0) {
                        if (MonitorTocoActivity.this == null || this == null) {
                            return;
                        }
                        if (!MonitorTocoActivity.this.isFinishing() && dialog != null) {
                            dialog.dismiss();
                            date = new Date(System.currentTimeMillis());
                            if (date != null) {
                                startMonitorTime = format1.format(date);
                            }
                        }
                    } else {
                        String txt = getResources().getString(R.string.exception_exit);
                        if (MonitorTocoActivity.this == null || this == null) {
                            return;
                        }
                        if (!MonitorTocoActivity.this.isFinishing()) {
                            onExceptionExitDialog(txt);
                        }
                    }
                    break;
                case ERROR:
                    String txt = getResources().getString(R.string.exception_exit);
                    if (MonitorTocoActivity.this == null || this == null) {
                        return;
                    }
                    if (!MonitorTocoActivity.this.isFinishing()) {
                        onExceptionExitDialog(txt);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    // A fatal link error stops sampling and both sound timers, then hides the
                    // alarm views.
                    if (dataThread != null) {
                        dataThread.stopSelf();
                    }
                    stopTimer();
                    stopTimer2();
                    if (alarm_status == 1) {
                        if (fhrAlertTv != null) {
                            fhrAlertTv.setVisibility(View.INVISIBLE);
                        }
                        if (reconnectBlueTv != null) {
                            reconnectBlueTv.setVisibility(View.INVISIBLE);
                        }
                        if (batteryLowTv != null) {
                            batteryLowTv.setVisibility(View.INVISIBLE);
                        }
                        if (rl_alarm_light != null) {
                            rl_alarm_light.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case MSG_ERRCODE_3000:
                    // Sent for errcode 3000 from the record update.
                    String text1 = getResources().getString(R.string.program_exception);
                    ToastCommom.createToastConfig().ToastShow(mContext, null, text1);

                    if (MonitorTocoActivity.this == null || this == null) {
                        return;
                    }
                    if (!MonitorTocoActivity.this.isFinishing() && mpd != null) {
                        mpd.dismiss();
                    }

                    // A server program error ends the monitoring screen.
                    MonitorTocoActivity.this.finish();
                    //添加动画效果Activity从左侧移出
                    ActivityUtils.exitAnim(MonitorTocoActivity.this);
                    break;
                case UID_OR_PWD_ERROR:
                    // Sent when consultContent receives errcode 2008.
                    ToastCommom.createToastConfig().ToastShow(mContext, null, getString(R.string.please_number));

                    if (MonitorTocoActivity.this == null || this == null) {
                        return;
                    }
                    if (!MonitorTocoActivity.this.isFinishing() && mpd != null) {
                        mpd.dismiss();
                    }
                    break;
                case FILE_EXIST:
                    // Sent for errcode 2016.
                    ToastCommom.createToastConfig().ToastShow(mContext, null, getResources().getString(R.string.file_exist));

                    if (MonitorTocoActivity.this == null || this == null) {
                        return;
                    }
                    if (!MonitorTocoActivity.this.isFinishing() && mpd != null) {
                        mpd.dismiss();
                    }
                    break;
                case NET_ERR:
                    // Sent on a cloud upload failure and by startRecord without a network. It uses
                    // mContext, which connectionSocket sets on the same online path.
                    String text2 = mContext.getResources().getString(R.string.no_network);
                    ToastCommom.createToastConfig().ToastShow(mContext, null, text2);

                    if (MonitorTocoActivity.this == null || this == null) {
                        return;
                    }
                    if (!MonitorTocoActivity.this.isFinishing() && mpd != null) {
                        mpd.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Holds only the delayed highAlarm/lowAlarm. removeCallbacks can then cancel one pending alarm without
     * touching other messages.
     */
    private Handler handler2 = new Handler();
    /**
     * Runs on the main thread after its delay and only forwards to handler, so HIGH is handled in
     * one place.
     */
    private Runnable highAlarm = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(HIGH);
        }
    };

    /**
     * Forwards LOW the same way.
     */
    private Runnable lowAlarm = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(LOW);
        }
    };

    // 分析数据、清零、胎动、胎心率异常检测
    private DataThread dataThread;
    /**
     * beatThread animates the heart icon; dataLostDetector watches for lost data after a link
     * loss.
     */
    private BeatThread beatThread;
    private DataLostDetector dataLostDetector;

    //声明定时器
    private Timer mTimer = null;
    /**
     * mTimer and mTimerTask drive play() for heart-rate and reconnect alarms; mTimer2 and
     * mTimerTask2 drive the low-battery reminder.
     */
    private TimerTask mTimerTask = null;
    private Timer mTimer2 = null;
    private TimerTask mTimerTask2 = null;
    /**
     * Draggable fetal-movement button wired in initMoveBtn.
     */
    private Button movebtn;//胎动位移按钮
    /**
     * Raw press coordinates, kept so the release can be told apart as a tap or a drag.
     */
    private int downX;
    private int downY;
    /**
     * Drag bounds. screenHeight starts as the display height and is replaced by the content view's
     * measured height on the first pre-draw.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Makes that replacement happen once.
     */
    private boolean hasMeasured = false;

    /**
     * Alert-text blinker: the Timer, its task and the on/off phase toggled each tick.
     */
    private Timer timer = null;
    private TimerTask task = null;
    private boolean change = false;

    /**
     * Top-light blinker and its phase.
     */
    private Timer timerLight = null;
    private TimerTask taskLight = null;
    private boolean changeLight = false;

    /**
     * Blinker for the reconnect and low-battery texts, with its phase.
     */
    private Timer timerTechnology = null;
    private TimerTask taskTechnology = null;
    private boolean changeTechnology = false;

    //记录电池状况
    private int probeBattery = -1;
    /**
     * Probe battery levels 0-4 from the device; 0 starts the low-battery warning in
     * showProbeBattery.
     */
    private final int BATTERY0 = 0;
    private final int BATTERY1 = 1;
    private final int BATTERY2 = 2;
    private final int BATTERY3 = 3;
    private final int BATTERY4 = 4;

    /**
     * Set once per low-battery episode so the warning starts only once. Pause or mute release and
     * CONNECT_SUCCESS clear it.
     */
    private boolean isLowBattery = false;
    /**
     * True from RECONNECT_BLUETOOTH until CONNECT_SUCCESS with alarms on. While it is set, play
     * and the light blinker use the warning sound and yellow light.
     */
    private boolean isReconnectBlue = false;

    private TextView titleName;

    //记录信号强度
    private int signal;
    /**
     * Signal levels 0-3 from fhrSignal, mapped to icons by showSignal.
     */
    private final int SIGNAL_NONE = 0;
    private final int SIGNAL_LOW = 1;
    private final int SIGNAL_HIGH = 2;
    private final int SIGNAL_FULL = 3;

    //手机电量百分比
    private int percent;

    //连接蓝牙服务
    private ServiceConnection mSCon = new ServiceConnection() {
        // Clears the reference when the service goes away, so the null checks elsewhere skip
        // service calls.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
        }

        // The binder is cast to the type of the service bound in bindBlueService, chosen by the
        // same isBle test. The two tests must stay in step or the cast fails.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (isBle != null) {
                if (isBle.equalsIgnoreCase("true")) {
                    mBluetoothService = ((BLEBluetoothService.BluetoothBinder) service).getService();
                } else {
                    mBluetoothService = ((SPPBluetoothService.BluetoothBinder) service).getService();
                }
            } else {
                mBluetoothService = ((SPPBluetoothService.BluetoothBinder) service).getService();
            }

            /* set bluetooth device. */
            mBluetoothService.setBluetoothDevice(mBtDevice);
            // The callback is set after start. startListen then resets the readouts for a new
            // session.
            mBluetoothService.start();
            mBluetoothService.setCallback(mCallback);

            startListen();
        }
    };

    /**
     * Service status strings: "0" connected, "-1" lost and reconnecting with a loss watchdog, "-2"
     * reconnecting, "-3" fatal. All view work is posted to handler.
     */
    BluetoothBaseService.Callback mCallback = new BluetoothBaseService.Callback() {
        public void dispInfor(String infor) {
        }

        public void dispServiceStatus(String sta) {
            if (sta != null) {
                //连接成功
                if (sta.equals("0")) {
                    handler.sendEmptyMessage(CONNECT_SUCCESS);
                }
                //连接断开重新连接
                else if (sta.equals("-1")) {
                    handler.sendEmptyMessage(RECONNECT_BLUETOOTH);
                    // Cancels an earlier watchdog before creating a new one, so only one timer
                    // checks for lost data.
                    if (dataLostDetector != null) {
                        dataLostDetector.timer.cancel();
                    }
                    dataLostDetector = new DataLostDetector();
                    dataLostDetector.startCounter();
                }
                //连接断开再次尝试
                else if (sta.equals("-2")) {
                    handler.sendEmptyMessage(RECONNECT_BLUETOOTH);
                }
                //连接断开异常退出
                else if (sta.equals("-3")) {
                    handler.sendEmptyMessage(ERROR);
                }
            }
        }

        // Packing example: fhrSignal 2 and afmFlag 1 give status1 = 2 + 4 = 0x06; devicePower 3
        // and isHaveFhr1 1 give status2 = 3 + 0x10 = 0x13. Each field is masked after shifting, so
        // an out-of-range flag cannot spill into a neighbour's bits.
        public void dispData(FhrData data) {
            status1 = (byte) ((data.fhrSignal & 0x03) + (data.afmFlag << 2 & 0x04) + (data.fmFlag << 3 & 0x08) + (data.tocoFlag << 4 & 0x10));

            status2 = (byte) ((data.devicePower & 0x07) + (data.isHaveFhr1 << 4 & 0x10) + (data.isHaveFhr2 << 5 & 0x20) + (data.isHaveToco << 6 & 0x40) + (data.isHaveAfm << 7 & 0x80));

            // While recording, a 6-byte record of fhr1, fhr2, afm, toco, status1 and status2 is
            // built. Each value is cut to its low 8 bits, so a rate of 200 is stored as the byte
            // 0xC8.
            if (isRecord) {
                fhr = new byte[]{(byte) data.fhr1, (byte) data.fhr2, (byte) data.afm, (byte) data.toco, status1, status2};
                // One pending reset tap sets 0x10 in this record's status1 and is consumed.
                if (tocoCounter > 0) {
                    tocoCounter--;
                    fhr[4] |= 0x10;// 宫缩清零标志
                }
                if (mWaveFile != null) {// Write music to SDCard.
                    mWaveFile.analyse(fhr, false, isRecord);
                }
                // Called with the output name for every recorded sample.
                if(mBluetoothService!=null){
                    mBluetoothService.recordStart(mWaveFile.mOutputName);
                }
            }
            Log.e("TAG", "--------------------heartRate= " + (byte) data.fhr1);
            // Message.obtain reuses a pooled message. MSG_SERVICE_INFOR reads the keys fhr1, fhr2,
            // toco, afm, fhrSignal, devicePower and afmFlag.
            Message msg = Message.obtain();
            Bundle b = new Bundle();
            b.clear();
            b.putInt("fhr1", data.fhr1);
            b.putInt("fhr2", data.fhr2);
            b.putInt("toco", data.toco);
            b.putInt("afm", data.afm);
            b.putInt("fhrSignal", data.fhrSignal);
            b.putInt("devicePower", data.devicePower);

            b.putInt("isHaveFhr1", data.isHaveFhr1);
            b.putInt("isHaveToco", data.isHaveToco);
            b.putInt("isHaveAfm", data.isHaveAfm);
            b.putInt("afmFlag", data.afmFlag);

            //将数据封装成bundle传过来
            msg.setData(b);
            msg.what = MSG_SERVICE_INFOR;

            handler.sendMessage(msg);
        }
    };

    /**
     * Dialogs are built lazily on first use and reused afterwards.
     */
    private AlertDialog isStopMonitorDialog, checkOnlineDialog;
    private AlertDialog netErrorDialog;
    private AlertDialog queryRemainDialog;
    private AlertDialog exceptionDialog;
    /**
     * Parsed from the start and stop stamps when the exception dialog opens; both stay null while
     * either stamp is missing.
     */
    private Date startTime = null;
    private Date stopTime = null;

    /**
     * Null until connectionSocket runs. After that it is the base context used by toasts, the
     * query dialog layout and uploadNullFile.
     */
    private Context mContext = null;

    /**
     * Written by the socket thread through SetNetstat. sendFhrDataToPC tests it for 202, 200 and
     * 0, and DataThread stops sending when it is -1.
     */
    private int netStatus = 0;
    /**
     * "0" from FhrDataLoss makes sendFhrDataToPC resend the cached packets.
     */
    private String fhrdataStatus = null;
    /**
     * uploadNullFile sends the start command only when this is 0.
     */
    private int loginSuccess = 0;

    // 实现回调接口
    public MasCtrlcmdHandler mMasCtrlcmdHandler = new MasCtrlcmdHandler() {

        // The socket thread calls these. They only store values for sendFhrDataToPC and
        // uploadNullFile, and ResetToco does nothing.
        @Override
        public int ResetToco() {
            return 0;
        }

        @Override
        public void SetNetstat(int nStat) {
            netStatus = nStat;
        }

        @Override
        public int LoginSuccess(int errmsg) {
            loginSuccess = errmsg;

            return 0;
        }

        @Override
        public void FhrDataLoss(String data) {
            fhrdataStatus = data;
        }
    };


    /**
     * A new one is created by connectionSocket each time an online recording starts.
     */
    private ClientSockThread mClientSockThread;
    /**
     * The mid returned by uploadNullFile. It is used in the socket start and stop commands, every
     * data packet, consultContent and the .fhr header.
     */
    private String fMid = null;

    /**
     * count cycles in fours, so a packet is built on every fourth call after the first four. index
     * counts all calls, and index / 4 numbers the packets.
     */
    public int count = 0;
    public int index = 0;

    //标记位（胎动、宫缩清零）
    public int marks = 0;

    // json拼接
    public String fhrdata = null;
    /**
     * list1 gets every packet and is saved as fhrdata1. list3 gets packets built while netStatus
     * is 0 and is saved as fhrdata3.
     */
    public List<String> list1 = new ArrayList<String>();
    public List<String> list2 = new ArrayList<String>();

    public List<String> list3 = new ArrayList<String>();

    /**
     * Source .fhr, converted JSON file and audio file of the last upload attempt. consultContent
     * reuses fhrSF and fh to write the mid.
     */
    private File fhrSF = null;
    private File fhrTF = null;
    private File mp3F = null;

    /**
     * tlong is the record count from the .fhr size, fh the header read from that file, and
     * jsonFhrData the converted data kept after conversion.
     */
    private String tlong = null;
    private FhrHeader fh = null;
    private String startTimeFile = null;
    public String jsonFhrData = null;

    /**
     * Binding starts inside initData before the views exist. This works because
     * onServiceConnected, which touches views, is delivered later on the main thread, after
     * onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置4.4以上以上的状态栏透明着色
        SetTranslucentStatus.setStatusBarColor(this);

        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_monitor_toco);

        Utils.creatRecordDir();

        initData();
        if (dialog == null) {
            dialog = new MyProgressDialog(MonitorTocoActivity.this, getResources().getString(R.string.connecting));
        }
        dialog.show();
        // Gives the link 15 s. MSG_DIS then closes the dialog or, if no sample arrived, opens the
        // exit dialog.
        handler.sendEmptyMessageDelayed(MSG_DIS, 15000);

        initView();
        initMoveBtn();

        // 注册实时获取电池信息广播
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current phone battery level
        // right after registering.
        receiver = new BatteryReceiver();
        registerReceiver(receiver, filter);

    }

    private void initData() {
        // Reads the movement mode (fm_count 0 manual, 1 automatic), takes the device from the
        // intent, binds the service and creates the WaveFile; the binding completes later in
        // onServiceConnected.
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        fmCount = sp.getInt("fm_count", 0);

        // Device and BLE flag come from the starting intent; a missing device leaves mBtDevice
        // null.
        mBtDevice = getIntent().getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        isBle = getIntent().getStringExtra("android.bluetooth.device.extra.BLEMARK");

        bindBlueService();

        // The WaveFile is named after the device, or gets an empty name when no device was passed.
        if (mBtDevice != null) {
            String bluetoothName = mBtDevice.getName();
            mWaveFile = new WaveFile(this, bluetoothName);

        } else {
            mWaveFile = new WaveFile(this, new String(""));
        }
    }

    //----------------------声音循环播放-------------------
    //初始化声音池
    private void initSoundPool() {// 初始化声音池
        // Called on every onResume. The old pool is released, and the loads that follow overwrite
        // the soundMap entries used by the current level, replacing stale sound IDs.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        // Up to 10 streams on the alarm stream, so playback follows the phone's alarm volume.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 5);
    }

    // 播放声音的方法（判断模式参数）
    public void play() {
        // Runs on the mTimer thread. Level 0 plays the light sound, or the medium sound during low
        // battery or reconnect. Level 1 always plays medium. Level 2 plays the heavy sound once
        // delayTime has reached delayTimeValue with an alarm running, the medium sound for battery
        // or reconnect, and nothing otherwise.
        if (alarm_level == 0) {
            if (!isLowBattery && !isReconnectBlue) {
                mSoundPool.play(soundMap.get(0), alarmVolumeValue, alarmVolumeValue, 0, 0, 1);
            } else {
                mSoundPool.play(soundMap.get(1), alarmVolumeValue, alarmVolumeValue, 0, 0, 1);
            }
        } else if (alarm_level == 1) {
            mSoundPool.play(soundMap.get(1), alarmVolumeValue, alarmVolumeValue, 0, 0, 1);
        } else if (alarm_level == 2) {
            if (delayTime >= delayTimeValue && (isRunningHigh || isRunningLow)) {//如果不加delayTime判断，只要第一次听到是高声，后面就一直高声
                mSoundPool.play(soundMap.get(2), alarmVolumeValue, alarmVolumeValue, 0, 0, 1);
            } else if (isLowBattery || isReconnectBlue) {
                mSoundPool.play(soundMap.get(1), alarmVolumeValue, alarmVolumeValue, 0, 0, 1);
            }
        }
    }

    // alarm_delay 首次播放前的延时，value 播放间隔
    public void startTimer(int alarm_delay, int value) {
        // Reuses one Timer and replaces its task, so a call restarts the schedule rather than
        // adding a second one. The parameter alarm_delay hides the field of that name and is the
        // first-play delay in ms.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    MonitorTocoActivity.this.play();
                }
            };
        }
        if (mTimer != null && mTimerTask != null) {
            // The task repeats at a fixed delay. A cancelled Timer cannot schedule again, which is
            // why stopTimer nulls it and the next call creates a new one.
            mTimer.schedule(mTimerTask, alarm_delay, value);
        }
    }

    public void stopTimer() {
        // Cancels the Timer thread and its task; play stays silent until startTimer runs again.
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
     * 每隔一段时间播放提示音（无胎心率报警时）
     */
    public void startTimer2(int alarm_delay, int value) {
        // Same reuse and restart rules as startTimer.
        if (mTimer2 == null) {
            mTimer2 = new Timer();
        }
        if (mTimerTask2 != null) {
            mTimerTask2.cancel();
            mTimerTask2 = null;
        }
        if (mTimerTask2 == null) {
            mTimerTask2 = new TimerTask() {

                @Override
                public void run() {
                    // Stays silent while a heart-rate alarm is flagged, leaving that sound to
                    // mTimer.
                    if (!(isFHRAlarmHigh || isFHRAlarmLow)) {
                        mSoundPool.play(soundMap.get(1), alarmVolumeValue, alarmVolumeValue, 0, 0, 1);
                    }
                }
            };
        }
        if (mTimer2 != null && mTimerTask2 != null) {
            mTimer2.schedule(mTimerTask2, alarm_delay, value);
        }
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

    @SuppressLint("InflateParams")
    @Override
    protected void onResume() {
        // Rereads every setting each time the screen returns, so changed preferences apply without
        // restarting the session.
        super.onResume();

        // Pregnancy week comes from Pregnant.getTime; 45 or more is shown as "45+".
        Calendar currentCal = Calendar.getInstance();
        Calendar birCal = BabyApplication.pregnant.getCalendar();
        int[] times = Pregnant.getTime(birCal, currentCal);
        if (times[0] >= 45) {
            titleName.setText("45+");
        } else {
            titleName.setText(BabyApplication.pregnant.getTimeStr());
        }

        // 从设置中读取最大监测时间等参数
        pid = sp.getString("pid", "");
        // monitoring_the_length is in seconds, and 0 means no limit. toco_reset defaults to index
        // 1 and scene to personal mode.
        monitorMaxTime = sp.getInt("monitoring_the_length", 0);
        tocoResetValue = sp.getInt("toco_reset", 1);
        scene = sp.getInt("scene", 0);

        // Index to label: 0 gives (0), 1 gives (10), 2 gives (15), 3 gives (20). Other values
        // leave the label unchanged.
        if (tocoResetValue == 0) {
            tv_toco.setText("(" + "0" + ")");
        } else if (tocoResetValue == 1) {
            tv_toco.setText("(" + "10" + ")");
        } else if (tocoResetValue == 2) {
            tv_toco.setText("(" + "15" + ")");
        } else if (tocoResetValue == 3) {
            tv_toco.setText("(" + "20" + ")");
        }

        // 每次重新加载报警提示音
        //初始化声音池
        initSoundPool();
        // The medium sound is loaded for every level because the reconnect, low-battery and level
        // 1 paths play key 1.
        soundMap.put(1, mSoundPool.load(MonitorTocoActivity.this, R.raw.alarm_m, 1));

        //是否开启报警（0：不开启，1：开启）
        alarm_status = sp.getInt("alarm", 0);
        alarm_level = sp.getInt("alarm_level", 0);//报警等级0，1，2
        // With alarms off, all alarm views are hidden. With alarms on, each blinker is stopped
        // before being started, because timer, timerTechnology and timerLight create a new Timer
        // on every call and would otherwise leave the old one running.
        if (alarm_status == 0) {
            rl_alarm_light.setVisibility(View.GONE);
            rl_alarm_text.setVisibility(View.GONE);
            fl_fh_volume_tv.setVisibility(View.GONE);
            iv_alarm_pause.setVisibility(View.GONE);
            iv_alarm_mute.setVisibility(View.GONE);
        } else {
            stopTime();
            stopTimeTechnology();
            stopTimeLight();
            timer(750);
            timerTechnology(750);

            rl_alarm_light.setVisibility(View.INVISIBLE);
            rl_alarm_text.setVisibility(View.VISIBLE);
            fl_fh_volume_tv.setVisibility(View.VISIBLE);
            iv_alarm_pause.setVisibility(View.VISIBLE);
            iv_alarm_mute.setVisibility(View.VISIBLE);

            // Loads the level's own sound and starts the light blinker: 1000 ms for levels 0 and
            // 1, 350 ms for level 2.
            if (alarm_level == 0) {	//轻
                soundMap.put(0, mSoundPool.load(MonitorTocoActivity.this, R.raw.alarm_l, 1));
                timerLight(1000);
            } else if (alarm_level == 1) {	//中
                soundMap.put(1, mSoundPool.load(MonitorTocoActivity.this, R.raw.alarm_m, 1));
                timerLight(1000);
            } else if (alarm_level == 2) { //重

                soundMap.put(2, mSoundPool.load(MonitorTocoActivity.this, R.raw.alarm_h, 1));
                timerLight(350);
            }
        }

        // 胎心率报警线上限
        alarm_high = sp.getInt("alarm_high", 0);
        // Index to upper bpm limit: 0 gives 160, 1 gives 170, 2 gives 180, 3 gives 190. Any other
        // index keeps the earlier value.
        if (alarm_high == 0) {
            alarm_high_value = 160;
        } else if (alarm_high == 1) {
            alarm_high_value = 170;
        } else if (alarm_high == 2) {
            alarm_high_value = 180;
        } else if (alarm_high == 3) {
            alarm_high_value = 190;
        }
        // 胎心率报警线下限
        alarm_lower = sp.getInt("alarm_lower", 2);
        // Index to lower bpm limit: 0 gives 90, 1 gives 100, 2 (the default) gives 110, 3 gives
        // 120.
        if (alarm_lower == 0) {
            alarm_lower_value = 90;
        } else if (alarm_lower == 1) {
            alarm_lower_value = 100;
        } else if (alarm_lower == 2) {
            alarm_lower_value = 110;
        } else if (alarm_lower == 3) {
            alarm_lower_value = 120;
        }
        // 延时提示
        alarm_delay = sp.getInt("alarm_delay", 0);
        // Samples needed before level 2 escalates: 30 for the short delay, 60 otherwise.
        if (alarm_delay == 0) {
            delayTimeValue = 30;
        } else {
            delayTimeValue = 60;
        }
        // 报警音量
        alarm_volume = sp.getInt("alarm_volume", 0);
        // Volume 0 gives 0.2, 1 gives 0.4, and any other value 0.8. The value is used for both
        // channels in SoundPool.play.
        if (alarm_volume == 0) {	//小
            Log.e("TAG", "alarm_volume= " + alarm_volume);
            alarmVolumeValue = 0.2f;
        } else if (alarm_volume == 1) {		//中
            Log.e("TAG", "alarm_volume= " + alarm_volume);
            alarmVolumeValue = 0.4f;
        } else {		//大
            Log.e("TAG", "alarm_volume= " + alarm_volume);
            alarmVolumeValue = 0.8f;
        }

        // 判断是否开启双胎心
        single_double = sp.getInt("single_double", 0);
        curve_interval = sp.getInt("curve_interval", 0);
        // With a second heart rate shown, its label carries the offset chosen by curve_interval.
        if (single_double == 0) {	//关闭双胎心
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

        // 0：关闭宫缩曲线，1：开启宫缩曲线
        toco_curve = sp.getInt("toco", 1);
        // toco defaults to 1, so the contraction area and its reset button show unless turned off.
        if (toco_curve == 0) {
            rl_toco.setVisibility(View.GONE);
            toco_color.setVisibility(View.GONE);
            toco.setVisibility(View.GONE);
            fl_tocoreset_ib.setVisibility(View.GONE);
        } else {
            rl_toco.setVisibility(View.VISIBLE);
            toco_color.setVisibility(View.VISIBLE);
            toco.setVisibility(View.VISIBLE);
            fl_tocoreset_ib.setVisibility(View.VISIBLE);
        }

        // 0：关闭底部胎动曲线，1：开启底部胎动曲线
        afm_curve = sp.getInt("afm", 0);
        // afm defaults to 0, so the movement curve legend is hidden unless turned on.
        if (afm_curve == 0) {
            afm_color.setVisibility(View.GONE);
            afm.setVisibility(View.GONE);
        } else {
            afm_color.setVisibility(View.VISIBLE);
            afm.setVisibility(View.VISIBLE);
        }

        //获得设置里面状态
        onlineStatus = getSetingStatus(this);
        //获得当前状态
        currentStatus = getCurrentStatus(this);
        //自测模式
        if (scene == 0 && !pid.contains("lcdoctor")) {
            //有设置上网选项
            if (onlineStatus != null && onlineStatus.equals("true")) {
                // With the online option on and no saved switch state, the switch starts checked
                // and "true" is stored.
                if (currentStatus == null) {
                    //刚进来默认是勾着的
                    onlineIb.setBackgroundResource(R.drawable.online_pressed);// 实时保存状态
                    setCurrentStatus(this, "true");
                    onlineTv.setText(getResources().getString(R.string.online));
                    onlineIb.setVisibility(View.VISIBLE);
                }

                if (currentStatus != null && currentStatus.equals("true")) {
                    onlineIb.setBackgroundResource(R.drawable.online_pressed);
                    onlineTv.setText(getResources().getString(R.string.online));
                    onlineIb.setVisibility(View.VISIBLE);
                } else if (currentStatus != null && currentStatus.equals("false")) {
                    onlineIb.setBackgroundResource(R.drawable.online_normal);
                    onlineTv.setText(getResources().getString(R.string.online));
                    onlineIb.setVisibility(View.VISIBLE);
                }
            } else {
                //无设置上网选项
                onlineTv.setText("");
                onlineIb.setVisibility(View.GONE);
            }
        }else{
            //机构模式，不显示，字体不显示，状态改为false
            onlineTv.setText("");
            // Institutional mode, or a pid with lcdoctor, hides the switch and stores "false".
            // Later online checks then fail, and recordings take the offline path.
            onlineIb.setVisibility(View.GONE);
            setCurrentStatus(this, "false");
        }

        // 在线状态实时更新
        onlineIb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStatus = getCurrentStatus(MonitorTocoActivity.this); //获取在线状态
                // The switch responds only in personal mode, and the dialog text depends on the
                // current state.
                if (scene == 0) {
                    if (currentStatus != null && currentStatus.equals("true")) {
                        String online_cancel = getResources().getString(R.string.online_cancel);
                        isCheckOnlineDialog(online_cancel);
                    }
                    if (currentStatus != null && currentStatus.equals("false")) {
                        String online_choose = getResources().getString(R.string.online_choose);
                        isCheckOnlineDialog(online_choose);
                    }
                }
            }
        });
    }

    private void initMoveBtn() {
        content = getWindow().findViewById(android.R.id.content);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Screen size in pixels bounds the drag.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //获得内容区域实际高度
        ViewTreeObserver vto = content.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // 当布局绘制起来之后，回调此方法
            @Override
            public boolean onPreDraw() {
                // onPreDraw runs before every frame. The flag limits the measurement to the first
                // one, and returning true lets drawing go ahead.
                if (!hasMeasured) {
                    screenHeight = content.getMeasuredHeight();
                    hasMeasured = true; // 避免重复测量
                }
                return true;
            }
        });

        // 胎动按钮移动代码
        movebtn = (Button) findViewById(R.id.movebtn);
        // Drags the button by raw screen coordinates, clamped horizontally to the screen and
        // vertically to 200 px above the content's bottom; with a content height of 1800 px, the
        // bottom edge stops at 1600. Returning false lets the click listener still receive taps.
        movebtn.setOnTouchListener(new OnTouchListener() {
            int lastX, lastY;// 触摸点的坐标

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int ea = event.getAction();
                switch (ea) {
                    // 按下
                    case MotionEvent.ACTION_DOWN:
                        // 获取按下的坐标
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();

                        downX = lastX;
                        downY = lastY;
                        break;
                    // 移动
                    case MotionEvent.ACTION_MOVE:
                        // 获取移动后的坐标
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();

                        // 计算移动的距离
                        int offx = x - lastX;
                        int offy = y - lastY;

                        // 调用layout方法来重新放置它的位置
                        int left = v.getLeft() + offx;
                        int top = v.getTop() + offy;
                        int right = v.getRight() + offx;
                        int bottom = v.getBottom() + offy;
                        // Clamping keeps the size: when one edge is pinned, the opposite edge is
                        // recomputed from the view's width or height.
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
                        // layout moves the view directly, without changing its layout parameters.
                        v.layout(left, top, right, bottom);

                        // 并且在移动后将现在的位置作为下一次移动的起始位置
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    // 松开
                    case MotionEvent.ACTION_UP:
                        // A release within 5 px of the press on both axes counts as a tap. The
                        // touch listener runs before the click is delivered, so clickormove is
                        // current when onClick reads it.
                        if (Math.abs((int) (event.getRawX() - downX)) <= 5 && Math.abs((int) (event.getRawY() - downY)) <= 5) {
                            //点击
                            clickormove = true;
                        } else {
                            //移动
                            clickormove = false;
                        }
                        break;
                }
                return false;
            }
        });

        movebtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Unlike beatIb, this handler also locks beatIb and updates the counter only in
                // manual mode.
                if (clickormove == true) {
                    if (isRecord) {
                        marks |= MARK_BEAT_SELF; //胎动
                        fmCounter++;//胎动次数
                        if (fmCount == 0) {
                            beatTimesTv.setText(Integer.toString(fmCounter));
                        }
                        ecgView.addSelfBeat();
                        // Tells the device about a manual movement.
                        mBluetoothService.setFM();
                        beatIb.setEnabled(false);
                        movebtn.setEnabled(false);
                        Message message = new Message();
                        // LEFT re-enables both buttons after 10 s, allowing one manual
                        // movement per 10 s.
                        message.what = LEFT;
                        handler.sendMessageDelayed(message, 10000);
                    } else {
                        String msg = getResources().getString(R.string.listen_not_start);
                        ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, msg);
                    }
                }
            }
        });
    }

    //----------------------屏幕闪烁-------------------------
    private void timer(int delay) {
        // Each tick runs on the Timer thread and hops to the UI thread. Ticks alternate between
        // clearing the text and painting it for the running alarm, with one, two or three stars by
        // level, a leading mark when muted, and transparent colours when paused. Level 0 resets
        // the phase right after painting, so its text stays lit instead of blinking.
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (change) {
                            change = false;
                            if (fhrAlertTv != null) {
                                fhrAlertTv.setTextColor(Color.TRANSPARENT);
                                fhrAlertTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                            }
                        } else {
                            change = true;
                            if (alarm_status == 1) {
                                if (isRunningLow) {
                                    if (alarm_level == 0) {
                                        if (fhrAlertTv != null) {
                                            fhrAlertTv.setTextColor(getResources().getColor(R.color.black));
                                            fhrAlertTv.setBackgroundColor(0xffffff00);
                                        }

                                        if (alarm_mute) {
                                            fhrAlertTv.setText("\u221a" + "*" + getResources().getString(R.string.low));
                                        } else {
                                            fhrAlertTv.setText("*" + getResources().getString(R.string.low));
                                        }

                                        if (alarm_pause) {
                                            fhrAlertTv.setTextColor(Color.TRANSPARENT);
                                            fhrAlertTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                        change = false;
                                    } else if (alarm_level == 1) {
                                        if (fhrAlertTv != null) {
                                            fhrAlertTv.setTextColor(getResources().getColor(R.color.black));
                                            fhrAlertTv.setBackgroundColor(0xffffff00);
                                        }
                                        if (alarm_mute) {
                                            fhrAlertTv.setText("\u221a" + "**" + getResources().getString(R.string.low));
                                        } else {
                                            fhrAlertTv.setText("**" + getResources().getString(R.string.low));
                                        }

                                        if (alarm_pause) {
                                            fhrAlertTv.setTextColor(Color.TRANSPARENT);
                                            fhrAlertTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                    } else if (alarm_level == 2) {
                                        // Level 2 uses a red background (0xffff0000) instead of
                                        // yellow.
                                        if (fhrAlertTv != null) {
                                            fhrAlertTv.setTextColor(getResources().getColor(R.color.black));
                                            fhrAlertTv.setBackgroundColor(0xffff0000);
                                        }
                                        if (alarm_mute) {
                                            fhrAlertTv.setText("\u221a" + "***" + getResources().getString(R.string.low));
                                        } else {
                                            fhrAlertTv.setText("***" + getResources().getString(R.string.low));
                                        }
                                        if (alarm_pause) {
                                            fhrAlertTv.setTextColor(Color.TRANSPARENT);
                                            fhrAlertTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                    }
                                }
                            }

                            if (alarm_status == 1) {
                                if (isRunningHigh) {
                                    if (alarm_level == 0) {
                                        if (fhrAlertTv != null) {
                                            fhrAlertTv.setTextColor(getResources().getColor(R.color.black));
                                            fhrAlertTv.setBackgroundColor(0xffffff00);
                                        }

                                        if (alarm_mute) {
                                            fhrAlertTv.setText("\u221a" + "*" + getResources().getString(R.string.high));
                                        } else {
                                            fhrAlertTv.setText("*" + getResources().getString(R.string.high));
                                        }

                                        if (alarm_pause) {
                                            fhrAlertTv.setTextColor(Color.TRANSPARENT);
                                            fhrAlertTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                        change = false;
                                    } else if (alarm_level == 1) {
                                        if (fhrAlertTv != null) {
                                            fhrAlertTv.setTextColor(getResources().getColor(R.color.black));
                                            fhrAlertTv.setBackgroundColor(0xffffff00);
                                        }
                                        if (alarm_mute) {
                                            fhrAlertTv.setText("\u221a" + "**" + getResources().getString(R.string.high));
                                        } else {
                                            fhrAlertTv.setText("**" + getResources().getString(R.string.high));
                                        }
                                        if (alarm_pause) {
                                            fhrAlertTv.setTextColor(Color.TRANSPARENT);
                                            fhrAlertTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                    } else if (alarm_level == 2) {
                                        if (fhrAlertTv != null) {
                                            fhrAlertTv.setTextColor(getResources().getColor(R.color.black));
                                            fhrAlertTv.setBackgroundColor(0xffff0000);
                                        }
                                        if (alarm_mute) {
                                            fhrAlertTv.setText("\u221a" + "***" + getResources().getString(R.string.high));
                                        } else {
                                            fhrAlertTv.setText("***" + getResources().getString(R.string.high));
                                        }
                                        if (alarm_pause) {
                                            fhrAlertTv.setTextColor(Color.TRANSPARENT);
                                            fhrAlertTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

        };
        // First tick after 1 ms, then every delay ms.
        timer.schedule(task, 1L, delay);

    }


    /**
     * Cancels the blinker; the text keeps whatever colours the last tick set.
     */
    public void stopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    //---------------------顶部指示灯闪烁--------------------------
    private void timerLight(int deley) {
        // Same phase toggle for the top light. At level 0 the light stays lit when neither low
        // battery nor reconnect is set, since the phase is reset after painting; otherwise it
        // blinks. Level 1 blinks yellow. Level 2 blinks red once delayTime reaches delayTimeValue
        // with an alarm running, yellow for battery or reconnect, and stays dark otherwise. Pause
        // blanks it.
        timerLight = new Timer();
        taskLight = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (changeLight) {
                            changeLight = false;
                            rl_alarm_light.setBackgroundColor(getResources().getColor(R.color.transparent));
                        } else {
                            changeLight = true;
                            if (alarm_status == 1) {
                                if (alarm_level == 0) {
                                    if (!isLowBattery && !isReconnectBlue) {
                                        rl_alarm_light.setBackgroundColor(0xffffff00);
                                        if (alarm_pause) {        //暂停时不显示
                                            rl_alarm_light.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                        changeLight = false;
                                    } else {
                                        rl_alarm_light.setBackgroundColor(0xffffff00);
                                        if (alarm_pause) {        //暂停时不显示
                                            rl_alarm_light.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        }
                                    }
                                } else if (alarm_level == 1) {	//中

                                    rl_alarm_light.setBackgroundColor(0xffffff00);
                                    if (alarm_pause) {		//暂停时不显示
                                        rl_alarm_light.setBackgroundColor(getResources().getColor(R.color.transparent));
                                    }
                                } else if (alarm_level == 2) {	//重
                                    if (delayTime >= delayTimeValue && (isRunningHigh || isRunningLow)) {
                                        rl_alarm_light.setBackgroundColor(0xffff0000);
                                    } else if (isLowBattery || isReconnectBlue) {
                                        rl_alarm_light.setBackgroundColor(0xffffff00);
                                    }

                                    if (alarm_pause) {		//暂停时不显示
                                        rl_alarm_light.setBackgroundColor(getResources().getColor(R.color.transparent));
                                    }
                                }
                            }
                        }
                    }
                });
            }

        };

        timerLight.schedule(taskLight, 1L, deley);
    }

    public void stopTimeLight() {
        if (timerLight != null) {
            timerLight.cancel();
            timerLight = null;
        }

        if (taskLight != null) {
            taskLight.cancel();
            taskLight = null;
        }
    }

    //----------------------文字闪烁（蓝牙断开，电池过低）-----------------------
    private void timerTechnology(int deley) {
        // Blinks the reconnect and low-battery texts together; which one the user sees depends on
        // the views' visibility set elsewhere. With alarms on they get two stars, a leading mark
        // when muted and transparency when paused. With alarms off they blink as plain text.
        timerTechnology = new Timer();
        taskTechnology = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (changeTechnology) {
                            changeTechnology = false;

                            reconnectBlueTv.setTextColor(getResources().getColor(R.color.transparent));
                            reconnectBlueTv.setBackgroundColor(getResources().getColor(R.color.transparent));

                            batteryLowTv.setTextColor(getResources().getColor(R.color.transparent));
                            batteryLowTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                        } else {
                            changeTechnology = true;

                            if (alarm_status == 1) {
                                if (reconnectBlueTv != null) {
                                    reconnectBlueTv.setTextColor(getResources().getColor(R.color.black));
                                    reconnectBlueTv.setBackgroundColor(0xffffff00);
                                }

                                if (batteryLowTv != null) {
                                    batteryLowTv.setTextColor(getResources().getColor(R.color.black));
                                    batteryLowTv.setBackgroundColor(0xffffff00);
                                }

                                if (alarm_mute) {
                                    reconnectBlueTv.setText("\u221a" + "**" + getResources().getString(R.string.blue_reconnect));
                                    batteryLowTv.setText("\u221a" + "**" + getResources().getString(R.string.battery_low));
                                } else {
                                    reconnectBlueTv.setText("**" + getResources().getString(R.string.blue_reconnect));
                                    batteryLowTv.setText("**" + getResources().getString(R.string.battery_low));
                                }

                                if (alarm_pause) {
                                    reconnectBlueTv.setTextColor(Color.TRANSPARENT);
                                    reconnectBlueTv.setBackgroundColor(getResources().getColor(R.color.transparent));

                                    batteryLowTv.setTextColor(Color.TRANSPARENT);
                                    batteryLowTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                                }
                            } else {
                                reconnectBlueTv.setTextColor(getResources().getColor(R.color.black));
                                reconnectBlueTv.setText("" + getResources().getString(R.string.blue_reconnect));
                                reconnectBlueTv.setBackgroundColor(0xffffff00);

                                batteryLowTv.setTextColor(getResources().getColor(R.color.black));
                                batteryLowTv.setText("" + getResources().getString(R.string.battery_low));
                                batteryLowTv.setBackgroundColor(0xffffff00);
                            }
                        }
                    }
                });
            }
        };

        timerTechnology.schedule(taskTechnology, 1L, deley);
    }

    public void stopTimeTechnology() {
        if (timerTechnology != null) {
            timerTechnology.cancel();
            timerTechnology = null;
        }

        if (taskTechnology != null) {
            taskTechnology.cancel();
            taskTechnology = null;
        }
    }

    private void initView() {
        rl_alarm_light = (RelativeLayout) findViewById(R.id.rl_alarm_light);//屏幕闪烁提示
        rl_alarm_text = (RelativeLayout) findViewById(R.id.rl_alarm_text);//屏幕闪烁文字提示

        fhr_bpm = (TextView) findViewById(R.id.fhr_bpm);//用于显示胎心率和FHR/BPM
        // 中英显示

        if (isZh()) {
            // isZh picks the bilingual heading for Chinese locales.
            fhr_bpm.setText("胎心率 FHR/BPM");
        } else {
            fhr_bpm.setText("FHR/BPM");
        }

        onlineIb = (ImageButton) findViewById(R.id.onlineCb);
        onlineTv = (TextView) findViewById(R.id.onlineTv);
        reconnectBlueTv = (TextView) findViewById(R.id.reconnectBlueTv);
        reconnectBlueTv1 = (TextView) findViewById(R.id.reconnectBlueTv1);
        batteryLowTv = (TextView) findViewById(R.id.batteryLowTv);

        tv_toco = (TextView) findViewById(R.id.tv_tocoreset);

        titleName = (TextView) findViewById(R.id.titleName);

        back = (ImageButton) findViewById(R.id.menu_about_back_ib);

        fhrAlertTv = (TextView) findViewById(R.id.fl_fh_high_tv);
        fl_fh_time_tv = (TextView) findViewById(R.id.fl_fh_time_tv);
        fl_fh_mute_tv = (ImageView) findViewById(R.id.fl_fh_mute_tv);
        fl_fh_volume_tv = (ImageView) findViewById(R.id.fl_fh_volume_tv);
        beatTimesTv = (TextView) findViewById(R.id.fl_beat_times_tv);
        fmTv = (TextView) findViewById(R.id.tv_fm);
        beatIb = (ImageButton) findViewById(R.id.fl_beat_ib);
        tocoReset = (Button) findViewById(R.id.fl_tocoreset_ib);
        tocoValueTv = (TextView) findViewById(R.id.fl_toco_tv);
        heartRateTv = (TextView) findViewById(R.id.fl_heart_rate_tv);
        heartRate2Tv = (TextView) findViewById(R.id.fl_heart2_rate_tv);
        soundTv = (TextView) findViewById(R.id.record_sound_tv);
        heartBeatIv = (ImageView) findViewById(R.id.fl_heart_beat_iv);
        signalIv = (ImageView) findViewById(R.id.fl_signal_iv);
        batteryIv = (ImageView) findViewById(R.id.fl_battery);
        timingTv = (TextView) findViewById(R.id.fl_timing_tv);
        timeTv = (TextView) findViewById(R.id.fl_time_tv);
        ecgView = (MonitorTocoEcgView) findViewById(R.id.fl_self_ev);
        contorlBtn = (Button) findViewById(R.id.fl_contorl_btn);
        recordChronometer = (Chronometer) findViewById(R.id.chronometer);

        //第二胎心
        rl_fhr2 = (RelativeLayout) findViewById(R.id.rl_fhr2);
        fhr2_color = (TextView) findViewById(R.id.fhr2_color);
        fhr2 = (TextView) findViewById(R.id.fhr2);

        //中间宫缩图
        rl_toco = (RelativeLayout) findViewById(R.id.rl_toco);
        toco_color = (TextView) findViewById(R.id.toco_color);
        toco = (TextView) findViewById(R.id.toco);
        fl_tocoreset_ib = (Button) findViewById(R.id.fl_tocoreset_ib);

        //底部
        afm_color = (TextView) findViewById(R.id.afm_color);
        afm = (TextView) findViewById(R.id.afm);

        // The activity's onClick dispatches on which view was tapped.
        beatIb.setOnClickListener(this);
        tocoReset.setOnClickListener(this);
        contorlBtn.setOnClickListener(this);

        back.setOnClickListener(this);

        // ecgView and this activity share dataList.
        ecgView.setDataList(dataList);

        // The label shows whether movements are counted manually or automatically.
        if (fmCount == 0) {
            fmTv.setText("(" + getResources().getString(R.string.manuals) + ")");
        } else {
            fmTv.setText("(" + getResources().getString(R.string.automatic) + ")");
        }

        // 报警暂停、静音按钮
        iv_alarm_pause = (TextView) findViewById(R.id.iv_alarm_pause);
        iv_alarm_mute = (TextView) findViewById(R.id.iv_alarm_mute);
        iv_alarm_pause.setOnClickListener(this);
        iv_alarm_mute.setOnClickListener(this);
    }

    /**
     * Same BLE/SPP choice as onServiceConnected. BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    private void bindBlueService() {
        Class<?> seviceClass;
        if (isBle != null) {
            if (isBle.equalsIgnoreCase("true")) {
                seviceClass = BLEBluetoothService.class;
            } else {
                seviceClass = SPPBluetoothService.class;
            }
        } else {
            seviceClass = SPPBluetoothService.class;
        }

        bindService(new Intent(MonitorTocoActivity.this, seviceClass), mSCon, BIND_AUTO_CREATE);
    }

    /**
     * Called from onDestroy to pair with the bind made in initData.
     */
    private void unbindBluerService() {
        unbindService(mSCon);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Manual movement: sets the mark bit for the next socket packet, counts, marks the chart
        // and notifies the device, then locks the button for 10 s via LEFT.
        if (v == beatIb) {
            if (isRecord) {
                marks |= MARK_BEAT_SELF; //胎动
                fmCounter++;//胎动次数
                beatTimesTv.setText(Integer.toString(fmCounter));
                ecgView.addSelfBeat();
                mBluetoothService.setFM();
                beatIb.setEnabled(false);
                Message message = new Message();
                message.what = LEFT;
                handler.sendMessageDelayed(message, 10000);
            } else {
                String msg = getString(R.string.listen_not_start);
                ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, msg);
            }
        } else if (v == tocoReset) {
            // Toco reset: marks the chart, sends the reset index 0-3 to the device (other indexes
            // send nothing), queues one flagged recorded sample through tocoCounter, and locks the
            // button for 1 s via RIGHT.
            if (isRecord) {
                marks |= MARK_RESET;
                ecgView.addTocoReset();
                if (mBluetoothService != null) {
                    if (tocoResetValue == 0) {
                        mBluetoothService.setTocoReset(0);
                    } else if (tocoResetValue == 1) {
                        mBluetoothService.setTocoReset(1);
                    } else if (tocoResetValue == 2) {
                        mBluetoothService.setTocoReset(2);
                    } else if (tocoResetValue == 3) {
                        mBluetoothService.setTocoReset(3);
                    }
                }
                tocoCounter++;// 宫缩清零次数

                tocoReset.setEnabled(false);
                Message message = new Message();
                message.what = RIGHT;
                handler.sendMessageDelayed(message, 1000);
            } else {
                String msg = getString(R.string.listen_not_start);
                ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, msg);
            }
        } else if (v == contorlBtn) {
            // Stopping asks for confirmation, with a message chosen by elapsed time. Example:
            // "21:05" is 1265 s, above the 1200 s limit for lcdoctor users. Offline personal use
            // compares with 120 s, while online use always shows the stop note.
            if (isRecord) {
                if (pid != null && pid.contains("lcdoctor")) {
                    String[] parts = recordChronometer.getText().toString().split(":");
                    int elapsedSeconds = Integer.parseInt(parts[parts.length - 2]) * 60 + Integer.parseInt(parts[parts.length - 1]);
                    if (parts.length == 3) {
                        elapsedSeconds += Integer.parseInt(parts[0]) * 3600;
                    }

                    if (elapsedSeconds > 1200) {//超过20分钟
                        String txt = getString(R.string.monitor_stop_note);
                        showIsStopMonitorDialog(txt);
                    } else {
                        String txt = getString(R.string.monitor_completion1);
                        showIsStopMonitorDialog(txt);
                    }
                } else {
                    String[] parts = recordChronometer.getText().toString().split(":");
                    int elapsedSeconds = Integer.parseInt(parts[parts.length - 2]) * 60 + Integer.parseInt(parts[parts.length - 1]);
                    if (parts.length == 3) {
                        elapsedSeconds += Integer.parseInt(parts[0]) * 3600;
                    }

                    currentStatus = getCurrentStatus(this);
                    onlineStatus = getSetingStatus(this);
                    if (currentStatus != null && onlineStatus != null && currentStatus.equals("true") && onlineStatus.equals("true")) {
                        String txt = getString(R.string.monitor_stop_note);
                        showIsStopMonitorDialog(txt);
                    } else {
                        if (elapsedSeconds > 120) {//超过2分钟
                            String txt = getString(R.string.monitor_stop_note);
                            showIsStopMonitorDialog(txt);
                        } else {
                            String txt = getString(R.string.monitor_completion);
                            showIsStopMonitorDialog(txt);
                        }
                    }
                }
            } else {
                // Starting: personal mode records directly. Institutional mode needs an lcdoctor
                // pid or a phone number entered in the dialog, which then calls startRecord.
                if (scene == 0) {
                    startRecord();
                } else if (scene == 1) {
                    if (pid != null && pid.contains("lcdoctor")) {
                        startRecord();
                    } else {
                        showEnterPhoneDialog();
                    }
                }
            }
        } else if (v == back) {
            // While recording, back only warns; otherwise the service is cancelled and the screen
            // closes.
            if (isRecord) {
                String txtString = getResources().getString(R.string.back_note);
                showNoteDialog(txtString);
            } else {

                if (mBluetoothService != null) {
                    mBluetoothService.cancel();
                    mBluetoothService = null;
                }

                MonitorTocoActivity.this.finish();
                //添加动画效果
                ActivityUtils.exitAnim(this);
            }
            // Set in both cases, so a later reconnect does not start the alarm sound.
            isFinish = true;
        } else if (v == iv_alarm_pause) {	//按下了暂停
            // Pause toggle. Releasing stops the countdown and, if an alarm is active, restarts the
            // sound at the level's period. Setting it starts the 121 s countdown and stops both
            // sound timers.
            if (alarm_pause) {	//暂停

                alarm_pause = false;
                isLowBattery = false;
                iv_alarm_pause.setBackground(getResources().getDrawable(R.drawable.alarm_normal));
                iv_alarm_pause.setText(getResources().getString(R.string.alarm_pause));

                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    fl_fh_time_tv.setVisibility(View.GONE);
                }

                if (alarm_status == 1) {
                    if (isAlarm) {
                        if (alarm_level == 0) {
                            if (!isLowBattery && !isReconnectBlue) {
                                startTimer(delay, level);// 轻度提示
                            } else {
                                startTimer(delay, middle);
                            }
                        } else if (alarm_level == 1) {
                            startTimer(delay, middle);
                        } else if (alarm_level == 2) {
                            startTimer(delay, high);
                        }
                    }
                }
            } else {
                alarm_pause = true;
                iv_alarm_pause.setBackground(getResources().getDrawable(R.drawable.alarm_pressed));
                if (mCountDownTimer != null) {
                    mCountDownTimer.start();
                }
                if (alarm_status == 1) {
                    stopTimer();
                    stopTimer2();
                }
            }

            // Pressing pause also releases mute.
            if (alarm_mute) {
                alarm_mute = false;
                iv_alarm_mute.setBackground(getResources().getDrawable(R.drawable.alarm_normal));
                iv_alarm_mute.setText(getResources().getString(R.string.alarm_mute));
                fl_fh_mute_tv.setVisibility(View.GONE);

                fl_fh_volume_tv.setVisibility(View.VISIBLE);
                fl_fh_volume_tv.setBackground(getResources().getDrawable(R.drawable.ic_alarm_volume));
            }
        } else if (v == iv_alarm_mute) {	//按下了静音
            // Mute toggle. Releasing restores the volume icon and restarts an active alarm's
            // sound. Setting it shows the mute icon and stops both sound timers.
            if (alarm_mute) {

                alarm_mute = false;
                isLowBattery = false;
                iv_alarm_mute.setBackground(getResources().getDrawable(R.drawable.alarm_normal));
                iv_alarm_mute.setText(getResources().getString(R.string.alarm_mute));
                fl_fh_mute_tv.setVisibility(View.GONE);

                fl_fh_volume_tv.setVisibility(View.VISIBLE);
                fl_fh_volume_tv.setBackground(getResources().getDrawable(R.drawable.ic_alarm_volume));

                if (alarm_status == 1) {
                    if (isAlarm) {
                        if (alarm_level == 0) {
                            if (!isLowBattery && !isReconnectBlue) {
                                startTimer(delay, level);// 轻度提示
                            } else {
                                startTimer(delay, middle);
                            }
                        } else if (alarm_level == 1) {
                            startTimer(delay, middle);
                        } else if (alarm_level == 2) {
                            startTimer(delay, high);
                        }
                    }
                }

            } else {

                alarm_mute = true;
                iv_alarm_mute.setBackground(getResources().getDrawable(R.drawable.alarm_pressed));
                fl_fh_volume_tv.setVisibility(View.GONE);

                fl_fh_mute_tv.setVisibility(View.VISIBLE);
                fl_fh_mute_tv.setBackground(getResources().getDrawable(R.drawable.ic_alarm_mute));
                if (alarm_status == 1) {
                    stopTimer();
                    stopTimer2();
                }
            }

            // Pressing mute also releases pause and its countdown.
            if (alarm_pause) {
                alarm_pause = false;
                iv_alarm_pause.setBackground(getResources().getDrawable(R.drawable.alarm_normal));
                iv_alarm_pause.setText(getResources().getString(R.string.alarm_pause));

                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    fl_fh_time_tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Resets the readouts, the timer text and the chart for a new session.
     */
    private void startListen() {
        // Runs once per session; stopRecord clears isListen so a later call resets again.
        if (!isListen) {
            isListen = true;

            beatTimesTv.setText(Integer.toString(0));
            tocoValueTv.setText(Integer.toString(0));
            heartRateTv.setText(Integer.toString(0));
            heartRate2Tv.setText(Integer.toString(0));

            timingTv.setText(R.string.time_zero);
            ecgView.clear();
        }
    }


    private void startRecord() {
        //在线模式下先查询剩余次数，否则直接开始记录
        onlineStatus = getSetingStatus(this);
        currentStatus = getCurrentStatus(this);
        // Online: opens the socket connection and, with a network, asks the user to confirm via
        // showQueryDialog, which starts the chronometer; with no network it posts NET_ERR. Offline
        // starts directly and tells the device to start.
        if (currentStatus != null && onlineStatus != null && currentStatus.equals("true") && onlineStatus.equals("true")) {
            connectionSocket();
            if (NetworkAvailableUtil.isNetworkAvailable(this)) {
                showQueryDialog();
            } else {
                handler.sendEmptyMessage(NET_ERR);
            }
        } else {
            if (isListen && !isRecord) {
                isRecord = true;
                // The base is set so the chronometer continues from the time it shows; see
                // convertStrTimeToLong.
                recordChronometer.setBase(convertStrTimeToLong(recordChronometer.getText().toString()));
                recordChronometer.start();
                date = new Date(System.currentTimeMillis());
                timeTv.setVisibility(View.VISIBLE);
                String time = format.format(date);
                if (time != null) {
                    timeTv.setText(time);
                }
                contorlBtn.setBackgroundResource(R.drawable.ecg_run);
                contorlBtn.setText(R.string.stop_record);
                beatTimesTv.setText(Integer.toString(0));
                fmCounter = 0;
                afmCounter = 0;
                ecgView.clear();
                // Test.clean runs only with a bound service.
                if (mBluetoothService != null) {
                    Test.clean();
                }
                isRecord = true;

                // The online switch is locked for the rest of the session.
                onlineIb.setOnClickListener(null);
                onlineIb.setEnabled(false);
            }
            if (mBluetoothService != null) {
                mBluetoothService.startOrStopMonitorToHard(true);
            }
        }
    }

    /**
     * Stops the device; then, if a session is running, stops sampling, flushes the files, stops
     * the chronometer, ends the online part and cancels the link.
     */
    private void stopRecord() {
        // The device is told to stop even when no recording runs.
        if(mBluetoothService != null) {
            mBluetoothService.startOrStopMonitorToHard(false);
        }
        if (isRecord && isListen) {
            isRecord = false;
            isListen = false;

            if (dataThread != null) {
                dataThread.stopSelf();
            }

            // Writes the .fhr records still queued and closes the files; the decoder then
            // finishes the .mp3 (and removes the .wav of the same name).
            if (mWaveFile != null) {
                mWaveFile.analyse(fhr, true, false);
            }
            if (mBluetoothService != null) {
                mBluetoothService.recordFinished();
            }

            if (recordChronometer != null) {
                recordChronometer.stop();
            }

            onlineStatus = getSetingStatus(this);

            currentStatus = getCurrentStatus(this);
            // Online sessions send the stop command, clear the cached IP and stop listening to
            // signal strength.
            if (currentStatus != null && onlineStatus != null && currentStatus.equals("true") && onlineStatus.equals("true")) {
                if (mClientSockThread != null) {
                    handler.sendEmptyMessage(STOP_ONLINE);
                }
                IPList.clear(this);
                if (mTelephonyManager != null) {
                    mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
                }
            }

            // The link is cancelled at the end, so a new session needs a new connection.
            if (mBluetoothService != null) {
                mBluetoothService.cancel();
            }
        }
    }

    /**
     * Parses "MM:SS" or "H:MM:SS" into ms and returns elapsedRealtime minus that, which is the
     * base a Chronometer needs to show the same time. Example: "01:30" is 90 000 ms, so the base
     * is 90 s in the past and counting resumes at 01:30. Other formats give 0 and a base of now.
     */
    protected long convertStrTimeToLong(String strTime) {
        String[] timeArry = strTime.split(":");
        long longTime = 0;
        if (timeArry.length == 2) {
            longTime = Integer.parseInt(timeArry[0]) * 1000 * 60 + Integer.parseInt(timeArry[1]) * 1000;
        } else if (timeArry.length == 3) {
            longTime = Integer.parseInt(timeArry[0]) * 1000 * 60 * 60
                    + Integer.parseInt(timeArry[1]) * 1000 * 60
                    + Integer.parseInt(timeArry[2]) * 1000;
        }

        return SystemClock.elapsedRealtime() - longTime;
    }

    /**
     * Maps signal 0-3 to icons. Level 1 uses signal2, and anything outside 0-3 shows signal0.
     */
    private void showSignal(int signal) {
        int id;
        switch (signal) {
            case SIGNAL_NONE:
                id = R.drawable.signal0;
                break;
            case SIGNAL_LOW:
                id = R.drawable.signal2;
                break;
            case SIGNAL_HIGH:
                id = R.drawable.signal3;
                break;
            case SIGNAL_FULL:
                id = R.drawable.signal4;
                break;
            default:
                id = R.drawable.signal0;
                break;
        }
        signalIv.setImageResource(id);
    }

    /**
     * Updates the probe battery icon and starts the low-battery warning at level 0.
     */
    private void showProbeBattery(int power) {
        int id;
        switch (power) {
            // Level 0 with alarms on lights the top bar and, once per episode, shows the warning
            // text, starts the reminder sound at the medium period and starts the light blinker at
            // 1000 ms. With alarms off, a one-time note dialog appears instead.
            case BATTERY0:
                id = R.drawable.battery0;
                if (alarm_status == 1) {
                    if (rl_alarm_light != null) {
                        rl_alarm_light.setVisibility(View.VISIBLE);
                    }
                    if (!isLowBattery) {
                        isLowBattery = true;
                        batteryLowTv.setVisibility(View.VISIBLE);
                        if (alarm_status == 1) {
                            startTimer2(0, middle);
                            stopTimeLight();
                            timerLight(1000);
                        }
                    }
                } else {
                    if (!isLowBattery) {
                        isLowBattery = true;
                        String txtString = getResources().getString(R.string.low_battery_note);
                        showNoteDialog(txtString);
                    }
                }
                break;
            case BATTERY1:
                id = R.drawable.battery1;
                break;
            case BATTERY2:
                id = R.drawable.battery2;
                break;
            case BATTERY3:
                id = R.drawable.battery3;
                break;
            case BATTERY4:
                id = R.drawable.battery4;
                break;
            // Values outside 0-4, including -1 before data arrives, show the empty icon without a
            // warning.
            default:
                id = R.drawable.battery0;
                break;
        }

        batteryIv.setImageResource(id);
    }

    /***
     * 提示
     *
     * @param txt 提示内容
     */
    private void showNoteDialog(String txt) {
        // One dialog is reused. Its window content is replaced after show because AlertDialog
        // builds its own layout when first shown. Both buttons only dismiss.
        if (noteDialog == null) {
            noteDialog = new AlertDialog.Builder(this).create();
        }

        if (MonitorTocoActivity.this == null || this == null) {
            return;
        }
        if (!MonitorTocoActivity.this.isFinishing()) {
            noteDialog.show();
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

        int width = (int) getResources().getDimension(R.dimen.dialog_width);
        int height = (int) getResources().getDimension(R.dimen.dialog_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        window.setContentView(layout1, params);
        noteDialog.setCanceledOnTouchOutside(true);
    }

    //声明各种dialog所在的地方
    private AlertDialog noteDialog;
    /**
     * The positive button closes the dialog and the activity; the negative one only closes the
     * dialog.
     */
    private void showNetErrorDialog(String txt) {
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(this).create();
        }

        if (MonitorTocoActivity.this == null || this == null) {
            return;
        }
        if (!MonitorTocoActivity.this.isFinishing()) {
            netErrorDialog.show();

            Window window = netErrorDialog.getWindow();

            View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
            TextView titleTv = (TextView) layout1.findViewById(R.id.choice_dlg_title_tv);
            TextView contentTv = (TextView) layout1.findViewById(R.id.choice_dlg_content_tv);
            titleTv.setText(R.string.prompt);
            contentTv.setText(txt);

            Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
            Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);
            posiBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    netErrorDialog.dismiss();

                    MonitorTocoActivity.this.finish();
                    //添加动画效果
                    ActivityUtils.exitAnim(MonitorTocoActivity.this);
                }
            });

            negaBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    netErrorDialog.dismiss();
                }
            });

            int width = (int) getResources().getDimension(R.dimen.dialog_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;

            window.setContentView(layout1, params);
            netErrorDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Shown on fatal link errors. It stamps the stop time and parses both stamps for the log.
     * "Reconnect" shows the connecting dialog, retries and schedules MSG_DIS after 20 s. "Finish"
     * sends the exception log when a network is up, then closes the screen.
     */
    private void onExceptionExitDialog(String txt) {
        if (exceptionDialog == null) {
            exceptionDialog = new AlertDialog.Builder(this).create();
        }

        if (MonitorTocoActivity.this == null || this == null) {
            return;
        }
        if (!MonitorTocoActivity.this.isFinishing()) {
            exceptionDialog.show();
            date = new Date(System.currentTimeMillis());
            if (date != null) {
                stopMonitorTime = format1.format(date);
            }
            try {
                if (startMonitorTime != null && stopMonitorTime != null) {
                    startTime = format1.parse(startMonitorTime);
                    stopTime = format1.parse(stopMonitorTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Window window = exceptionDialog.getWindow();

            View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
            TextView titleTv = (TextView) layout1.findViewById(R.id.choice_dlg_title_tv);
            TextView contentTv = (TextView) layout1.findViewById(R.id.choice_dlg_content_tv);
            titleTv.setText(R.string.prompt);
            contentTv.setText(txt);

            Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
            Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);
            View view = layout1.findViewById(R.id.view);
            negaBtn.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);

            posiBtn.setText(R.string.reconnect);
            negaBtn.setText(R.string.finish_monitor);

            posiBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exceptionDialog != null) {
                        exceptionDialog.dismiss();
                    }

                    if (dialog == null) {
                        dialog = new MyProgressDialog(MonitorTocoActivity.this, getResources().getString(R.string.connecting));
                    }
                    dialog.show();
                    handler.sendEmptyMessageDelayed(MSG_DIS, 20000);

                    if (mBluetoothService != null) {
                        mBluetoothService.reconnectBluetooth();
                    }
                }
            });

            negaBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkAvailableUtil.isNetworkAvailable(MonitorTocoActivity.this)) {
                        if (stopTime != null && startTime != null) {
                            // Example: 3 725 000 ms gives day 0, hour 1, min 2 and s 5, so the
                            // text is "01:02:05". Under an hour the form is "MM:SS". Days are not
                            // part of the text.
                            long between = (stopTime.getTime() - startTime.getTime());

                            long day = between / (24 * 60 * 60 * 1000);
                            long hour = (between / (60 * 60 * 1000) - day * 24);
                            long min = ((between / (60 * 1000)) - day * 24 * 60 - hour * 60);
                            long s = (between / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

                            String monitorTime;

                            if (hour > 0) {
                                String hourStr, minStr, sStr;
                                if (0 <= hour && hour < 10) {
                                    hourStr = "0" + hour;
                                } else {
                                    hourStr = "" + hour;
                                }
                                if (0 <= min && min < 10) {
                                    minStr = "0" + min;
                                } else {
                                    minStr = "" + min;
                                }
                                if (0 <= s && s < 10) {
                                    sStr = "0" + s;
                                } else {
                                    sStr = "" + s;
                                }
                                monitorTime = hourStr + ":" + minStr + ":" + sStr;
                            } else {
                                String minStr, sStr;
                                if (0 <= min && min < 10) {
                                    minStr = "0" + min;
                                } else {
                                    minStr = "" + min;
                                }
                                if (0 <= s && s < 10) {
                                    sStr = "0" + s;
                                } else {
                                    sStr = "" + s;
                                }
                                monitorTime = minStr + ":" + sStr;
                            }

                            //异常日志
                            String uid = BabyApplication.uid;
                            String phoneModel = android.os.Build.MODEL;
                            String phoneRelease = android.os.Build.VERSION.RELEASE;
                            String bluetoothName = BabyApplication.mBluetoothDeviceName;
                            String bluetoothType;
                            if (isBle != null) {
                                if (isBle.equalsIgnoreCase("true")) {
                                    bluetoothType = "BLE";
                                } else {
                                    bluetoothType = "SPP";
                                }
                            } else {
                                bluetoothType = "SPP";
                            }

                            // Raw probe level and the phone percent from BatteryReceiver.
                            String probeBatteryStr = String.valueOf(probeBattery);
                            String phoneBattery = percent + "%";
                            // Reports whether the phone's Bluetooth is on; a missing adapter
                            // counts as off.
                            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            String bluetoothSwitch;
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                bluetoothSwitch = "是";
                            } else {
                                bluetoothSwitch = "否";
                            }

                            // The device field combines name and link type, for example
                            // "name(BLE)".
                            exceptionLog(uid, phoneModel, phoneRelease, bluetoothName + "(" + bluetoothType + ")", monitorTime, probeBatteryStr, phoneBattery, bluetoothSwitch);
                        }
                    }
                    if (exceptionDialog != null) {
                        exceptionDialog.dismiss();
                    }

                    MonitorTocoActivity.this.finish();
                    //添加动画效果
                    ActivityUtils.exitAnim(MonitorTocoActivity.this);
                }
            });

            int width = (int) getResources().getDimension(R.dimen.dialog_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;

            window.setContentView(layout1, params);
            exceptionDialog.setCanceledOnTouchOutside(false);
        }
    }

    //异常退出日志
    private void exceptionLog(String uid, String phoneModel, String phoneRelease, String bluetoothName, String monitorTime, String probeBattery, String phoneBattery, String bluetoothSwitch) {
        // Posts a JSON exception report with uid, type "0", source "2" and a detail array of seven
        // value/desc pairs. Neither callback updates the screen.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("type", "0");
            jsonObject.put("source", "2");
            JSONArray jsonArray = new JSONArray();
            JSONObject objdata1 = new JSONObject();
            JSONObject objdata2 = new JSONObject();
            JSONObject objdata3 = new JSONObject();
            JSONObject objdata4 = new JSONObject();
            JSONObject objdata5 = new JSONObject();
            JSONObject objdata6 = new JSONObject();
            JSONObject objdata7 = new JSONObject();
            objdata1.put("value", phoneModel);
            objdata1.put("desc", "手机型号");
            objdata2.put("value", phoneRelease);
            objdata2.put("desc", "手机系统版本号");
            objdata3.put("value", bluetoothName);
            objdata3.put("desc", "蓝牙设备号");
            objdata4.put("value", monitorTime);
            objdata4.put("desc", "监护时长");
            objdata5.put("value", probeBattery);
            objdata5.put("desc", "蓝牙设备电量");
            objdata6.put("value", phoneBattery);
            objdata6.put("desc", "手机电量");
            objdata7.put("value", bluetoothSwitch);
            objdata7.put("desc", "手机蓝牙是否打开");
            jsonArray.put(0, objdata1);
            jsonArray.put(1, objdata2);
            jsonArray.put(2, objdata3);
            jsonArray.put(3, objdata4);
            jsonArray.put(4, objdata5);
            jsonArray.put(5, objdata6);
            jsonArray.put(6, objdata7);
            jsonObject.put("detail", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ByteArrayEntity entity = null;
        try {
            // The body is UTF-8 JSON; if encoding fails, entity stays null.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        HttpUtils.addHeader();
        BabyApplication.asyncHttpClient.post(this, HttpUtils.EXCEPTION_LOG, entity, "application/json", new JsonHttpResponseHandler() {
            @SuppressLint("ShowToast")
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String jsonStr = new String(response.toString());

                String errcode;

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        errcode = jsonObject.optString("errcode");

                        if (errcode != null) {
                            if (errcode.equals("1000")) {

                            } else if (errcode.equals("1001")) {

                            } else if (errcode.equals("1002")) {

                            } else if (errcode.equals("3000")) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @SuppressLint("ShowToast")
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

        });
    }

    //机构模式下输入手机号的dialog
    private AlertDialog intputUidDialog;

    /**
     * Phone entry for institutional mode. An empty number shows a toast; otherwise the number is
     * stored in Utils.yn_phone (cleared in onDestroy) and startRecord runs.
     */
    private void showEnterPhoneDialog() {
        if (intputUidDialog == null) {
            intputUidDialog = new AlertDialog.Builder(this).create();
        }

        Window window = intputUidDialog.getWindow();

        if (MonitorTocoActivity.this == null || this == null) {
            return;
        }
        if (!MonitorTocoActivity.this.isFinishing()) {
            intputUidDialog.show();
        }

        // Setting and then clearing FLAG_ALT_FOCUSABLE_IM leaves it off, so the EditText in this
        // dialog can bring up the soft keyboard.
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        int width = (int) getResources().getDimension(R.dimen.dialog_width);
        int height = (int) getResources().getDimension(R.dimen.dialog_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_enter_phone, null);

        Button posiBtn = (Button) layout.findViewById(R.id.cnd_posi_btn);
        Button negaBtn = (Button) layout.findViewById(R.id.cnd_nega_btn);
        final EditText editTextUid = (EditText) layout.findViewById(R.id.cnd_content_et);

        window.setContentView(layout, params);

        posiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editTextUid.getText().toString().trim();

                if (TextUtils.isEmpty(phone)) {
                    String text = getResources().getString(R.string.please_input_phone_number);
                    ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, text);
                } else {
                    intputUidDialog.dismiss();

                    Utils.yn_phone = phone;
                    startRecord();
                }
            }
        });

        negaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intputUidDialog.dismiss();
                editTextUid.clearComposingText();
            }
        });

        intputUidDialog.setCanceledOnTouchOutside(false);
    }

    //停止监护的dialog
    private void showIsStopMonitorDialog(String txt) {
        // Reused dialog. Confirming stops the recording, takes the first scanned file name (null
        // when there is none) and then uploads online, reports a network error, or opens
        // RecordTocoUploadActivity. "Continue" only dismisses.
        if (isStopMonitorDialog == null) {
            isStopMonitorDialog = new AlertDialog.Builder(this).create();
        }
        isStopMonitorDialog.show();

        Window window = isStopMonitorDialog.getWindow();

        View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_stop_monitor, null);
        TextView tvTextView = (TextView) layout1.findViewById(R.id.tv);
        Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
        Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);
        tvTextView.setText(txt);
        negaBtn.setText(getString(R.string.continue_monitor));

        posiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isStopMonitorDialog.dismiss();
                stopRecord();

                RecordActivity netRecordFragment = new RecordActivity();
                netRecordFragment.scanLocalFiles();
                String fileName = null;

                if (netRecordFragment.mDataItems.size() > 0) {
                    fileName = netRecordFragment.mDataItems.get(0).name;
                    fileName = fileName.split("\\.mp3")[0];
                }

                currentStatus = getCurrentStatus(MonitorTocoActivity.this);
                onlineStatus = getSetingStatus(MonitorTocoActivity.this);
                if (currentStatus != null && onlineStatus != null && currentStatus.equals("true") && onlineStatus.equals("true")) {
                    // Online: all three buttons lose their listeners, so nothing restarts during
                    // the upload.
                    beatIb.setOnClickListener(null);
                    tocoReset.setOnClickListener(null);
                    contorlBtn.setOnClickListener(null);

                    contorlBtn.setBackgroundResource(R.drawable.btn_login_pressed);//等待录制画面
                    if (NetworkAvailableUtil.isNetworkAvailable(MonitorTocoActivity.this)) {
                        // Online with a network but no file name, no upload starts and the failure
                        // dialog is shown.
                        if (fileName != null) {
                            uploadDataTo7cStart(fileName);
                        } else {
                            handler.sendEmptyMessage(FAIL);
                        }
                    } else {
                        networkError(fileName);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.clear();
                    Intent intent = new Intent(MonitorTocoActivity.this, RecordTocoUploadActivity.class);
                    bundle.putString("f_name", fileName);
                    intent.putExtras(bundle);
                    MonitorTocoActivity.this.startActivity(intent);
                    MonitorTocoActivity.this.finish();
                    //添加动画效果
                    ActivityUtils.enterAnim(MonitorTocoActivity.this);
                }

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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        window.setContentView(layout1, params);
        isStopMonitorDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Confirms toggling the online switch.
     */
    private void isCheckOnlineDialog(String txt) {
        if (checkOnlineDialog == null) {
            checkOnlineDialog = new AlertDialog.Builder(this).create();
        }
        checkOnlineDialog.show();

        Window window = checkOnlineDialog.getWindow();

        View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
        TextView titleTv = (TextView) layout1.findViewById(R.id.choice_dlg_title_tv);
        TextView contentTv = (TextView) layout1.findViewById(R.id.choice_dlg_content_tv);
        titleTv.setText(R.string.prompt);
        contentTv.setText(txt);

        Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
        Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);
        View view = layout1.findViewById(R.id.view);
        negaBtn.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);

        posiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentStatus is read once before writing, so only one of the two branches runs
                // per tap.
                currentStatus = getCurrentStatus(MonitorTocoActivity.this); //获取在线状态
                if (currentStatus != null && currentStatus.equals("true")) {
                    onlineIb.setBackgroundResource(R.drawable.online_normal);
                    setCurrentStatus(MonitorTocoActivity.this, "false");//关闭上传
                }

                if (currentStatus != null && currentStatus.equals("false")) {
                    onlineIb.setBackgroundResource(R.drawable.online_pressed);
                    setCurrentStatus(MonitorTocoActivity.this, "true");//打开上传
                }

                checkOnlineDialog.dismiss();
            }
        });

        negaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOnlineDialog.dismiss();
            }
        });

        int width = (int) getResources().getDimension(R.dimen.dialog_width);
        int height = (int) getResources().getDimension(R.dimen.dialog_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        window.setContentView(layout1, params);
        checkOnlineDialog.setCanceledOnTouchOutside(false);
    }

    //连接socket
    private void connectionSocket() {
        //先获取设置状态、
        currentStatus = getCurrentStatus(MonitorTocoActivity.this); //获取在线状态
        // Runs only when the switch is "true". A new ClientSockThread is made on each call. Its
        // address comes from the static IPList cache or, when that is empty, from getOnlineIp,
        // which sets it on this thread object when the reply arrives. The thread starts at once
        // either way.
        if (currentStatus != null && currentStatus.equals("true")) {
            mContext = this.getBaseContext();
            mClientSockThread = new ClientSockThread(mContext);
            if (mClientSockThread != null) {
                mClientSockThread.SetInterface(mMasCtrlcmdHandler);

                if (IPList._ip == null) {
                    // 实时更新Ip地址
                    getOnlineIp();
                } else {
                    mClientSockThread.setIpAndPort(IPList._ip, IPList._Port);
                }

                // 接受消息线程
                new Thread(mClientSockThread).start();
            }
        }
    }

    //上传空文件
    @SuppressWarnings("deprecation")
    public void uploadNullFile(String uid, String pwd, String fName, long beginDate, String phoneModel, String deviceModel) {
        // Registers an empty record on the server before data is sent: timeLong "0", save "1", and
        // file names fName_fhr.json and fName.mp3. On errcode 1000 the returned mid enables
        // streaming, and with loginSuccess 0 and a proxy uid the start command goes out on a new
        // thread.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("uid", uid);
            jsonObject.put("pwd", pwd);
            jsonObject.put("beginDate", beginDate);

            jsonObject.put("save", "1");
            jsonObject.put("phoneModel", phoneModel);
            jsonObject.put("deviceModel", deviceModel);
            jsonObject.put("source", 2);
            jsonObject.put("timeLong", "0");

            jsonObject.put("fhrpath", fName + "_fhr.json");
            jsonObject.put("audioPath", fName + ".mp3");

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
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        HttpUtils.addHeader();
        BabyApplication.asyncHttpClient.post(mContext, HttpUtils.UPLOAD_URL,
                entity, "application/json",
                new JsonHttpResponseHandler() {
                    @SuppressLint("ShowToast")
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        String jsonStr = new String(response.toString());

                        String errcode;
                        String replyFlag;

                        if (jsonStr != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                errcode = jsonObject.optString("errcode");
                                replyFlag = jsonObject.optString("replyFlag");
                                // optString returns "" rather than null for a missing key, so
                                // errcode is never null after a reply arrives. A missing mid
                                // leaves fMid null.
                                fMid = jsonObject.optString("mid", null);

                                if (errcode != null) {
                                    if (errcode.equals("1000")) {
                                        if (fMid != null && loginSuccess == 0) {
                                            if (BabyApplication.proxyUid != null) {
                                                if (mClientSockThread != null) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mClientSockThread.StartOrStopCmd("start_", BabyApplication.uid, BabyApplication.proxyUid, fMid);
                                                        }
                                                    }).start();
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @SuppressLint("ShowToast")
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                    }

                });
    }

    public boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();

        // True for the zh language code.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    //----------------------socket上传数据给PC-------------------------------
    private void sendFhrDataToPC(int heartRate1, int heartRate2, int tocoWave, int mark, int probeBattery, int signal) {
        {
            //将数据封装成json格式
            if (count >= 4) {
                // Called twice per DataThread sample. count is tested before it is incremented, so
                // the first packet comes on the fifth call (index 4, packet 1) and another follows
                // every four calls (index 8, packet 2); that is one packet per two samples.
                // Packets need a proxy uid and the socket thread.
                if (BabyApplication.proxyUid != null) {
                    //次数统计
                    if (mClientSockThread != null) {
                        fhrdata = mClientSockThread.MakeFhrDataJson(BabyApplication.uid, BabyApplication.proxyUid, fMid,
                                index / 4, heartRate1, heartRate2, tocoWave, mark, probeBattery, signal);
                    }
                }

                // Every packet is added to list1, and the whole list is saved as fhrdata1, so the
                // cache grows over the session.
                if (fhrdata != null) {
                    list1.add(fhrdata);
                    String list1Str = IPList.listToString(list1);
                    IPList.putStringValue(this, "fhrdata1", list1Str);
                }

                //1.网络恢复后补发缓存数据
                if (netStatus == 202) {
                    // After SetNetstat(202) the cached packets are resent once; setting -2 stops a
                    // repeat until the socket reports again.
                    String getList1 = IPList.getStringValue(this, "fhrdata1", "");
                    List<String> strList1 = IPList.stringToList(getList1);

                    for (int i = 0; i < strList1.size(); i++) {
                        String dataStr = strList1.get(i);
                        if (mClientSockThread != null) {
                            if (dataStr != null) {
                                mClientSockThread.writeLossDatas(dataStr);
                            }
                        }
                    }
                    netStatus = -2;
                }

                //2.数据丢失时补发
                if (fhrdataStatus != null && fhrdataStatus.equals("0")) {
                    // Resends after a loss report only when fhrdata3 holds more than one packet
                    // and netStatus is 200, then drops fhrdata3.
                    String getList3 = IPList.getStringValue(this, "fhrdata3", "");
                    List<String> strList3 = IPList.stringToList(getList3);

                    if (strList3.size() > 1) {
                        String getList1 = IPList.getStringValue(this, "fhrdata1", "");
                        List<String> strList1 = IPList.stringToList(getList1);

                        if (netStatus == 200) {
                            for (int i = 0; i < strList1.size(); i++) {
                                String dataStr = strList1.get(i);
                                if (mClientSockThread != null) {
                                    if (dataStr != null) {
                                        mClientSockThread.writeLossDatas(dataStr);
                                    }
                                }
                            }
                            IPList.remove(this, "fhrdata3");
                        }
                    }
                }

                // Packets built while netStatus is 0 are also kept in list3 and saved as fhrdata3.
                if (fhrdata != null && netStatus == 0) {
                    list3.add(fhrdata);
                    String list3Str = IPList.listToString(list3);
                    IPList.putStringValue(this, "fhrdata3", list3Str);
                }

                // marks is cleared with each four-call cycle, so a movement or reset mark travels
                // in one packet.
                count = 0;
                marks = 0;
            }

            count++;
            index++;
        }
    }

    /**
     * Shows the upload-failed dialog and locks the control button. For header version 2 or later
     * with a known mid, it writes the mid with an "online" suffix into the .fhr header.
     */
    private void networkError(String fName) {
        String txt = getResources().getString(R.string.online_upload_fail);//上传失败
        if (MonitorTocoActivity.this == null || this == null) {
            return;
        }
        if (!MonitorTocoActivity.this.isFinishing()) {
            showNetErrorDialog(txt);
        }

        contorlBtn.setOnClickListener(null);//暂停也禁止。
        //未上传成功的文件在文件头写入带online后缀的mid
        fhrSF = new File(HttpUtils.DATA_FILE_PATH + fName + ".fhr"); //源文件

        //更新fhr版本信息
        fh = new FhrHeader();
        fh.readFromFile(fhrSF);

        if (fh.getVersion() >= 2 && fhrSF != null) {
            if (fMid != null) {
                fh.writeMid(fhrSF, fMid + "online");
            }
        }
    }


    //----------------------在线上传数据文件-------------------------------
    public void uploadDataTo7cStart(String fName) {
        // Rechecks the network. With one, it shows the upload dialog and starts uploadDataTo7c;
        // without one, it shows a toast and closes both dialogs.
        if (NetworkAvailableUtil.isNetworkAvailable(MonitorTocoActivity.this)) {
            if (mpd == null) {
                mpd = new MyProgressDialog(MonitorTocoActivity.this, getResources().getString(R.string.uploading));
            }
            if (MonitorTocoActivity.this == null || this == null) {
                return;
            }
            if (!MonitorTocoActivity.this.isFinishing()) {
                mpd.show();
                uploadDataTo7c(fName);
            }
        } else {//网络没连接
            String text = getResources().getString(R.string.no_network);
            ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, text);

            if (MonitorTocoActivity.this == null || this == null) {
                return;
            }
            if (!MonitorTocoActivity.this.isFinishing()) {
                //取消无网络弹窗
                if (myProgressDialog != null) {
                    myProgressDialog.dismiss();
                }
                //取消上传弹窗
                if (mpd != null) {
                    mpd.dismiss();
                }
            }

        }
    }

    //将数据上传至7牛,文件名
    private void uploadDataTo7c(final String fName) {
        // The upload chain: convert the .fhr into a JSON file, read its header, get a cloud token,
        // upload the JSON, then the .mp3, then update the record with consultContent. A failure in
        // either upload posts NET_ERR; a bad token reply or a failed token request posts FAIL.
        mp3F = new File(HttpUtils.DATA_FILE_PATH + fName + ".mp3");// 音频文件
        if (mp3F != null) {
            fhrSF = new File(HttpUtils.DATA_FILE_PATH + fName + ".fhr"); //源文件
            if (fhrSF != null) {
                fhrTF = FileFormat.fhrFileCreat(fName);//转换文件
                if (fhrTF != null) {
                    FileFormat.fhrFileFormatConversion(fhrTF, fhrSF);
                    jsonFhrData = FhrDataJson.fhrData;

                    //读取版本信息
                    fh = new FhrHeader();
                    fh.readFromFile(fhrSF);

                    // Header version 1 or later gives the record count: bytes after the header
                    // divided by 24. Example: 24 000 data bytes give tlong "1000".
                    if (fh.getVersion() >= 1) {
                        //3.操作机器码
                        String bluetycName = String.valueOf(fh.bluetoothName, 0, fh.bluetoothNameLength);
                        //4.对时间进行换算 start time
                        startTimeFile = String.valueOf(fh.startTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdf.format(new java.sql.Date(Long.parseLong(startTimeFile)));
                        //5.时间长度 time long
                        tlong = String.valueOf((fhrSF.length() - FhrHeader.LENGTH) / 24);
                    }

                    HttpUtils.addHeader();
                    BabyApplication.asyncHttpClient.get(getApplicationContext(), HttpUtils.GET_7C_TOKEN_URL,
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String result;
                                    String errcode;
                                    String tokenStr;
                                    try {
                                        result = new String(responseBody, "UTF-8");
                                        if (result != null) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                errcode = jsonObject.optString("errcode");
                                                if (errcode != null) {
                                                    if (errcode.equals("1000")) {
                                                        //1.读取七牛云token
                                                        tokenStr = jsonObject.optString("token");
                                                        // Upload settings come from HttpUtils.qiniuConfig,
                                                        // and the same token serves both uploads.
                                                        final UploadManager uploadManager = new UploadManager(HttpUtils.qiniuConfig());
                                                        //2.上传胎心数据
                                                        uploadManager.put(fhrTF, fName + "_fhr.json", tokenStr, new UpCompletionHandler() {
                                                            @Override
                                                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                                                // The audio upload starts only after the data file
                                                                // has succeeded.
                                                                if (info.error == null) {
                                                                    //3.上传声音
                                                                    uploadManager.put(mp3F, fName + ".mp3", tokenStr, new UpCompletionHandler() {
                                                                        @Override
                                                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                                                            //4.更新记录
                                                                            if (info.error == null) {
                                                                                // consultContent sends the mid from uploadNullFile
                                                                                // and the record count.
                                                                                consultContent(BabyApplication.uid, BabyApplication.pwd, fMid, tlong);
                                                                            } else {//声音没上传成功
                                                                                handler.sendEmptyMessage(MonitorTocoActivity.NET_ERR);
                                                                            }
                                                                        }
                                                                    }, null);
                                                                } else {//胎心数据没上传成功
                                                                    handler.sendEmptyMessage(MonitorTocoActivity.NET_ERR);
                                                                }
                                                            }
                                                        }, null);
                                                    } else {
                                                        handler.sendEmptyMessage(MonitorTocoActivity.FAIL);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                handler.sendEmptyMessage(MonitorTocoActivity.FAIL);
                                            }
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    //7牛token读取失败
                                    //上传失败
                                    handler.sendEmptyMessage(MonitorTocoActivity.FAIL);
                                }
                            });
                }
            }
        }
    }

    //更新上传记录
    @SuppressWarnings("deprecation")
    private void consultContent(String uid, String pwd, String mid, String timeLong) {
        // Posts form fields uid, pwd, mid, stat "1", an empty enquire and timeLong, plus the
        // language. errcode 1000 posts SUCCESS and writes the mid into the .fhr header. 2008, 2016
        // and 3000 post their own messages. Any other code, a parse error or a failed request
        // posts FAIL.
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("pwd", pwd);
        params.put("mid", mid);
        params.put("stat", "1");
        params.put("enquire", "");
        params.put("timeLong", timeLong);

        if (isZh()) {
            params.put("language", "zh-cn");
        } else {
            params.put("language", "en-us");
        }

        HttpUtils.addHeader();
        BabyApplication.asyncHttpClient.post(HttpUtils.UPDATE_RECORD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody);
                String errcode;
                String replyFlag;
                try {
                    if (jsonStr != null) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        errcode = jsonObject.optString("errcode");
                        replyFlag = jsonObject.optString("replyFlag");
                        if (errcode != null) {
                            if (errcode.equals("1000")) {
                                //1.上传成功
                                Message msg = new Message();
                                msg.what = MonitorTocoActivity.SUCCESS;
                                Bundle bundle = new Bundle();
                                // replyFlag "1" chooses the automatic-reply message; any other
                                // value chooses the plain one.
                                if (replyFlag != null && replyFlag.equals("1")) {
                                    bundle.putString("param", "1");
                                } else {
                                    bundle.putString("param", "0");
                                }
                                msg.setData(bundle);
                                handler.sendMessage(msg);

                                //向原文件里写数据
                                if (fh.getVersion() >= 2 && fhrSF != null) {
                                    // Writes the plain mid into the header that uploadDataTo7c
                                    // read for this upload, for header version 2 or later.
                                    if (fMid != null) {
                                        fh.writeMid(fhrSF, fMid);
                                    }
                                }

                            } else if (errcode.equals("2008")) {          //2.用户信息错误 2008
                                handler.sendEmptyMessage(MonitorTocoActivity.UID_OR_PWD_ERROR);
                            } else if (errcode.equals("2016")) {          //2.文件已经存在  2016
                                handler.sendEmptyMessage(MonitorTocoActivity.FILE_EXIST);
                            } else if (errcode.equals("3000")) {          //3.程序异常
                                handler.sendEmptyMessage(MonitorTocoActivity.MSG_ERRCODE_3000);
                            } else {
                                handler.sendEmptyMessage(MonitorTocoActivity.FAIL);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MonitorTocoActivity.FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.sendEmptyMessage(MonitorTocoActivity.FAIL);
            }

        });
    }

    /**
     * Used for success and failure alike; its only button closes the dialog and the activity.
     */
    public void showUploadSuccessDialog(String txt) {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this).create();
        }
        if (MonitorTocoActivity.this == null || this == null) {
            return;
        }
        if (!MonitorTocoActivity.this.isFinishing()) {
            mAlertDialog.show();
            Window window = mAlertDialog.getWindow();
            View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
            TextView contentTv = (TextView) layout1.findViewById(R.id.choice_dlg_content_tv);
            contentTv.setText(txt);

            Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
            posiBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MonitorTocoActivity.this.finish();
                    ActivityUtils.exitAnim(MonitorTocoActivity.this);

                    mAlertDialog.dismiss();
                }
            });

            int width = (int) getResources().getDimension(R.dimen.dialog_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_height);//dialog的宽和高
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;

            window.setContentView(layout1, params);
            mAlertDialog.setCanceledOnTouchOutside(false);
        }
    }

    private AlertDialog mAlertDialog;

    //设置当前状态下的值
    public void setCurrentStatus(Context context, String value) {
        // commit writes synchronously, so getCurrentStatus sees the value right away.
        SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("current_status", value);
        editor.commit();
    }

    //获取当前状态下的值  true=勾   false=不勾
    public String getCurrentStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Null when the switch was never stored; onResume treats null as the first entry.
        String value = preferences.getString("current_status", null);

        return value;
    }

    //获取设置状态的值
    public String getSetingStatus(Context context) {
        // Read-only in this class; null when the key is not set.
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String value = preferences.getString("online_status", null);

        return value;
    }

    //获取网络类型
    public int getNetWorkType(Context context) {
        // WIFI gives 0; MOBILE gives 1 for LTE, otherwise 2; no connection gives 3; any other
        // connected type gives -1.
        int mNetWorkType = -1;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            String type = networkInfo.getTypeName();
            if (type.equalsIgnoreCase("WIFI")) {
                mNetWorkType = NETWORKTYPE_WIFI;
            } else if (type.equalsIgnoreCase("MOBILE")) {
                mNetWorkType = isFastMobileNetwork(context) ? NETWORKTYPE_4G : NETWORKTYPE_2G;
            }
        } else {
            mNetWorkType = NETWORKTYPE_NONE;
        }

        return mNetWorkType;
    }

    private boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only LTE counts as fast.
        return telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: the phone number, the service binding and link, the battery receiver,
        // the sound pool, the five timers, both threads, the loss watchdog and the pause
        // countdown.
        Utils.yn_phone = null;
        unbindBluerService();

        if (mBluetoothService != null) {
            mBluetoothService.cancel();
            mBluetoothService = null;
        }

        unregisterReceiver(receiver);

        if (mSoundPool != null) {
            mSoundPool.release();
        }

        stopTime();
        stopTimeLight();
        stopTimer();
        stopTimer2();
        stopTimeTechnology();
        if (beatThread != null) {
            beatThread.stopSelf();
        }
        if (dataThread != null) {
            dataThread.stopSelf();
        }
        if (dataLostDetector != null) {
            dataLostDetector.timer.cancel();
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /******* [start] 网络信号值切换释放dialog msg Listener ********/

    //获得网络状况
    public void getLevel() {
        // Registers for signal-strength changes when an online recording starts; each change
        // rechecks the network type.
        mTelephonyManager = (TelephonyManager) MonitorTocoActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
        mListener = new PhoneStatListener();
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private class PhoneStatListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // No network shows a reusable "no network" dialog, and any known type dismisses it. A
            // result of -1 changes nothing.
            int netWorkType = getNetWorkType(MonitorTocoActivity.this);

            switch (netWorkType) {
                case NETWORKTYPE_WIFI:
                    if (myProgressDialog != null) {
                        myProgressDialog.dismiss();
                    }

                    break;
                case NETWORKTYPE_4G:
                    if (myProgressDialog != null) {
                        myProgressDialog.dismiss();
                    }

                    break;
                case NETWORKTYPE_2G:
                    if (myProgressDialog != null) {
                        myProgressDialog.dismiss();
                    }

                    break;
                case NETWORKTYPE_NONE:
                    if (myProgressDialog == null) {
                        String text = getResources().getString(R.string.no_network);
                        myProgressDialog = new MyProgressDialog(MonitorTocoActivity.this, text);
                    }

                    myProgressDialog.show();
                    break;
            }

        }
    }

    //查询剩余上传次数与可用天数
    private void showQueryDialog() {
        // Reads remaining uploads and usable days from BabyApplication. A missing or "null" day
        // count becomes -999, which hides the day line and leaves the upload count as the only
        // limit.
        if (BabyApplication.remain != null) {
            remainUpLoadTimes = Integer.parseInt(BabyApplication.remain);
        }
        if (BabyApplication.usableDay != null && !BabyApplication.usableDay.equals("null")) {
            usableDay = Integer.parseInt(BabyApplication.usableDay);
        } else {
            usableDay = -999;
        }

        // The dialog and its views are built once; later calls only refresh the two texts and show
        // it again.
        if (queryRemainDialog == null) {
            queryRemainDialog = new AlertDialog.Builder(this).create();
            queryRemainDialog.setView(new EditText(this));

            if (MonitorTocoActivity.this == null || this == null) {
                return;
            }
            if (!MonitorTocoActivity.this.isFinishing()) {
                queryRemainDialog.show();
                View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_online_query_remain, null);
                queryTextTv = (TextView) layout.findViewById(R.id.query_dlg_text);
                usableDayTextTv = (TextView) layout.findViewById(R.id.query_dlg_text_usableDay);

                queryPosiBtn = (Button) layout.findViewById(R.id.query_dlg_posi_btn);
                queryNegaBtn = (Button) layout.findViewById(R.id.query_dlg_nega_btn);
                if (usableDay == -999) {
                    usableDayTextTv.setVisibility(View.GONE);
                }
                String textStr = getResources().getString(R.string.query_remain_number);
                queryTextTv.setText(String.format(textStr, remainUpLoadTimes));
                String text = getResources().getString(R.string.query_remain_usableDay);
                usableDayTextTv.setText(String.format(text, usableDay));

                queryNegaBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        queryRemainDialog.dismiss();
                    }
                });
                queryPosiBtn.setOnClickListener(new OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        queryRemainDialog.dismiss();

                        // No day limit: a positive upload count starts recording and registers the
                        // empty record, while zero shows the empty message.
                        if (usableDay == -999) {
                            if (remainUpLoadTimes > 0) {
                                //开始计时
                                if (isListen && !isRecord) {
                                    isRecord = true;
                                    // Starts the signal listener for the online session.
                                    getLevel();
                                    recordChronometer.setBase(convertStrTimeToLong(recordChronometer.getText().toString()));
                                    recordChronometer.start();
                                    date = new Date(System.currentTimeMillis());
                                    timeTv.setVisibility(View.VISIBLE);
                                    timeTv.setText(format.format(date));
                                    contorlBtn.setBackgroundResource(R.drawable.ecg_run);
                                    contorlBtn.setText(R.string.stop_record);
                                    beatTimesTv.setText(Integer.toString(0));
                                    fmCounter = 0;
                                    afmCounter = 0;
                                    ecgView.clear();
                                    if (mBluetoothService != null) {
                                        Test.clean();
                                    }

                                    isRecord = true;

                                    onlineIb.setOnClickListener(null);
                                    onlineIb.setEnabled(false);
                                }

                                //上传空数据：以用户、孕周天数和当前时间生成文件名
                                //1.获取机器类型
                                String phone_model = android.os.Build.MODEL;
                                //2获取患者孕周天数
                                Calendar cal = BabyApplication.pregnant.getCalendar();
                                Calendar now = Calendar.getInstance();
                                long current = now.getTimeInMillis();
                                int week;
                                int day;
                                int[] arr = Pregnant.getTime(cal, now);
                                week = arr[0];
                                day = arr[1];

                                // File name uid_week_day_millis, for example "u1_30_2_123456" for
                                // week 30, day 2 and 123456 ms.
                                nullFileName = BabyApplication.uid + "_" + week + "_" + day + "_" + current;
                                uploadNullFile(BabyApplication.uid, BabyApplication.pwd, nullFileName, current, phone_model, BabyApplication.mBluetoothDeviceName);
                            } else {
                                queryTextTv.setText(getResources().getString(R.string.query_remain_empty));
                                ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, getResources().getString(R.string.query_remain_empty));
                            }
                        } else {
                            // With a day limit, both counts must be positive. Uploads left but no
                            // days shows empty1, both zero shows empty2, and other cases show the
                            // general empty message.
                            if (remainUpLoadTimes > 0) {
                                if (usableDay > 0) {
                                    if (isListen && !isRecord) {
                                        isRecord = true;
                                        getLevel();
                                        recordChronometer.setBase(convertStrTimeToLong(recordChronometer.getText().toString()));
                                        recordChronometer.start();
                                        date = new Date(System.currentTimeMillis());
                                        timeTv.setVisibility(View.VISIBLE);
                                        timeTv.setText(format.format(date));
                                        contorlBtn.setBackgroundResource(R.drawable.ecg_run);
                                        contorlBtn.setText(R.string.stop_record);
                                        beatTimesTv.setText(Integer.toString(0));
                                        fmCounter = 0;
                                        afmCounter = 0;
                                        ecgView.clear();
                                        if (mBluetoothService != null) {
                                            Test.clean();
                                        }

                                        isRecord = true;

                                        onlineIb.setOnClickListener(null);
                                        onlineIb.setEnabled(false);
                                    }

                                    //上传空数据：以用户、孕周天数和当前时间生成文件名
                                    //1.获取机器类型
                                    String phone_model = android.os.Build.MODEL;
                                    //2获取患者孕周天数
                                    Calendar cal = BabyApplication.pregnant.getCalendar();
                                    Calendar now = Calendar.getInstance();
                                    long current = now.getTimeInMillis();
                                    int week;
                                    int day;
                                    int[] arr = Pregnant.getTime(cal, now);
                                    week = arr[0];
                                    day = arr[1];


                                    nullFileName = BabyApplication.uid + "_" + week + "_" + day + "_" + current;
                                    uploadNullFile(BabyApplication.uid, BabyApplication.pwd, nullFileName, current, phone_model, BabyApplication.mBluetoothDeviceName);

                                } else {
                                    ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, getResources().getString(R.string.query_remain_empty1));
                                }
                            } else if (remainUpLoadTimes == 0 && usableDay == 0) {
                                ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, getResources().getString(R.string.query_remain_empty2));
                            } else {
                                ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, getResources().getString(R.string.query_remain_empty));
                            }
                        }
                    }
                });

                int width = (int) getResources().getDimension(R.dimen.dialog_width);
                int height = (int) getResources().getDimension(R.dimen.dialog_height);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

                Window window = queryRemainDialog.getWindow();
                window.setContentView(layout, params);
                params.gravity = Gravity.CENTER;

                queryRemainDialog.setCanceledOnTouchOutside(false);
            }
        } else {
            // Later calls refresh the counts in the existing views.
            String textStr = getResources().getString(R.string.query_remain_number);
            queryTextTv.setText(String.format(textStr, remainUpLoadTimes));
            String text = getResources().getString(R.string.query_remain_usableDay);
            usableDayTextTv.setText(String.format(text, usableDay));

            queryRemainDialog.show();
        }
    }

    //获得后台的ip映射
    public void getOnlineIp() {
        HttpUtils.addHeader();
        // Fetches the socket address. errcode 1000 gives realIp and realPort in data; they are
        // stored in the static IPList cache for later sessions and set on the current socket
        // thread. 3000 and other codes show toasts, and a failed request is ignored.
        BabyApplication.asyncHttpClient.get(this, HttpUtils.ONLINE_IP, new AsyncHttpResponseHandler() {
            @SuppressLint("ShowToast")
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr;

                try {
                    jsonStr = new String(responseBody, "UTF-8");
                    if (jsonStr != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            String errcode = jsonObject.optString("errcode");
                            if (errcode != null) {
                                if (errcode.equals("1000")) {
                                    String data = jsonObject.optString("data");
                                    if (data != null) {
                                        JSONObject jsonData = new JSONObject(data);
                                        IPList._ip = jsonData.optString("realIp");
                                        String realPort = jsonData.optString("realPort");
                                        if (IPList._ip != null && realPort != null) {
                                            IPList._Port = Integer.parseInt(realPort);
                                            mClientSockThread.setIpAndPort(IPList._ip, IPList._Port);
                                        }
                                    }
                                } else if (errcode.equals("3000")) {
                                    ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, getResources().getString(R.string.program_exception));
                                } else {
                                    ToastCommom.createToastConfig().ToastShow(MonitorTocoActivity.this, null, getResources().getString(R.string.ip_port));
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

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // moveTaskToBack(false) moves the task only when this activity is its root.
                    // The rest matches the back button: warn while recording, otherwise cancel the
                    // link and close.
                    moveTaskToBack(false);
                    isFinish = true;
                    if (isRecord){
                        String txtString = getResources().getString(R.string.back_note);
                        showNoteDialog(txtString);
                    }else{
                        if (mBluetoothService != null) {
                            mBluetoothService.cancel();
                            mBluetoothService = null;
                        }
                        MonitorTocoActivity.this.finish();
                        ActivityUtils.exitAnim(MonitorTocoActivity.this);
                    }
                }
                break;
            // Other keys keep the default handling.
            default:
                bool = super.onKeyDown(keyCode, event);
                break;
        }
        return bool;
    }

    /***
     * 手机电量广播接收器
     */
    public class BatteryReceiver extends BroadcastReceiver {
        /**
         * Keeps percent current for the exception log.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int current = intent.getExtras().getInt("level");// 获得当前电量
            int total = intent.getExtras().getInt("scale");// 获得总电量
            // Phone battery percent from level and scale; for example, level 90 and scale 200 give
            // 45.
            percent = current * 100 / total;//获取当前电量百分比
        }
    }

    /**
     * Toggles the heart image at the heart rate. It sleeps 30000 / rate ms between BEAT messages,
     * and two messages make one cycle, so 120 bpm gives 250 ms per toggle and 120 cycles a minute.
     * With no rate it polls every 300 ms.
     */
    private class BeatThread extends Thread {
        private boolean isRun;
        private int rate;

        public BeatThread() {
            super();
            isRun = true;
        }

        @Override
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
         * The loop ends after its current sleep; queued BEAT messages are dropped at once.
         */
        public void stopSelf() {
            isRun = false;
            handler.removeMessages(BEAT);
        }
    }

    /**
     * run only schedules a 50 ms Timer and returns; the Timer thread does the work. With data
     * arriving every 250 ms, the first arrival sets fish to 1 and the second sets it back to 0, so
     * a point is taken every 500 ms.
     */
    private class DataThread extends Thread {
        boolean isRun = true;
        Listener listener = new Listener();

        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (true == hasNewData) {
                    hasNewData = false;

                    if (fish == 0) {
                        fish = 1;
                    } else {
                        fish = 0;
                    }

                    if (fish == 0) {
                        // Builds the point from the fields last written by MSG_SERVICE_INFOR and
                        // dispData.
                        TimeData timeData = new TimeData(heartRate, heartRate2, afmWave, tocoWave, status1, status2);
                        Log.e("TAG", "heartRate= " + heartRate);
                        ecgView.addBeat(timeData);
                        listener.addBeat(timeData);
                        // REFRESH runs the range check and the recording-length limit on the main
                        // thread.
                        handler.sendEmptyMessage(REFRESH);

                        if (currentStatus != null && currentStatus.equals("true")) {
                            if (fMid != null && netStatus != -1) {
                                // Sends each point twice, which feeds the four-call packet cycle
                                // in sendFhrDataToPC. This happens only when online, with a mid,
                                // and with netStatus not -1.
                                sendFhrDataToPC(heartRate, heartRate2, tocoWave, marks, probeBattery, signal);
                                sendFhrDataToPC(heartRate, heartRate2, tocoWave, marks, probeBattery, signal);
                            }
                        }

                        // delayTime counts points taken while an alarm is running; play and the
                        // light blinker compare it with delayTimeValue.
                        if (isRunningLow || isRunningHigh) {
                            delayTime++;
                        }
                    }
                }
            }
        };

        @Override
        public void run() {
            if (timer != null && timerTask != null) {
                timer.schedule(timerTask, 0, 50);
            }
        }

        /**
         * The Timer is cancelled and pending REFRESH messages are removed, so no stale check runs
         * after stopping.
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
            isRun = false;

            //移除所有没有执行的msg.what=refresh的message
            handler.removeMessages(REFRESH);
        }
    }

    /**
     * Watchdog started when the link reports "-1". The first check comes after 10 s, then one
     * every 20 s. A check that finds the service's data-lost flag clear sets it; one that finds it
     * still set cancels the watchdog and posts ERROR.
     */
    private class DataLostDetector {
        Timer timer = new Timer();

        public void startCounter() {
            if (timer != null) {
                timer.schedule(new MyTimerTread(), 10 * 1000, 20 * 1000);
            }
        }

        class MyTimerTread extends TimerTask {
            @Override
            public void run() {
                if (mBluetoothService != null) {
                    if (!mBluetoothService.isDataLostFlag()) {
                        mBluetoothService.setDataLostFlag(true);
                    } else {
                        if (timer != null) {
                            timer.cancel();
                        }

                        handler.sendEmptyMessage(ERROR);
                    }
                }
            }
        }
    }

    /**
     * 121 s pause countdown with 1 s ticks, started by the pause button. Each tick shows the time
     * left. At the end, pause is released and, with alarms on, the alarm sound restarts if an
     * alarm is active and the low-battery reminder restarts if the battery is low.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(121000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String count = Listener.formatTime((int) (millisUntilFinished / 1000));
            fl_fh_time_tv.setVisibility(View.VISIBLE);
            if (count != null) {
                fl_fh_time_tv.setText(count);
            }
        }

        @Override
        public void onFinish() {
            // Releases pause the same way the pause button does.
            alarm_pause = false;

            iv_alarm_pause.setBackground(getResources().getDrawable(R.drawable.alarm_normal));
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                fl_fh_time_tv.setVisibility(View.GONE);
            }

            if (alarm_status == 1) {
                if (isAlarm) {
                    if (alarm_level == 0) {
                        if (!isLowBattery && !isReconnectBlue) {
                            startTimer(delay, level);// 轻度提示
                        } else {
                            startTimer(delay, middle);
                        }
                    } else if (alarm_level == 1) {
                        startTimer(delay, middle);// 中度提示
                    } else if (alarm_level == 2) {
                        startTimer(delay, high);// 重度提示
                    }
                }
            }

            if (alarm_status == 1) {
                if (isLowBattery) {
                    startTimer2(delay, middle);
                }
            }
        }
    };

}
