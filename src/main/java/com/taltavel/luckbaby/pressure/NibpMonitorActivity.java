/*
 * onCreate turns Bluetooth on, binds NibpBleService and schedules a check that fires after 15 s.
 * Once the service connects, the activity hands it mHandleToUI and then starts it. The service's
 * frame and state callbacks are posted to mHandler, which updates the views on the main thread; a
 * finished reading is then saved and uploaded with one shared timestamp. The delayed check reads
 * blueStatus, which the link callback keeps. onDestroy drops the link and unbinds while the
 * service reference still exists, then clears the handler queue.
 */
package com.taltavel.luckbaby.pressure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import java.text.SimpleDateFormat;
import java.util.Date;

import cz.msebera.android.httpclient.Header;

/**
 * Measures blood pressure with the BLE cuff through NibpBleService: the live cuff pressure while
 * measuring, then SYS/DIA/PR, in the unit of the NIBP settings (prefs "config"/"unit": 0 kPa, 1
 * mmHg). Each result is stored in MY_NIBP and posted to BP_UPLOAD, both in mmHg; the history button
 * opens NibpManagementActivity. The cuff is started and stopped on the device itself.
 */
public class NibpMonitorActivity extends Activity implements View.OnClickListener {
    private ImageButton back;
    private ImageView iv_blue;
    private TextView tv_pressure, tv_sys, tv_dia, tv_pr, tv_unit, tv_status;
    private Button btn_history;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onDestroy checks it
     * before it disconnects.
     */
    private NibpBleService mBleService = null;
    /**
     * Set right after bindService so that doUnbindService unbinds only once; calling unbindService
     * for a connection that is no longer registered throws IllegalArgumentException.
     */
    private boolean mIsBound = false;
    /**
     * Last link state reported by bleChangeed; the delayed MSG_DIS reads it to decide whether to
     * show the no-cuff toast.
     */
    private boolean blueStatus;
    /**
     * 0 means kPa and any other value means mmHg; the default 1 applies until onResume reads the
     * preference.
     */
    private int unit = 1;
    /**
     * MSG_RESULT carries a Nibp in obj, MSG_STATE carries the service's command code in arg1, and
     * MSG_DIS carries no data.
     */
    public static final int MSG_RESULT = 1, MSG_STATE = 2, MSG_DIS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_nibp_monitor);
        // Bluetooth is switched on before the service binds, but enable() returns at once and the
        // adapter comes up asynchronously.
        openBT();
        initView();
        doBindService();
        // After 15 s without a connection the "not found" toast shows.
        mHandler.sendEmptyMessageDelayed(MSG_DIS, 15 * 1000);
    }

    private void openBT() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With no adapter the phone has no Bluetooth; the screen stays open and only shows the
        // toast.
        if (adapter == null) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.connect_unsupport_bt));
        } else if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        iv_blue = (ImageView) findViewById(R.id.iv_blue);
        tv_pressure = (TextView) findViewById(R.id.tv_pressure);
        tv_sys = (TextView) findViewById(R.id.tv_sys);
        tv_dia = (TextView) findViewById(R.id.tv_dia);
        tv_pr = (TextView) findViewById(R.id.tv_pr);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_status = (TextView) findViewById(R.id.tv_status);
        btn_history = (Button) findViewById(R.id.btn_history);
        back.setOnClickListener(this);
        btn_history.setOnClickListener(this);
    }

    /**
     * The unit is read on every resume, so a change made in the settings shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        unit = getSharedPreferences("config", Context.MODE_PRIVATE).getInt("unit", 1);
        tv_unit.setText(getString(unit == 0 ? R.string.kPa : R.string.mmHg));
    }

    /**
     * mmHg as shown: unchanged for mmHg, kPa with one decimal by the history screen's maths.
     */
    private String toUnit(int mmHg) {
        // Shifting left by 2 multiplies by 4, the integer division by 3 truncates, and dividing by
        // 10f gives one decimal, so 120 mmHg gives 480/3 = 160, which shows as 16.0, and 121 gives
        // 484/3 = 161, which shows as 16.1.
        return unit == 0 ? String.valueOf(((mmHg << 2) / 3) / 10f) : String.valueOf(mmHg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                ActivityUtils.exitAnim(this);
                break;
            case R.id.btn_history:
                startActivity(new Intent(this, NibpManagementActivity.class));
                ActivityUtils.enterAnim(this);
                break;
        }
    }

    private void doBindService() {
        bindService(new Intent(this, NibpBleService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to NibpBleService.BleBinder requires the service to be bound in this
            // process.
            mBleService = ((NibpBleService.BleBinder) service).getService();
            // The callback is set before start so that frames reported after start have a listener
            // to reach.
            mBleService.setHandleVoid(mHandleToUI);
            mBleService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped here; mIsBound stays true, so onDestroy still unbinds.
            mBleService = null;
        }
    };

    /**
     * handleData and startOrStop come from the service's parser thread, so they go through
     * mHandler; bleChangeed already runs on the main thread.
     */
    private NibpBleService.handleToUI mHandleToUI = new NibpBleService.handleToUI() {
        @Override
        public void handleData(Nibp nibp) {
            mHandler.obtainMessage(MSG_RESULT, nibp).sendToTarget();
        }

        @Override
        public void startOrStop(int startOrStop) {
            mHandler.obtainMessage(MSG_STATE, startOrStop, 0).sendToTarget();
        }

        @Override
        public void bleChangeed(boolean state) {
            blueStatus = state;
            iv_blue.setImageResource(state ? R.drawable.cure_bluetooth1 : R.drawable.cure_bluetooth2);
            if (!state) {
                // A lost link clears only the live pressure; the last SYS, DIA and PR stay on
                // screen.
                tv_pressure.setText("---");
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESULT:
                    displayResult((Nibp) msg.obj);
                    break;
                case MSG_STATE:
                    // Command codes other than these three leave the status text as it was.
                    if (msg.arg1 == Nibp.CMD_DATA) {
                        tv_status.setText(R.string.nibp_measuring);
                    } else if (msg.arg1 == Nibp.CMD_END) {
                        tv_status.setText(R.string.nibp_aborted);
                    } else if (msg.arg1 == Nibp.CMD_RESULT) {
                        tv_status.setText(R.string.nibp_done);
                    }
                    break;
                case MSG_DIS:
                    // No toast shows if the cuff connected within the 15 s or the screen is
                    // closing.
                    if (!blueStatus && !isFinishing()) {
                        ToastCommom.createToastConfig().ToastShow(NibpMonitorActivity.this, null,
                                getString(R.string.not_found_bluetooth));
                    }
                    break;
            }
        }
    };

    /**
     * A live frame shows the cuff pressure; a result shows SYS/DIA/PR and is stored and uploaded.
     */
    private void displayResult(Nibp nibp) {
        // During measuring the sys field holds the live cuff pressure; frames with any other
        // status are ignored.
        if (nibp.nowStatus == Nibp.TESTING) {
            tv_pressure.setText(toUnit(nibp.sys));
        } else if (nibp.nowStatus == Nibp.TESTEND) {
            tv_sys.setText(toUnit(nibp.sys));
            tv_dia.setText(toUnit(nibp.dia));
            // The pulse has no pressure unit, so it skips toUnit.
            tv_pr.setText(String.valueOf(nibp.hr));
            // One timestamp serves both the local row and the upload, so the two records match.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            saveResult(time, nibp);
            uploadResult(time, nibp);
        }
    }

    /**
     * Values go in as raw mmHg whatever the display unit is; SYS and HR are put as strings, DIA as
     * an int. A helper is opened and closed for each result.
     */
    private void saveResult(String time, Nibp nibp) {
        DBOpenHelper db = new DBOpenHelper(this);
        SQLiteDatabase sd = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBOpenHelper.FELLINFO.TIME, time);
        values.put(DBOpenHelper.FELLINFO.SYS, String.valueOf(nibp.sys));
        values.put(DBOpenHelper.FELLINFO.DIA, nibp.dia);
        values.put(DBOpenHelper.FELLINFO.HR, String.valueOf(nibp.hr));
        sd.insert(DBOpenHelper.FELLINFO.TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Posts the reading with the fields bpList.do gives back. "1000" means stored; any other
     * answer or a failure shows the upload failure toast.
     */
    private void uploadResult(String time, Nibp nibp) {
        // Without a network the reading stays only in the local table, and this method does not
        // try again later.
        if (!NetworkAvailableUtil.isNetworkAvailable(this)) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.no_network));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("uid", BabyApplication.uid);
        params.put("sbp", String.valueOf(nibp.sys));
        params.put("dbp", String.valueOf(nibp.dia));
        params.put("pulse", String.valueOf(nibp.hr));
        params.put("uploadTm", time);
        HttpUtils.addHeader();
        BabyApplication.asyncHttpClient.post(HttpUtils.BP_UPLOAD, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply with no errcode gives null, which does not equal the success code and so
                // leads to the failure toast.
                String errcode = JSON.parseObject(new String(responseBody)).getString(HttpUtils.ERRCODE);
                if (!HttpUtils.ERRCODE_1000.equals(errcode)) {
                    // Passing a null error reuses the failure path, so a refused upload shows the
                    // same toast as a failed request.
                    onFailure(statusCode, headers, responseBody, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The reply may arrive after the user has left, so the toast is skipped once the
                // screen is finishing.
                if (!isFinishing()) {
                    ToastCommom.createToastConfig().ToastShow(NibpMonitorActivity.this, null,
                            getString(R.string.upload_request_fail));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key does the same as the back button, including the exit animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ActivityUtils.exitAnim(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isOnScreen is cleared and the link dropped before unbinding, while mBleService can still
        // be reached.
        if (mBleService != null) {
            mBleService.isOnScreen = false;
            mBleService.disConnect();
        }
        doUnbindService();
        // Removes the pending MSG_DIS and any queued results so that none run against the
        // destroyed views.
        mHandler.removeCallbacksAndMessages(null);
    }
}
