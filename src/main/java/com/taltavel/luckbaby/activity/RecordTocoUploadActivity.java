/*
 * Shows one saved fetal heart recording and sends it for interpretation or consultation. Setup
 * loads the MP3 into a MediaPlayer and reads the matching .fhr file into an array of TimeData
 * samples, one per 500 ms. During playback a repeating Runnable maps the player position to a
 * sample and shows heart rate, second heart rate and toco. The upload button checks length,
 * network, scene and pid, then starts a chain: convert the .fhr to a JSON file, fetch a storage
 * token, put the JSON file and then the MP3, then POST the metadata. Network callbacks report
 * results only as message codes to the handler, which shows toasts and closes the progress dialogs
 * on the UI thread.
 */
package com.taltavel.luckbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.PregnantDetail;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.FhrDataJson;
import com.taltavel.luckbaby.https.FileFormat;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.FHRFileVersionUtil;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.PermisionUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.RecordTocoEcgView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the back, play and upload views itself through the single onClick switch. Most of its
 * fields are shared between setup, playback and the upload chain.
 */
public class RecordTocoUploadActivity extends BaseActivity implements OnClickListener {

    /**
     * Base name of the recording, from the "f_name" extra. initTitle may strip a "_fhr.json"
     * suffix from it. After that it builds "<fName>.mp3" and "<fName>.fhr" paths and the two
     * storage keys.
     */
    private String fName;
    private String titleName;
    private ImageButton backBtn;
    private TextView fmTv;
    private TextView titleTv;
    private TextView rateTv;
    private TextView rate2Tv;
    private TextView tocoTv;
    private TextView timingTv;
    /**
     * Total length as text from Listener.formatTime, shown after the slash in "current/total". It
     * stays "00:00" when initPlay throws before reading the .fhr data.
     */
    private String toatTimeStr = "00:00";
    private TextView beatTimesTv;
    private RecordTocoEcgView recordView;
    private Button uploadBtn;
    /**
     * Toggled by beatR on every tick, so the heart image alternates between its two drawables.
     */
    private boolean isBig = false;
    private ImageView beatIv;
    private RelativeLayout rl_toco;
    private RelativeLayout rl_fhr2;
    private ImageView playIv;
    private TextView soundTv;
    private TextView fhr_bpm;
    private TextView tv_toco;
    /**
     * Built and laid out on the first showQueryDialog call. Later calls only refresh its two texts
     * and show it again.
     */
    private AlertDialog queryRemainDialog = null;
    private EditText queryEditText = null;
    private Button queryPosiBtn = null;
    private Button queryNegaBtn = null;
    private TextView queryTextTv = null;
    /**
     * Usable count from the user record fetched by getUserDetai. The positive query button needs
     * it above zero before it uploads.
     */
    public int remainUpLoadTimes;
    /**
     * Days left from the same user record. The value -999 marks a missing or "null" field, and
     * then only remainUpLoadTimes decides.
     */
    public int usableDay;
    private TextView usableDayTextTv = null;
    /**
     * Recorded length in seconds, taken from _para[0] in initPlay. Interpretation mode compares it
     * against 1080.
     */
    private int toatTime = 0;
    /**
     * Start time formatted as "yyyy-MM-dd HH:mm:ss" in uploadingData, from the epoch milliseconds
     * in the .fhr header.
     */
    private String begintm = null;
    /**
     * Computed in uploadingData from the .fhr file size and sent as timeLong. In interpretation
     * mode it is parsed back to an int for the mm:ss extra.
     */
    private String tlong = null; // 时间(秒)
    /**
     * Trimmed text of queryEditText in consult mode. It is an empty string in interpretation mode
     * and in scene 1.
     */
    private String edittextString = null; // 所输入的医生咨询问题
    /**
     * Read from the "scene" preference, but initData forces it to 0 whenever pid contains
     * "lcdoctor". 0 leads to the count query or interpretation, and 1 leads to the uid and
     * password dialog.
     */
    private int scene = 0; // 场景值(自助详测和一对一)
    /**
     * Read from the "pid" preference with "" as default. Containing "lcdoctor" selects
     * interpretation mode wherever it is tested.
     */
    private String pid = null; // 医生详情模式或者用户模式
    /**
     * "1" or "0", copied from the SUCCESS bundle. showUploadSuccessDialog reads it to choose the
     * dialog height.
     */
    public String param = null;
    /**
     * Trimmed text from the uid and password dialog. It is sent only by the scene 1 upload.
     */
    private String uid; // 用户名
    private String pwd; // 用户密码
    private SharedPreferences sp = null;
    private AlertDialog intputUidAndPwdDialog = null; // 输入用户名和密码的Dialog
    /**
     * Preference values 0 to 3 are shown by onResume as 0, 10, 15 and 20.
     */
    private int tocoResetValue = 0; // 宫动报警区域值
    private int fmCount = 0; // 胎动模式,1为自动胎动，0为人工胎动
    private int single_double = 0; // 单双曲线控制,1为显示，0为不显示
    private int curve_interval = 0; // 双曲线控制,0为0bpm,1为-20bpm,2为-30bpm
    /***** 宫动 ****/
    private int toco_curve = 0; // 宫动曲线的控制,1为显示，0为不显示
    private TextView fhr2;
    private TextView afm_color;
    private TextView afm;
    private TextView toco_color;
    private TextView toco;

    private int afm_curve = 0; // AFM控制,1为显示，0为不显示
    /**
     * Automatic movement count, _para[2]. It is shown when the "fm_count" preference is not 0.
     */
    private int afmCounts;
    /**
     * Manual movement count, _para[1]. It is shown when "fm_count" is 0.
     */
    private int beatTimes;
    private TextView fhr2_color;
    /**
     * Folder used for playback and for the title check. uploadingData builds its paths from
     * HttpUtils.DATA_FILE_PATH instead.
     */
    private File recordPath;
    /**
     * One sample per 500 ms of audio, so a player position p in milliseconds maps to index p /
     * 500. It stays null when initPlay fails, and that keeps the play button inert.
     */
    private Listener.TimeData[] datas;
    /**
     * Last heart rate written by setRate, even when out of range. beatR derives its delay from it.
     */
    private int currRate;
    private MediaPlayer player;
    /**
     * MP3 duration in milliseconds. An integer total / 1000 below 118 blocks uploads: 117,999 ms
     * gives 117 and is refused, while 118,000 ms passes.
     */
    private int total;
    public final int mRequestCode = 100;
    public String[] permissions = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};
    public List<String> mPermissionList = new ArrayList<>();
    /**
     * Each code below is a msg.what value with its own case in handleMessage. Nearly all cases
     * toast a message and then post MSG_PROGRESS_END.
     */
    private static final int SUCCESS = 0;
    private static final int CONSULT_FAIL = 1;
    private static final int FILE_EXIST = 2;
    private static final int NET_ERR = 3;
    private static final int MSG_PROGRESS_START = 4;
    private static final int MSG_PROGRESS_END = 5;
    /**
     * mpd is the loading dialog of the count query and mpd1 is the upload progress dialog.
     * MSG_PROGRESS_END dismisses whichever of them exists.
     */
    private MyProgressDialog mpd;
    private MyProgressDialog mpd1;
    private static final int UID_OR_PWD_ERROR = 6;
    private static final int MSG_ERRCODE_3000 = 7;
    private static final int MSG_ERRCODE_2019 = 8;
    private static final int MSG_ERRCODE_2014 = 9;
    private static final int MSG_ERRCODE_2020 = 10;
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
    /**
     * Created once and reused. showUploadSuccessDialog inflates fresh content into it on every
     * call.
     */
    private AlertDialog noteDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is set before setContentView, so the layout is drawn with it from
        // the start.
        super.onCreate(savedInstanceState);
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_record_toco_upload);

        // Runtime permission requests exist from API 23 on, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= 23) {
            // 请求文件读与写的权限
            PermisionUtils.checkSelfPermissionReadWrite(this);
        }

        // initData must run first. It fills titleName, datas and player, and initView hands all
        // three to its views.
        initData();
        initView();
    }

    private void initData() {
        // Only scene and pid are read here. The playback preferences are reread in onResume.
        sp = this.getSharedPreferences("config", MODE_PRIVATE);
        scene = sp.getInt("scene", 0);
        pid = sp.getString("pid", "");
        // Interpretation mode always runs the scene 0 path, whatever scene was stored.
        if ((pid != null) && (pid.contains("lcdoctor"))) {
            scene = 0;
        }
        recordPath = Utils.RecordFile;
        Intent intent = getIntent();
        // fMid starts from the "f_id" extra and is replaced by the "mid" of a successful upload
        // reply.
        fName = intent.getStringExtra("f_name");
        fMid = intent.getStringExtra("f_id");
        // initTitle must come before initPlay, because it can strip "_fhr.json" from fName and
        // initPlay builds its file names from fName.
        initTitle();
        // These two views are found here rather than in initView because initPlay writes the
        // movement count into them.
        beatTimesTv = (TextView)findViewById(R.id.record_beat_times_tv);
        fmTv = (TextView)findViewById(R.id.tv_fm);
        initPlay();
    }

    private void initView() {
        fhr_bpm = (TextView)findViewById(R.id.fhr_bpm);
        // The label gets a Chinese prefix only on Chinese locales, as decided by isZh.
        if (isZh()) {
            fhr_bpm.setText("胎心率 FHR/BPM");
        } else {
            fhr_bpm.setText("FHR/BPM");
        }
        backBtn = (ImageButton)findViewById(R.id.record_back_btn);
        titleTv = (TextView)findViewById(R.id.record_title_tv);
        beatIv = (ImageView)findViewById(R.id.record_heart_beat_iv);
        rateTv = (TextView)findViewById(R.id.record_heart_rate_tv);
        rate2Tv = (TextView)findViewById(R.id.record_heart2_rate_tv);
        tocoTv = (TextView)findViewById(R.id.record_toco_tv);
        timingTv = (TextView)findViewById(R.id.record_timing_tv);
        recordView = (RecordTocoEcgView)findViewById(R.id.record_self_erv);
        uploadBtn = (Button)findViewById(R.id.record_upload_btn);

        // The button text is chosen by mode, but a click in both modes goes to the
        // record_upload_btn case of onClick.
        if ((pid != null) && (pid.contains("lcdoctor"))) {
            uploadBtn.setText(getString(R.string.auto_interpret)); // 解读按钮
        } else {
            uploadBtn.setText(getString(R.string.consult)); // 解读按钮
        }
        playIv = (ImageView)findViewById(R.id.iv_play_record);
        soundTv = (TextView)findViewById(R.id.record_sound_tv);
        backBtn.setOnClickListener(this);
        uploadBtn.setOnClickListener(this);
        playIv.setOnClickListener(this);
        titleTv.setText(titleName);
        // datas and player come from initPlay. datas may be null here if loading failed.
        recordView.setDatas(datas);
        recordView.setMediaPlay(player);
        // Shows zero elapsed time until playR or a seek updates the label.
        timingTv.setText("00:00/" + toatTimeStr);
        tv_toco = (TextView)findViewById(R.id.tv_tocoreset);
        rl_fhr2 = (RelativeLayout)findViewById(R.id.rl_fhr2);
        fhr2_color = (TextView)findViewById(R.id.fhr2_color);
        fhr2 = (TextView)findViewById(R.id.fhr2);
        afm_color = (TextView)findViewById(R.id.afm_color);
        afm = (TextView)findViewById(R.id.afm);
        rl_toco = (RelativeLayout)findViewById(R.id.rl_toco);
        toco_color = (TextView)findViewById(R.id.toco_color);
        toco = (TextView)findViewById(R.id.toco);
    }

    private void initTitle() {
        // The .mp3 check decides whether fName itself loses its "_fhr.json" suffix. When the MP3
        // is missing, both fName and spName are stripped so later file names use the bare name.
        // When it exists, only the copy used for parsing is stripped.
        File file = new File(recordPath, fName + ".mp3");
        String spName = fName;
        if ((fName != null) && (fName.contains("_"))) {
            if (!file.exists()) {
                if (fName.contains("_fhr.json")) {
                    spName = fName.substring(0, fName.lastIndexOf("_fhr.json"));
                    fName = spName;
                }
            } else {
                if (spName.contains("_fhr.json")) {
                    spName = spName.substring(0, spName.lastIndexOf("_fhr.json"));
                }
            }
            // The record time must be the 3rd part of a 3-part name or the 4th part of a 4-part
            // name, in epoch milliseconds. With "u_d_1500000000000", part [2] gives 1500000000000.
            // Any other part count leaves name null, and Long.parseLong then throws.
            String name = null;
            String[] dataStr = spName.split("_");
            if (dataStr.length == 3) {
                name = spName.split("_")[2];
            } else if (dataStr.length == 4) {
                name = spName.split("_")[3];
            }
            long birthday = BabyApplication.pregnant.getCalendar().getTimeInMillis();
            long recordTime = Long.parseLong(name);
            // Pregnant.getTime turns the two instants into the pair used below, with times[0] as
            // weeks and times[1] as days.
            times = Pregnant.getTime(birthday, recordTime);
            // 45 weeks or more collapses to "45+". For example, 30 weeks 4 days shows 30, the week
            // text, 4 and the day text.
            if (times[0] >= 45) {
                titleName = "45+";
            } else {
                titleName = times[0] + getString(R.string.week) + times[1] + getString(R.string.day);
            }
        } else {
            // Without an underscore nothing is parsed, times stays null and the title reads zero
            // weeks zero days.
            titleName = "0" + getString(R.string.week) + "0" + getString(R.string.day);
        }
    }

    /**
     * Week and day pair from initTitle. onClick reads times[0] as the gestational week for the
     * interpretation checks.
     */
    private int[] times;
    private void initPlay() {
        // Both listeners are set before prepare, so completion and seeks are reported from the
        // first playback on.
        player = new MediaPlayer();
        player.setOnCompletionListener(mpCompleListener);
        player.setOnSeekCompleteListener(mpSeekListener);
        try {
            File mRecordPathMp3 = new File(recordPath, fName + ".mp3");
            // With no MP3, setDataSource is skipped and prepare fails on a player in the idle
            // state with IllegalStateException. The catch below then leaves datas null and the
            // counts at zero.
            if (mRecordPathMp3.exists()) {
                player.setDataSource(mRecordPathMp3.toString());
            }
            player.prepare();
            // getDuration is valid only after prepare has succeeded, which is why it follows that
            // call.
            total = player.getDuration();
            String fhrFileName = fName + ".fhr";
            File fhrFile = new File(recordPath, fhrFileName);
            // Out-array filled by getDatas: [0] total seconds, [1] manual beat count and [2]
            // automatic movement count.
            int[] _para = new int[3];
            datas = FHRFileVersionUtil.getDatas(fhrFile, _para);
            // toatTime, beatTimes, afmCounts
            toatTime = _para[0];
            beatTimes = _para[1];
            afmCounts = _para[2];
            toatTimeStr = Listener.formatTime(toatTime);
            fmCount = sp.getInt("fm_count", 0);
            // The "fm_count" preference picks which count is shown and which label goes next to
            // it.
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
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a player position into both a label and a sample index. At 61,250 ms, formatTime
     * gets 61 seconds and the index is 61250 / 500 = 122. It also moves the curve view to that
     * time.
     */
    private void setRate(int milliseconds) {
        recordView.setTime(milliseconds);
        String currStr = Listener.formatTime(milliseconds / 1000);
        int index = milliseconds / 500;
        setRate(index, currStr);
    }

    /**
     * The time label is written before the guards, so it updates even when no sample can be shown.
     */
    private void setRate(int index, String currStr) {
        timingTv.setText(currStr + "/" + toatTimeStr);
        // A null array or an index outside [0, length) leaves the rate and toco views as they
        // were. This happens, for example, when the audio runs past the last sample.
        if (datas == null) return;
        if (index >= datas.length) return;
        if (index < 0) return;
        Listener.TimeData data = datas[index];
        // Rates from 30 to 240 inclusive are shown as numbers, and anything else shows the
        // data_none text. 25 shows data_none, while 30 and 240 show as digits. The second rate
        // uses the same range.
        if ((data.heartRate < 30) || (data.heartRate > 240)) {
            rateTv.setText(getString(R.string.data_none));
        } else {
            rateTv.setText(String.valueOf(data.heartRate));
        }
        if ((data.heartRate2 < 30) || (data.heartRate2 > 240)) {
            rate2Tv.setText(getString(R.string.data_none));
        } else {
            rate2Tv.setText(String.valueOf(data.heartRate2));
        }
        // Stored raw, including out-of-range values, for the heart animation timing.
        currRate = data.heartRate;
        tocoTv.setText(String.valueOf(data.tocoWave));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // finish is called first and the exit animation is applied right after it.
        case R.id.record_back_btn:
            this.finish();
            ActivityUtils.exitAnim(this);
            break;
        case R.id.iv_play_record:
            // Playback starts only when samples were loaded, so an unreadable recording cannot
            // play.
            if (player.isPlaying()) {
                pause();
                playIv.setBackgroundResource(R.drawable.pause_button);
            } else {
                if (datas != null) {
                    play();
                    playIv.setBackgroundResource(R.drawable.play_button);
                }
            }
            break;
        case R.id.record_upload_btn:
            // The length check comes first and ignores mode. Only its toast text differs by pid.
            if (total / 1000 < 118) {
                if ((pid != null) && (pid.contains("lcdoctor"))) {
                    // 提示：服务器现在只能孕周＞=32周，＞=18分钟的曲线才能判图
                    ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.parent1));
                } else {
                    ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.parent2));
                }
                return;
            }
            // Checked before any dialog, so no dialog opens without a network connection.
            if (!NetworkAvailableUtil.isNetworkAvailable(RecordTocoUploadActivity.this)) {
                handler.sendEmptyMessage(NET_ERR); // 网络不可用
                return;
            }
            // In scene 0, interpretation mode uploads directly after the week and length checks,
            // while consult mode first shows the remaining-count dialog.
            if (scene == 0) {
                if ((pid != null) && (pid.contains("lcdoctor"))) {
                    // Interpretation mode needs a gestational week of at least 32 and a recorded
                    // length toatTime of at least 1080 seconds (18 minutes). A null times, left
                    // when fName contains no underscore, counts as under 32 weeks, as the title
                    // shows zero weeks.
                    if ((times != null) && (times[0] >= 32) && (toatTime >= 1080)) {
                        uploadDataStart();
                    } else if ((times != null) && (times[0] >= 32) && (toatTime < 1080)) {
                        // 提示：服务器现在只能孕周＞=32周，＞=18分钟的曲线才能判图
                        ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.parent1));
                    } else if ((times == null) || (times[0] < 32)) {
                        // 提示：服务器现在只能＞=32周的曲线才能判图
                        ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.parent));
                    }
                } else {
                    showQueryDialog();
                }
            } else if (scene == 1) {
                // initData sets scene to 0 whenever pid contains "lcdoctor", so scene 1 only comes
                // with pids that pass this check.
                if ((pid == null) || (!pid.contains("lcdoctor"))) {
                    showIntputUidAndPwdDialog(); // 一对一模式
                }
            }
            break;
        }
    }

    /**
     * The first position update comes after 100 ms. From then on playR reschedules itself every
     * 500 ms, one sample step.
     */
    private void play() {
        player.start();
        handler.postDelayed(playR, 100);
    }

    /**
     * Removing playR stops the update loop even when the player was already stopped. This makes
     * the method harmless to call from onDestroy.
     */
    private void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(playR);
    }

    /**
     * Each tick reads the live position, so the label and samples follow the audio even after a
     * seek or pause.
     */
    Runnable playR = new Runnable() {
        @Override
        public void run() {
            int milliseconds = player.getCurrentPosition();
            setRate(milliseconds);
            handler.postDelayed(playR, 500);
        }
    };

    /**
     * Toggles twice per heartbeat, so each delay is half a beat. At 120 bpm, 30000 / 120 = 250 ms
     * and two toggles take 500 ms, one beat at 120 per minute. A currRate of 0 keeps the 250 ms
     * default.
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
            long delayMillis = 250; // 60s*1000ms/240bpm=250ms
            if (currRate != 0) {
                delayMillis = 30000 / currRate;
            }
            handler.postDelayed(beatR, delayMillis);
        }
    };

    /**
     * At the end of the audio, the loop stops and the view shows the last sample with the full
     * time as the current time.
     */
    private OnCompletionListener mpCompleListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playIv.setBackgroundResource(R.drawable.pause_button);
            handler.removeCallbacks(playR);
            // With datas null, datas.length throws and the empty catch drops it, so the label
            // keeps its last value.
            try {
                setRate(datas.length - 1, toatTimeStr);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Uses the same position-to-index mapping as setRate(int), but does not call
     * recordView.setTime.
     */
    private OnSeekCompleteListener mpSeekListener = new OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            int milliseconds = player.getCurrentPosition();
            String currStr = Listener.formatTime(milliseconds / 1000);
            int index = milliseconds / 500;
            setRate(index, currStr);
        }
    };

    private PregnantDetail pregnDetail = null;
    /**
     * Shows the loading dialog and starts getUserDetai, which is asynchronous. The counts in the
     * dialog are the field values at that moment, and the reply later rewrites both text views.
     */
    private void showQueryDialog() {
        if (mpd == null) {
            String queryText = getString(R.string.being_loaded);
            mpd = new MyProgressDialog(RecordTocoUploadActivity.this, queryText);
        }
        mpd.show();
        getUserDetai();
        // Posted right after the request starts, so mpd is dismissed on the next handler pass
        // rather than when the reply arrives.
        handler.sendEmptyMessage(MSG_PROGRESS_END); // 关闭对话框
        // The first call builds, shows and lays out the dialog. Later calls take the else branch,
        // which only refreshes the two texts.
        if (queryRemainDialog == null) {
            queryRemainDialog = new AlertDialog.Builder(this).create();
            // An AlertDialog without a focusable view keeps the soft keyboard away. This
            // placeholder lets queryEditText, set in later by setContentView, get the keyboard.
            queryRemainDialog.setView(new EditText(RecordTocoUploadActivity.this));
            // Showing a dialog for a finishing activity fails, so the build stops before show in
            // that case.
            if (queryRemainDialog == null || RecordTocoUploadActivity.this == null || RecordTocoUploadActivity.this.isFinishing()) {
                return;
            }
            queryRemainDialog.show();
            // 注意此处要放在show之后 否则会报异常
            View layout = LayoutInflater.from(RecordTocoUploadActivity.this).inflate(R.layout.dialog_query_remain, null);
            queryTextTv = (TextView)layout.findViewById(R.id.query_dlg_text);
            usableDayTextTv = (TextView)layout.findViewById(R.id.query_dlg_text_usableDay);
            queryEditText = (EditText)layout.findViewById(R.id.query_dlg_edit);
            queryPosiBtn = (Button)layout.findViewById(R.id.query_dlg_posi_btn);
            queryNegaBtn = (Button)layout.findViewById(R.id.query_dlg_nega_btn);
            // The filter rejects emoji-like characters as they are typed. The watcher below
            // removes the characters StringFilter strips.
            queryEditText.setFilters(new InputFilter[] {inputFilter});
            queryEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Writing the cleaned text back calls onTextChanged again. The second pass
                    // finds nothing to strip, so the rewrite happens once. The cursor is moved to
                    // the end because setText resets it.
                    String editable = queryEditText.getText().toString();
                    String str = StringFilter(editable.toString());
                    if (!editable.equals(str)) {
                        queryEditText.setText(str);
                        // 设置新的光标所在位置
                        queryEditText.setSelection(str.length());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            String textStr = getResources().getString(R.string.query_remain_number);
            // The string resource is a format string filled with the remaining count.
            queryTextTv.setText(String.format(textStr, remainUpLoadTimes));

            String text = getResources().getString(R.string.query_remain_usableDay);
            usableDayTextTv.setText(String.format(text, usableDay));
            queryNegaBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (queryRemainDialog != null) {
                        queryRemainDialog.cancel();
                    }
                }
            });

            // Cancelling first closes the dialog before the toast or upload starts. The later
            // dismiss calls act on a dialog that is already closed.
            queryPosiBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing day field, marked -999, makes the remaining count the only
                    // condition.
                    if (usableDay == -999) {
                        if (remainUpLoadTimes > 0) {
                            if (queryRemainDialog != null) {
                                queryRemainDialog.cancel();
                            }
                            if (total / 1000 < 118) {
                                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.monitor_note));
                            } else {
                                if (NetworkAvailableUtil.isNetworkAvailable(RecordTocoUploadActivity.this)) {
                                    uploadDataStart();
                                    if (queryRemainDialog != null) {
                                        queryRemainDialog.dismiss();
                                    }
                                } else {
                                    if (queryRemainDialog != null) {
                                        queryRemainDialog.dismiss();
                                    }
                                    handler.sendEmptyMessage(NET_ERR); // 网络不可用
                                }
                            }
                        } else {
                            ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.query_remain_empty));
                        }
                    } else {
                        // With a day field, both the count and the days must be above zero. A
                        // count of 3 with 0 days gives query_remain_empty1. A count of 0 with 0
                        // days gives query_remain_empty2. A count of 0 with 5 days gives
                        // query_remain_empty.
                        if (remainUpLoadTimes > 0) {
                            if (usableDay > 0) {
                                if (queryRemainDialog != null) {
                                    queryRemainDialog.cancel();
                                }
                                if (total / 1000 < 118) {
                                    ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.monitor_note));
                                } else {
                                    if (NetworkAvailableUtil.isNetworkAvailable(RecordTocoUploadActivity.this)) {
                                        uploadDataStart();
                                        if (queryRemainDialog != null) {
                                            queryRemainDialog.dismiss();
                                        }
                                    } else {
                                        if (queryRemainDialog != null) {
                                            queryRemainDialog.dismiss();
                                        }
                                        handler.sendEmptyMessage(NET_ERR); // 网络不可用
                                    }
                                }
                            } else {
                                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.query_remain_empty1));
                            }
                        } else if ((remainUpLoadTimes == 0) && (usableDay == 0)) {
                            ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.query_remain_empty2));
                        } else {
                            ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.query_remain_empty));
                        }
                    }
                }
            });
            /**
             * 注意此处要放在show之后 否则会报异常
             */
            int width = (int)getResources().getDimension(R.dimen.dialog_width_query);
            int height = (int)getResources().getDimension(R.dimen.dialog_height_query);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            Window window = queryRemainDialog.getWindow();
            window.setContentView(layout, params);
            params.gravity = Gravity.CENTER;
            // Only the two buttons close this dialog, since touches outside it are ignored.
            queryRemainDialog.setCanceledOnTouchOutside(false); // 点击Dialog外部区域不关闭Dialog
        } else {
            // 1、剩余测量次数 2、剩余可用天数
            String textStr = getResources().getString(R.string.query_remain_number);
            queryTextTv.setText(String.format(textStr, remainUpLoadTimes));
            String text = getResources().getString(R.string.query_remain_usableDay);
            usableDayTextTv.setText(String.format(text, usableDay));
            queryRemainDialog.show();
        }
    }

    /**
     * Fetches the user record for the current BabyApplication.uid. Only errcode "1000" updates the
     * counts. Other codes, parse errors and failures leave remainUpLoadTimes and usableDay as they
     * were.
     */
    public void getUserDetai() {
        HttpUtils.addHeader();
        BabyApplication.asyncHttpClient.get(RecordTocoUploadActivity.this, HttpUtils.PREGNANT_URL + BabyApplication.uid, new AsyncHttpResponseHandler() {
            // 返回byte数组
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8. Since Java requires that charset, the catch
                    // below does not fire in practice.
                    String jsonStr = new String(responseBody, "UTF-8");
                    if (jsonStr != null) {
                        try {
                            String errcode = new JSONObject(jsonStr).optString("errcode");
                            if ((errcode != null) && (errcode.equals("1000"))) {
                                pregnDetail = JSON.parseObject(jsonStr, PregnantDetail.class);
                                if (pregnDetail != null) {
                                    PregnantDetail.UserBean user = pregnDetail.getUser();
                                    if (user != null) {
                                        remainUpLoadTimes = user.getUsableCount();
                                        // The day field may arrive as a number or as a missing or
                                        // "null" value, which is why it is read as Object before
                                        // the Integer cast.
                                        Object usableDayObj = user.getUsableDay();
                                        if ((usableDayObj != null) && (!usableDayObj.equals("null"))) {
                                            // 有剩余可用天数
                                            usableDay = (Integer)user.getUsableDay();
                                        } else {
                                            // 剩余用可天数字段无效的情况
                                            usableDayTextTv.setVisibility(View.GONE);
                                            // -999 is the marker the positive query button tests
                                            // for. The days line is hidden because it has no
                                            // meaningful value.
                                            usableDay = -999;
                                        }
                                        String textStr = getResources().getString(R.string.query_remain_number);
                                        queryTextTv.setText(String.format(textStr, remainUpLoadTimes));
                                        String text = getResources().getString(R.string.query_remain_usableDay);
                                        usableDayTextTv.setText(String.format(text, usableDay));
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

            // 请求失败处理,
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    };

    /** * 过滤非法字符 */
    public String StringFilter(String str) throws PatternSyntaxException {
        // The Java literal yields the class [/\<>|\[\]\{\}"], where \< is just an escaped '<'. The
        // characters removed are / < > | [ ] { } and the double quote; a backslash is kept.
        // Spaces stay, so a word can follow one; the text is trimmed when it is sent.
        String regEx = "[/\\<>|\\[\\]\\{\\}\"]"; // 要验证的字符正则表达式
        // The pattern is compiled again on each call. For example, "a<b>" comes back as "ab".
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    /** * 限制输入特殊字符 */
    private InputFilter inputFilter = new InputFilter() {
        // Matches surrogate pairs whose high half is D83C or D83D with any low half in DC00 to
        // DFFF, plus the single-char block U+2600 to U+27FF.
        Pattern emoji = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.input_filter));
                return "";
            }
            return null;
        }
    };

    /** * 提示输入用户名和密码 */
    private void showIntputUidAndPwdDialog() {
        // The dialog object is reused, but each call inflates a new layout and new listeners.
        // Earlier input is therefore lost, apart from the uid prefill below.
        if (intputUidAndPwdDialog == null) {
            intputUidAndPwdDialog = new AlertDialog.Builder(this).create();
        }
        Window window = intputUidAndPwdDialog.getWindow();
        // show comes before setContentView, as in showQueryDialog, so the window content can be
        // replaced.
        intputUidAndPwdDialog.show();
        // Setting and then clearing FLAG_ALT_FOCUSABLE_IM leaves it off. Its absence lets the
        // EditTexts in this window open the soft keyboard.
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // 选择何种输入法。
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        int Width = (int)getResources().getDimension(R.dimen.dialog_width);
        int Height = (int)getResources().getDimension(R.dimen.dialog_height_scene);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(Width, Height);
        View layout1 = LayoutInflater.from(RecordTocoUploadActivity.this).inflate(R.layout.dialog_enter_phone_password, null);
        window.setContentView(layout1, params1);
        Button posiBtn = (Button)layout1.findViewById(R.id.cnd_posi_btn);
        Button negaBtn = (Button)layout1.findViewById(R.id.cnd_nega_btn);
        final EditText editTextUid = (EditText)layout1.findViewById(R.id.cnd_content_et_phone);
        final EditText editTextPwd = (EditText)layout1.findViewById(R.id.cnd_content_et_pwd);
        // For a 4-part name such as "p_x_y_1500000000000", the first part "p" is put in the uid
        // field with the cursor at its end.
        String[] dataStr = fName.split("_");
        if (dataStr.length == 4) {
            String phoneName = dataStr[0];
            editTextUid.setText(phoneName);
            if (phoneName != null) {
                editTextUid.setSelection(phoneName.length());
            }
        }
        posiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed and kept in fields because the scene 1 upload, inside
                // the async callbacks, sends them.
                uid = editTextUid.getText().toString().trim();
                pwd = editTextPwd.getText().toString().trim();
                // The uid is checked before the password, so only the first empty field gets a
                // toast.
                if (TextUtils.isEmpty(uid)) {
                    ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.please_input_phone_number));
                } else if (TextUtils.isEmpty(pwd)) {
                    ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.please_type_user_password));
                } else {
                    handler.sendEmptyMessage(MSG_PROGRESS_START);
                    uploadDataStart();
                    intputUidAndPwdDialog.dismiss();
                }
            }
        });
        negaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intputUidAndPwdDialog.dismiss();
                // Only the pending input composition is cleared, not the typed text. The next call
                // inflates a fresh layout anyway.
                editTextPwd.clearComposingText();
            }
        });
        intputUidAndPwdDialog.setCanceledOnTouchOutside(false); // 点击Dialog外部区域不关闭Dialog
    }

    /**
     * Files and header for one upload attempt, set by uploadingData. mp3F and fhrSF are the local
     * sources, and fhrTF is the JSON file that FileFormat creates.
     */
    private File mp3F = null;
    private File fhrSF = null;
    private File fhrTF = null;
    public String jsonFhrData = null; // 用于存储fhr的json数据
    private String bluetoothName = null; // 蓝牙设备的名称
    private String startTime = null;
    private FhrHeader fh = null;

    /**
     * Shows the upload progress dialog before the chain starts. Most results end by posting
     * MSG_PROGRESS_END, which closes it.
     */
    public void uploadDataStart() {
        handler.sendEmptyMessage(MSG_PROGRESS_START);
        uploadingData(fName);
    }

    /**
     * The parameter shadows the field with the same value. Every path here starts from
     * HttpUtils.DATA_FILE_PATH, not recordPath.
     */
    private void uploadingData(String fName) {
        mp3F = new File(HttpUtils.DATA_FILE_PATH + fName + ".mp3");
        if (mp3F != null) {
            fhrSF = new File(HttpUtils.DATA_FILE_PATH + fName + ".fhr");
            if (fhrSF != null) {
                // If fhrFileCreat returns null, nothing is uploaded and no message is posted.
                fhrTF = FileFormat.fhrFileCreat(fName);
                if (fhrTF != null) {
                    // The converted data is written into fhrTF. The JSON text itself is then taken
                    // from the static FhrDataJson.fhrData for the POST body.
                    FileFormat.fhrFileFormatConversion(fhrTF, fhrSF);
                    jsonFhrData = FhrDataJson.fhrData;
                    // 读fhr头文件信息
                    fh = new FhrHeader();
                    fh.readFromFile(fhrSF);
                    // Only headers of version 1 or more carry the device name and start time. With
                    // version 0, startTime and tlong keep their earlier values, null on a first
                    // attempt.
                    if (fh.getVersion() >= 1) {
                        bluetoothName = String.valueOf(fh.bluetoothName, 0, fh.bluetoothNameLength);
                        startTime = String.valueOf(fh.startTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        begintm = sdf.format(new Date(Long.parseLong(startTime)));
                        // The division treats each record after the header as 24 bytes. A file of
                        // FhrHeader.LENGTH + 24 × 1200 bytes gives "1200".
                        tlong = String.valueOf((fhrSF.length() - FhrHeader.LENGTH) / 24);
                    }
                    // The question text is taken from queryEditText only in consult mode, where
                    // showQueryDialog has built that view.
                    if (scene == 0) {
                        if (pid.contains("lcdoctor")) { // 解读模式
                            edittextString = "";
                        } else {
                            edittextString = queryEditText.getText().toString().trim();
                        }
                    } else if (scene == 1) {
                        edittextString = "";
                    }
                    HttpUtils.addHeader();
                    // The token from this request authorizes both storage puts below. Every
                    // errcode other than "1000" ends in a message instead of an upload.
                    BabyApplication.asyncHttpClient.get(RecordTocoUploadActivity.this, HttpUtils.GET_7C_TOKEN_URL, new AsyncHttpResponseHandler() {
                        // 返回Json数据
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String result = new String(responseBody, "UTF-8");
                                if (result != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String errcode = jsonObject.optString("errcode");
                                        if (errcode != null) {
                                            if (errcode.equals("1000")) {
                                                final String tokenStr = jsonObject.optString("token");
                                                final UploadManager uploadManager = new UploadManager(HttpUtils.qiniuConfig());
                                                // The order is strict: the JSON file goes first and
                                                // the MP3 starts only after it succeeds. The
                                                // metadata POST starts only after both puts succeed,
                                                // so the server never gets paths to missing files.
                                                uploadManager.put(fhrTF, fName + "_fhr.json", tokenStr, new UpCompletionHandler() {
                                                    @Override
                                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                                        if (info.isOK()) {
                                                            uploadManager.put(mp3F, fName + ".mp3", tokenStr, new UpCompletionHandler() {
                                                                @Override
                                                                public void complete(String key, ResponseInfo info, JSONObject response) {
                                                                    if (info.isOK()) {
                                                                        // In scene 0 the stored BabyApplication credentials
                                                                        // are sent, and in scene 1 the ones typed in the
                                                                        // dialog. The "save" value is "2" in interpretation
                                                                        // mode and "0" otherwise. The device model is always
                                                                        // BabyApplication.mBluetoothDeviceName.
                                                                        String phone_model = Build.MODEL;
                                                                        if (scene == 0) {
                                                                            if (pid.contains("lcdoctor")) {
                                                                                upload(BabyApplication.uid, BabyApplication.pwd, "", startTime, "2", jsonFhrData, phone_model, BabyApplication.mBluetoothDeviceName, tlong, fName + "_fhr.json",
                                                                                        fName + ".mp3");
                                                                            } else {
                                                                                upload(BabyApplication.uid, BabyApplication.pwd, edittextString, startTime, "0", jsonFhrData, phone_model, BabyApplication.mBluetoothDeviceName, tlong, fName + "_fhr.json",
                                                                                        fName + ".mp3");
                                                                            }
                                                                        } else if (scene == 1) {
                                                                            if (pid.contains("lcdoctor")) {
                                                                                upload(uid, pwd, "", startTime, "2", jsonFhrData, phone_model, BabyApplication.mBluetoothDeviceName, tlong, fName + "_fhr.json", fName + ".mp3");
                                                                            } else {
                                                                                upload(uid, pwd, "", startTime, "0", jsonFhrData, phone_model, BabyApplication.mBluetoothDeviceName, tlong, fName + "_fhr.json", fName + ".mp3");
                                                                            }
                                                                        }
                                                                    } else {
                                                                        // Status 614 is checked first, so it reports
                                                                        // FILE_EXIST even though other flags of the same
                                                                        // response may also be set. The same order is used
                                                                        // for the JSON file put below.
                                                                        if (info.statusCode == 614) {
                                                                            handler.sendEmptyMessage(FILE_EXIST); // 文件已存在
                                                                        } else if (info.isNetworkBroken()) {
                                                                            handler.sendEmptyMessage(QINIU_NETWORK_BROKEN);// 网络异常
                                                                        } else if (info.isCancelled()) {
                                                                            handler.sendEmptyMessage(QINIU_CANCELLED); // 用户自定义取消操作
                                                                        } else if (info.isNotQiniu()) {
                                                                            handler.sendEmptyMessage(QINIU_NOT_QINIU); // 未知错误
                                                                        } else if (info.isServerError()) {
                                                                            handler.sendEmptyMessage(QINIU_SERVER_ERROR); // 服务器异常
                                                                        } else {
                                                                            handler.sendEmptyMessage(QINIU_UPLOAD_SOUND_FAIL); // 上传录音文件失败
                                                                        }
                                                                    }
                                                                }
                                                            }, null);
                                                        } else {
                                                            if (info.statusCode == 614) {
                                                                handler.sendEmptyMessage(FILE_EXIST); // 文件已存在
                                                            } else if (info.isNetworkBroken()) {
                                                                handler.sendEmptyMessage(QINIU_NETWORK_BROKEN);// 网络异常
                                                            } else if (info.isCancelled()) {
                                                                handler.sendEmptyMessage(QINIU_CANCELLED); // 用户自定义取消操作
                                                            } else if (info.isNotQiniu()) {
                                                                handler.sendEmptyMessage(QINIU_NOT_QINIU); // 未知错误
                                                            } else if (info.isServerError()) {
                                                                handler.sendEmptyMessage(QINIU_SERVER_ERROR); // 服务器异常
                                                            } else {
                                                                handler.sendEmptyMessage(QINIU_UPLOAD_FHR_FAIL); // 上传fhr文件失败
                                                            }
                                                        }
                                                    }
                                                }, null);
                                            } else if (errcode.equals("3000")) {
                                                // errcode "3000" has its own toast, and every other
                                                // code reports a token failure.
                                                handler.sendEmptyMessage(QINIU_ERROR_CODE); // 其它错误
                                            } else {
                                                handler.sendEmptyMessage(QINIU_RETURN_FAIL); // 获取七牛云token失败
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A body that is not valid JSON counts as a token failure,
                                        // so the progress dialog still closes.
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(QINIU_RETURN_FAIL);
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            handler.sendEmptyMessage(QINIU_REQUEST_FAIL);
                        }
                    });
                }
            }
        }
    }

    private String fMid = null;
    /**
     * Builds the JSON body. "source" is always 2 and "language" follows isZh. A JSONException is
     * only logged, and the body then holds the keys put before it.
     */
    private void upload(String user_uid, String user_pwd, String edittextString, String start_time, String surl, String curve_url, String phone_model, String bluetoothName, String tlong, String surl1, String surl2) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", user_uid);
            jsonObject.put("pwd", user_pwd);
            jsonObject.put("enquire", edittextString);
            jsonObject.put("beginDate", start_time);
            jsonObject.put("save", surl);
            jsonObject.put("fhr", curve_url);
            jsonObject.put("phoneModel", phone_model);
            jsonObject.put("deviceModel", bluetoothName);
            jsonObject.put("source", 2);
            jsonObject.put("timeLong", tlong);
            jsonObject.put("fhrpath", surl1);
            jsonObject.put("audioPath", surl2);
            if (isZh()) {
                jsonObject.put("language", "zh-cn");
            } else {
                jsonObject.put("language", "en-us");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity byteEntity = null;
        try {
            // The body is sent as UTF-8 bytes with an application/json content type.
            byteEntity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            byteEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        HttpUtils.addHeader();
        BabyApplication.asyncHttpClient.post(RecordTocoUploadActivity.this, HttpUtils.UPLOAD_URL, byteEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The reply object is turned into a string and parsed again. optString returns ""
                // for a missing key, so errcode is never null here.
                String jsonStr = new String(response.toString());
                try {
                    if (jsonStr != null) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String errcode = jsonObject.optString("errcode");
                        String replyFlag = jsonObject.optString("replyFlag"); // replyFlag(0:医生未回复，1:医生回复)
                        // The mid from the server becomes the record's ID. It is passed on in
                        // interpretation mode, or written into the .fhr header otherwise.
                        fMid = jsonObject.optString("mid"); // 唯一ID
                        if (errcode != null) {
                            if (errcode.equals("1000")) {
                                // Interpretation mode opens the reply list and closes this screen.
                                // tlong "1205" gives 1205 / 60 = 20 and 1205 % 60 = 5, so the
                                // extra is "20:05". A null tlong gives "00:00".
                                if ((pid != null) && (pid.contains("lcdoctor"))) {
                                    int tLongInt = 0;
                                    if (tlong != null) {
                                        tLongInt = Integer.parseInt(tlong);
                                    }
                                    String tLong = String.format("%02d:%02d", tLongInt / 60, tLongInt % 60);
                                    Intent intent = new Intent(RecordTocoUploadActivity.this, DoctorReplyListActivity.class);
                                    intent.putExtra("f_id", fMid);
                                    intent.putExtra("fName", fName); // 文件名称
                                    intent.putExtra("tLong", tLong); // 时长
                                    intent.putExtra("toatTLong", tlong); // 总时长(以秒为单位)
                                    startActivity(intent);
                                    RecordTocoUploadActivity.this.finish();
                                    ActivityUtils.enterAnim(RecordTocoUploadActivity.this);
                                } else {
                                    Message msg = new Message();
                                    msg.what = SUCCESS;
                                    Bundle bundle = new Bundle();
                                    // Any replyFlag other than "1", including a missing one, is
                                    // sent as "0".
                                    if ((replyFlag != null) && (replyFlag.equals("1"))) {
                                        bundle.putString("param", "1");
                                    } else {
                                        bundle.putString("param", "0");
                                    }
                                    // Only header version 2 or later stores the mid, so older
                                    // files are left unchanged.
                                    if (fh.getVersion() >= 2) {
                                        fh.writeMid(fhrSF, fMid);
                                    }
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                            } else if (errcode.equals("1001")) {
                                // 用户已存在
                                handler.sendEmptyMessage(UID_EXISTED);
                            } else if (errcode.equals("1002")) {
                                // 用户不存在
                                handler.sendEmptyMessage(UID_NO_EXIST);
                            } else if (errcode.equals("1003")) {
                                // 该用户是云端用户
                                handler.sendEmptyMessage(UID_CLOUD_USER);
                            } else if (errcode.equals("1004")) {
                                // 用户名或密码为空
                                handler.sendEmptyMessage(UID_PWD_NULL);
                            } else if (errcode.equals("2000")) {
                                // 参数错误
                                handler.sendEmptyMessage(UID_INVALID);
                            } else if (errcode.equals("2008")) {
                                handler.sendEmptyMessage(UID_OR_PWD_ERROR);
                            } else if (errcode.equals("2014")) {
                                // 上传次数耗尽或者免费次数耗尽
                                handler.sendEmptyMessage(MSG_ERRCODE_2014);
                            } else if (errcode.equals("2016")) {
                                // 文件已存在
                                handler.sendEmptyMessage(FILE_EXIST);
                            } else if (errcode.equals("2019")) {
                                // 电量过低
                                handler.sendEmptyMessage(MSG_ERRCODE_2019);
                            } else if (errcode.equals("2020")) {
                                // 医生服务暂时不可用
                                handler.sendEmptyMessage(MSG_ERRCODE_2020);
                            } else if (errcode.equals("3000")) {
                                // 异常错误
                                handler.sendEmptyMessage(MSG_ERRCODE_3000);
                            }
                            else {
                                // 解读失败
                                handler.sendEmptyMessage(CONSULT_FAIL);
                            }
                        }
                        // Posted after every errcode branch. Most branches also post it from their
                        // own handler case, and the second dismiss does nothing.
                        handler.sendEmptyMessage(MSG_PROGRESS_END);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                handler.sendEmptyMessage(UPLOAD_REQUEST_FAIL);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handler.sendEmptyMessage(UPLOAD_REQUEST_FAIL);
            }
        });
    }

    /**
     * The Handler is created with the activity on the main thread, so handleMessage runs there.
     * That is why network callbacks report through codes instead of touching views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
            case SUCCESS:
                bundle = new Bundle();
                bundle = msg.getData();
                // param must be set before showUploadSuccessDialog runs, because that method reads
                // the field to choose the dialog height.
                param = bundle.getString("param");
                String upload_ok = getResources().getString(R.string.upload_ok1);
                String upload_ok_auto = getResources().getString(R.string.upload_ok_auto);
                if (param != null) {
                    // replyFlag "1" gets the automatic-reply text. "0" gets upload_ok, and both
                    // pid branches show it.
                    if (param.equals("1")) {
                        showUploadSuccessDialog(upload_ok_auto);
                    } else if (param.equals("0")) {
                        if (pid.contains("lcdoctor")) {
                            showUploadSuccessDialog(upload_ok);
                        } else {
                            showUploadSuccessDialog(upload_ok);
                        }
                    }
                }
                // After a success the button is relabelled, restyled and loses its listener, so
                // the same recording cannot be sent again from this screen.
                uploadBtn.setText(getString(R.string.consulted)); // 解读按钮
                uploadBtn.setBackgroundResource(R.drawable.btn_fragment_here_pressed);
                uploadBtn.setOnClickListener(null);
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case FILE_EXIST:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.file_exist)); // 文件已存在
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case CONSULT_FAIL:
                String upload_fail = getResources().getString(R.string.consult_fail);
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, upload_fail);
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case NET_ERR:
                String nonetwork = getResources().getString(R.string.no_network);
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, nonetwork);
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case MSG_PROGRESS_START:
                // Created once, with its text chosen by mode at that moment. Later starts reuse
                // it.
                if (mpd1 == null) {
                    if (pid != null && pid.contains("lcdoctor")) { // 解读模式
                        String uploadText = getResources().getString(R.string.uploading_interpretation);
                        mpd1 = new MyProgressDialog(RecordTocoUploadActivity.this, uploadText);
                    } else {
                        String uploadText = getResources().getString(R.string.uploading);
                        mpd1 = new MyProgressDialog(RecordTocoUploadActivity.this, uploadText);
                    }
                }
                mpd1.show();
                break;
            case MSG_PROGRESS_END:
                // Either dialog may never have been created, hence the null checks. Dismissing
                // both lets this code close whatever is open.
                if (mpd != null) {
                    mpd.dismiss();
                }
                if (mpd1 != null) {
                    mpd1.dismiss();
                }
                break;
            case UID_OR_PWD_ERROR:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getString(R.string.please_number));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case MSG_ERRCODE_3000:
                String program_exception = getResources().getString(R.string.program_exception);
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, program_exception);
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case MSG_ERRCODE_2019:
                String power_error = getResources().getString(R.string.power_error);// 电量过低
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, power_error);
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case MSG_ERRCODE_2014:
                String no_remain = getResources().getString(R.string.query_remain_empty); // 可用的记录次数为零
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, no_remain);
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case MSG_ERRCODE_2020:
                String usable_error = getResources().getString(R.string.service_not_available);// 医生服务暂时不可用
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, usable_error);
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case UID_EXISTED:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.uid_existed));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case UID_NO_EXIST:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.uid_error));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case UID_CLOUD_USER:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.uid_cloud_user));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case UID_PWD_NULL:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.uid_pwd_null));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case UID_INVALID:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.uid_invalid));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_NETWORK_BROKEN:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_network_broken));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_CANCELLED:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_cancelled));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_NOT_QINIU:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_not_qiniu));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_SERVER_ERROR:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_server_error));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_UPLOAD_FHR_FAIL:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_upload_fhr_fail));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_UPLOAD_SOUND_FAIL:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_upload_sound_fail));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_ERROR_CODE:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_error_code));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_RETURN_FAIL:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_return_fail));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case QINIU_REQUEST_FAIL:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.qiniu_request_fail));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            case UPLOAD_REQUEST_FAIL:
                ToastCommom.createToastConfig().ToastShow(RecordTocoUploadActivity.this, null, getResources().getString(R.string.upload_request_fail));
                handler.sendEmptyMessage(MSG_PROGRESS_END);
                break;
            }

        }
    };

    /**
     * The content layout is inflated again on each call. The height depends on param and locale:
     * the standard height for "0", the scene height for Chinese, and the score height otherwise.
     */
    public void showUploadSuccessDialog(String txt) {
        if (noteDialog == null) {
            noteDialog = new AlertDialog.Builder(this).create();
        }
        // A finishing activity cannot show a dialog, so the method returns before show in that
        // case.
        if (this == null || RecordTocoUploadActivity.this == null || RecordTocoUploadActivity.this.isFinishing()) {
            return;
        }
        noteDialog.show();
        Window window = noteDialog.getWindow();
        View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
        TextView contentTv = (TextView)layout1.findViewById(R.id.choice_dlg_content_tv);
        contentTv.setText(txt);
        Button posiBtn = (Button)layout1.findViewById(R.id.choice_dlg_posi_btn);
        Button negaBtn = (Button)layout1.findViewById(R.id.choice_dlg_nega_btn);
        posiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                noteDialog.dismiss();
            }
        });
        negaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                noteDialog.dismiss();
            }
        });
        // The field must be set first; the SUCCESS case sets it before calling this method.
        if (param.equals("0")) {
            // 标准弹框
            int Width = (int)getResources().getDimension(R.dimen.dialog_width);
            int Height = (int)getResources().getDimension(R.dimen.dialog_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Width, Height);
            params.gravity = Gravity.CENTER;
            window.setContentView(layout1, params);
        } else if (isZh()) {
            // 中文两行
            int Width = (int)getResources().getDimension(R.dimen.dialog_width);
            int Height = (int)getResources().getDimension(R.dimen.dialog_height_scene);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Width, Height);
            params.gravity = Gravity.CENTER;
            window.setContentView(layout1, params);
        } else {
            // 英文三行
            int Width = (int)getResources().getDimension(R.dimen.dialog_width);
            int Height = (int)getResources().getDimension(R.dimen.dialog_height_score);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Width, Height);
            params.gravity = Gravity.CENTER;
            window.setContentView(layout1, params);
        }
        // Unlike the other dialogs, this one closes on any touch outside it.
        noteDialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
    }

    /**
     * 判断是中文还是英文系统
     */
    public boolean isZh() {
        // Uses the resource configuration's locale. "zh" returns true, and "en" or "fr" return
        // false.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown = false;
        switch (keyCode) {
        // Back is consumed, returning true, so the exit animation replaces the default transition.
        // Other keys keep the default behaviour.
        case KeyEvent.KEYCODE_BACK:
            finish();
            ActivityUtils.exitAnim(RecordTocoUploadActivity.this);
            isKeyDown = true;
            break;
        default:
            isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so display settings changed on another screen apply on return. The
        // default 1 shows "(10)". A value outside 0 to 3 leaves the previous text.
        tocoResetValue = sp.getInt("toco_reset", 1);
        if (tocoResetValue == 0) {
            tv_toco.setText("(" + 0 + ")");
        } else if (tocoResetValue == 1) {
            tv_toco.setText("(" + 10 + ")");
        } else if (tocoResetValue == 2) {
            tv_toco.setText("(" + 15 + ")");
        } else if (tocoResetValue == 3) {
            tv_toco.setText("(" + 20 + ")");
        }
        // 双曲线控制,1为显示，0为不显示
        single_double = sp.getInt("single_double", 0);
        // The interval affects only the label: 0 gives "(0bpm)", 1 gives "(-20bpm)" and 2 gives
        // "(-30bpm)". Other values keep the previous label.
        curve_interval = sp.getInt("curve_interval", 0);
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
        // 宫动曲线的控制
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
        // AFM控制
        afm_curve = sp.getInt("afm", 0);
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
        // pause runs first and removes playR, so no update tick can read from the player after it
        // is released.
        pause();
        if (player != null) {
            // Stopping and then releasing frees the player's native resources. The player must not
            // be used after this.
            player.stop();
            player.release();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;
        // Only request code 101 is handled here. A result of -1, PackageManager.PERMISSION_DENIED,
        // for any permission opens the explanation dialog.
        if (101 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == -1) {
                    hasPermissionDismiss = true; // 发现有未被允许的权限
                }
            }
            if (hasPermissionDismiss) {
                getString(R.string.prompt);
                String tips = getString(R.string.read_write);
                PermisionUtils.showPermissionDialog(RecordTocoUploadActivity.this, tips);
            }
        }
    }
}
