/*
 * Runs a Bluetooth device's control screen: it binds to HealthService, sends command packets when
 * the user changes time, strength, function, output or start/stop, and repaints controls from
 * device packets the service passes back. Service callbacks post messages to mHandler, so
 * displayResult and the battery icon update on the UI thread. Each user command sets one of six
 * hold-off counters to 2, and a 200 ms timer counts them down, so a field from a device packet is
 * applied only once its counter reaches 0. The timer also writes byte 0xe1 on every tick, and
 * onDestroy stops the timer, the service link and pending messages.
 */
package com.taltavel.luckbaby.health;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import java.util.Timer;
import java.util.TimerTask;

public class HealthActivity extends Activity implements View.OnClickListener {
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so command writes in
     * click handlers rely on the bind having completed.
     */
    private HealthService mBleService = null;
    /**
     * True from the bindService call until doUnbindService releases it, so unbindService runs at
     * most once per bind.
     */
    private boolean mIsBound = false;
    public BluetoothAdapter mBluetoothAdapter = null;
    private Button btnFunction, btnOutput, btnPosition, cureAlarm;
    /**
     * 设置圆圈进度条
     */
    private ArcProgress mArcProgress;
    /**
     * 设置长条进度条
     */
    private LineProgress mLineProgress;
    private ImageView cureBluetooth, cureBattery;
    private int index = 0;
    /**
     * Stays -1 until the first device packet sets it to the low four bits of cure.battery (0..15);
     * back handling and the 15 s MSG_DIS check treat any value >= 0 as a connected device.
     */
    private int probeBattery = -1;
    /**
     * Levels matched by showProbeBattery; any other level falls back to the empty icon.
     */
    private final int BATTERY0 = 0, BATTERY1 = 1, BATTERY2 = 2, BATTERY3 = 3;
    /**
     * UI toggles that displayResult may overwrite from device packets once the matching hold-off
     * counter reaches 0.
     */
    private boolean isStart = false, isSingleLine = false, isFunction = false;
    private ImageView cureSub, cureStart, cureAdd;
    private TextView mTitleTv,cureTextView;
    /**
     * Hold-off counters, all starting at 2: a user command resets one to 2, each 200 ms timer tick
     * lowers it by 1, and displayResult reads the matching device field only at 0. For example,
     * strength set at tick time t reads 1 at t+200 ms and 0 at t+400 ms, so replies inside that
     * window cannot undo the user's change.
     */
    private byte qiangdushezhiLost = 2, shijianshezhiLost = 2, statusLost = 2, xiangmushezhi = 2, singleOrDoubleLineLost = 2, version = 2;
    /**
     * circleProgress is in minutes, matching ArcProgress; lineProgress is the strength level sent
     * as one byte.
     */
    private int selectedItem = 0, circleProgress, lineProgress, alarm;
    /**
     * One outgoing packet object reused for every command; each command sets dataType and its own
     * field, so fields set by earlier commands stay in the object.
     */
    private HealthData mBluetoothData = new HealthData(0);
    /**
     * Labels for the two function states; selectedItem indexes this array and the two arrays
     * below.
     */
    private Integer[] items = new Integer[]{R.string.lactagogue, R.string.analgesia};
    /**
     * Position label per selectedItem, read in step with icon by showPosition_Layout.
     */
    private Integer[] item = new Integer[]{
            R.string.breast, R.string.sacrococcyx, R.string.little_belly,
            R.string.sacrococcyx, R.string.little_belly, R.string.sacrococcyx, R.string.waist2};
    /**
     * Images for the list dialog, indexed by the row the user taps.
     */
    private int[] icons = new int[]{
            R.drawable.shoulder,
            R.drawable.back, R.drawable.waist,
            R.drawable.arm,
            R.drawable.thigh,
            R.drawable.shank,
            R.drawable.foot};
    /**
     * Image per selectedItem, shown beside the label taken from item.
     */
    private int[] icon = new int[]{
            R.drawable.chcr_xyzs,
            R.drawable.pdkf_zgfj, R.drawable.mxpqy_shzt,
            R.drawable.pdkf_zgfj,
            R.drawable.mxpqy_shzt,
            R.drawable.pdkf_zgfj,
            R.drawable.chxt};
    /**
     * dialog holds whichever picker is open, and opening another cancels it; noteDialog is shared
     * by noteDialog() and lostDialog().
     */
    private AlertDialog dialog, noteDialog;
    /**
     * mpd is only dismissed here; mpd1 is built once on the first charging packet and reused after
     * that.
     */
    private MyProgressDialog mpd, mpd1;
    private View layoutPosi, layoutFun;
    private TextView textView;
    private ImageButton back;
    private MyAdapter adapter;
    private Position7Adapter position7Adapter;
    private TextView tv_chcr, tv_zgfj, tv_dlsc, tv_slsc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The 15 s MSG_DIS check is posted before the bind, so it fires whether or not a device
        // ever reports.
        super.onCreate(savedInstanceState);
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_health);
        mHandler.sendEmptyMessageDelayed(MSG_DIS, 15000);
        // Bluetooth is switched on before the bind, so the service can start with the adapter on
        // or turning on.
        openBT();
        doBindService();
        initView();
    }

    /**
     * Enables Bluetooth if the device supports it and it is switched off
     */
    private void openBT() {
        // If the device has no adapter, only a toast is shown, and the bind in onCreate still
        // runs.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.not_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * Looks up the controls, sets the default purple labels for the off states of both switches,
     * and routes taps to onClick.
     */
    private void initView() {

        mTitleTv = (TextView) findViewById(R.id.title_tv);

        back = (ImageButton) findViewById(R.id.back);
        btnFunction = (Button) findViewById(R.id.btn_function_item);
        cureAlarm = (Button) findViewById(R.id.btn_alarm);
        btnOutput = (Button) findViewById(R.id.btn_output);
        tv_chcr = (TextView) findViewById(R.id.tv_chcr);
        tv_zgfj = (TextView) findViewById(R.id.tv_zgfj);
        tv_dlsc = (TextView) findViewById(R.id.tv_dlsc);
        tv_slsc = (TextView) findViewById(R.id.tv_slsc);
        tv_chcr.setTextColor(getResources().getColor(R.color.purple));
        tv_dlsc.setTextColor(getResources().getColor(R.color.purple));

        btnPosition = (Button) findViewById(R.id.btn_position);
        cureBluetooth = (ImageView) findViewById(R.id.bluetooth_icon);
        cureBattery = (ImageView) findViewById(R.id.battery_icon);
        cureSub = (ImageView) findViewById(R.id.sub);
        cureStart = (ImageView) findViewById(R.id.start);
        cureAdd = (ImageView) findViewById(R.id.add);
        cureTextView = (TextView) findViewById(R.id.tv_start);
        mArcProgress = (ArcProgress) findViewById(R.id.circleProgress);
        mLineProgress = (LineProgress) findViewById(R.id.lineProgress);


        back.setOnClickListener(this);
        btnFunction.setOnClickListener(this);
        btnOutput.setOnClickListener(this);
        btnPosition.setOnClickListener(this);
        cureSub.setOnClickListener(this);
        cureStart.setOnClickListener(this);
        cureAdd.setOnClickListener(this);
        mArcProgress.setOnClickListener(this);

        // Dragging and touching only track the dial value; a command is sent only on release, with
        // time in seconds, e.g. 5 minutes becomes time 300 with packet type 0xE4.
        mArcProgress.setCircleProgressChangeListener(new CircleProgressChangeListener() {
            @Override
            public void onCircleProgressReleased(int progress) {
                circleProgress = progress;
                mBluetoothData.dataType = (byte) 0xE4;
                mBluetoothData.time = circleProgress * 60;
                mBleService.WriteData(mBluetoothData);
                // Restarting the time hold-off keeps an older device time from moving the dial
                // back right after release.
                shijianshezhiLost = 2;
            }

            @Override
            public void onCircleProgressDragged(int progress) {
                circleProgress = progress;
            }

            @Override
            public void onCircleProgressTouched(int progress) {
                circleProgress = progress;
                // Touching starts the hold-off as soon as the finger lands, before any release
                // sends a value.
                shijianshezhiLost = 2;
            }
        });
        // Only the counter and the local value change here; the strength is sent by the sub and
        // add buttons.
        mLineProgress.setLineProgressChangeListener(new LineProgressChangeListener() {
            @Override
            public void onLineProgressChange(int progress) {
                lineProgress = progress;
                qiangdushezhiLost = 2;
            }
        });

    }

    /**
     * Moves the highlighted row of the list dialog and redraws it.
     */
    public void setSeclectionItem(int position) {
        position7Adapter.setSeclection(position);
        position7Adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // A received packet means a device is linked, so leaving goes through the
                // confirmation dialog instead of finishing at once.
                if (probeBattery >= 0) {
                    String txtString = getResources().getString(R.string.are_monitoring);
                    noteDialog(txtString);
                } else {
                    finish();
                    ActivityUtils.exitAnim(this);
                }
                break;
            case R.id.btn_position:
                // Values 7 to 9 open the list dialog with its own row images; every other value
                // opens the single-position dialog.
                if (selectedItem == 7 || selectedItem == 8 || selectedItem == 9) {
                    showPosition_Layout_list();
                } else {
                    showPosition_Layout();
                }
                break;
            case R.id.btn_function_item:
                // Off sends curentStatus 1 and on sends 2 (selectedItem + 1), which matches
                // displayResult reading menu value 1 as off.
                if (isFunction) {// on --> off
                    selectedItem = 0;
                    mBluetoothData.dataType = (byte) 0xe6;
                    mBluetoothData.curentStatus = (byte) (selectedItem + 1);
                    mBleService.WriteData(mBluetoothData);
                    isFunction = false;
                    btnFunction.setBackgroundResource(R.drawable.function_switch_off);
                    tv_chcr.setTextColor(getResources().getColor(R.color.purple));
                    tv_zgfj.setTextColor(getResources().getColor(R.color.text_gray));
                } else {// off --> on
                    selectedItem = 1;
                    mBluetoothData.dataType = (byte) 0xe6;
                    mBluetoothData.curentStatus = (byte) (selectedItem + 1);
                    mBleService.WriteData(mBluetoothData);
                    isFunction = true;
                    btnFunction.setBackgroundResource(R.drawable.function_switch_on);
                    tv_chcr.setTextColor(getResources().getColor(R.color.text_gray));
                    tv_zgfj.setTextColor(getResources().getColor(R.color.pink));
                }
                xiangmushezhi = 2;
                // The switch stays disabled for 500 ms until the FUNCATION message re-enables it,
                // which limits how fast commands are sent.
                btnFunction.setEnabled(false);
                Message message = new Message();
                message.what = FUNCATION;
                mHandler.sendMessageDelayed(message, 500);
                break;
            case R.id.btn_output:
                // Both directions send the same 0xe7 packet; the local switch flips, and later
                // device replies confirm it through bit 0x10 of single_double.
                if (isSingleLine) {// on --> off
                    mBluetoothData.dataType = (byte) 0xe7;
                    mBleService.WriteData(mBluetoothData);
                    isSingleLine = false;
                    btnOutput.setBackgroundResource(R.drawable.output_switch_off);
                    tv_dlsc.setTextColor(getResources().getColor(R.color.purple));
                    tv_slsc.setTextColor(getResources().getColor(R.color.text_gray));
                } else {// off --> on
                    mBluetoothData.dataType = (byte) 0xe7;
                    mBleService.WriteData(mBluetoothData);
                    isSingleLine = true;
                    btnOutput.setBackgroundResource(R.drawable.output_switch_on);
                    tv_dlsc.setTextColor(getResources().getColor(R.color.text_gray));
                    tv_slsc.setTextColor(getResources().getColor(R.color.pink));
                }
                singleOrDoubleLineLost = 2;
                btnOutput.setEnabled(false);
                Message message1 = new Message();
                message1.what = OUTPUT;
                mHandler.sendMessageDelayed(message1, 500);
                break;
            case R.id.start:
                // startMonitor and stopMonitor send their own one-byte command first; the 0xe9
                // packet below follows in both cases.
                if (isStart) {// stop 停止
                    stopMonitor();
                } else {// start
                    startMonitor();
                }
                statusLost = 2;
                mBluetoothData.dataType = (byte) 0xe9;
                mBleService.WriteData(mBluetoothData);
                break;
            case R.id.sub:
                // The new level is drawn at once and sent as a single byte; the button is locked
                // for 500 ms until the LEFT message.
                lineProgress--;
                mLineProgress.setProgress(lineProgress);
                mBluetoothData.dataType = (byte) 0xe5;
                mBluetoothData.strength = (byte) lineProgress;
                mBleService.WriteData(mBluetoothData);
                qiangdushezhiLost = 2;
                cureSub.setEnabled(false);
                Message message2 = new Message();
                message2.what = LEFT;
                mHandler.sendMessageDelayed(message2, 500);
                break;
            case R.id.add:
                // Same sequence as sub, but raising the level and unlocking through the RIGHT
                // message.
                lineProgress++;
                mLineProgress.setProgress(lineProgress);
                mBluetoothData.dataType = (byte) 0xe5;
                mBluetoothData.strength = (byte) lineProgress;
                mBleService.WriteData(mBluetoothData);
                qiangdushezhiLost = 2;
                cureAdd.setEnabled(false);
                Message message3 = new Message();
                message3.what = RIGHT;
                mHandler.sendMessageDelayed(message3, 500);
                break;
            default:
                break;
        }
    }

    /**
     * While running, the function and output switches lose their listeners, so they cannot be
     * changed until stopMonitor or a stop packet restores them.
     */
    private void startMonitor() {
        mBleService.WriteData((byte) 0xe2);
        cureStart.setBackgroundResource(R.drawable.cure_stop_selector);
        cureTextView.setText(getString(R.string.stop));
        isStart = true;
        btnFunction.setOnClickListener(null);
        btnOutput.setOnClickListener(null);
    }

    /**
     * Restores the switch listeners that startMonitor removed and shows the start image and label
     * again.
     */
    private void stopMonitor() {
        mBleService.WriteData((byte) 0xe3);
        cureStart.setBackgroundResource(R.drawable.cure_start_selector);
        cureTextView.setText(getString(R.string.start));
        isStart = false;
        btnFunction.setOnClickListener(this);
        btnOutput.setOnClickListener(this);
    }

    /**
     * Maps a level to its icon: 0, 1, 2 and 3 pick their own image, and anything else, including
     * the initial -1, shows battery0.
     */
    private void showProbeBattery(int power) {
        int id = 0;
        switch (power) {
            case BATTERY0:
                id = R.drawable.battery0;
                break;
            case BATTERY1:
                id = R.drawable.battery1;
                break;
            case BATTERY2:
                id = R.drawable.battery2;
                break;
            case BATTERY3:
                id = R.drawable.battery30;
                break;
            default:
                id = R.drawable.battery0;
                break;
        }
        cureBattery.setImageResource(id);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; mConnection receives the binder and finishes
     * the setup.
     */
    private void doBindService() {
        bindService(new Intent(HealthActivity.this, HealthService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * The flag guard keeps a second call from unbinding a connection that was already released.
     */
    public void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Called when the service reports the link as down: it resets the dial, seconds text, strength
     * bar, alarm, Bluetooth and battery icons to their empty state.
     */
    private void clearDataShow() {
        if (mpd != null && this != null && !this.isFinishing()) {
            mpd.dismiss();
        }
        mArcProgress.setProgress(0);
        mArcProgress.setSeconds("00");
        mLineProgress.setProgress(0);
        cureAlarm.setVisibility(View.GONE);
        cureBluetooth.setImageResource(R.drawable.cure_bluetooth2);
        cureBattery.setImageResource(R.drawable.battery0);
    }

    /**
     * @param s second
     * @return time as mm:ss
     */
    public String formatTime(int s) {
        // Splits seconds into minutes and remainder, padding each part below 10 with a zero, e.g.
        // 125 gives m 2 and i 5, so the result is "02:05"; 600 gives "10:00".
        int m = s / 60;
        int i = s % 60;
        String t;
        if (m < 10) {
            t = "0" + m;
        } else {
            t = Integer.toString(m);
        }
        if (i < 10) {
            t += ":0" + i;
        } else {
            t += ":" + i;
        }
        return t;
    }

    private void displayResult(HealthData cure) {
        // Type 1 packets carry the full device state; each field is applied only if its hold-off
        // counter has reached 0.
        if (cure.dataType == 1) {
            if (xiangmushezhi == 0) {
                // The top bit is masked off before comparing, so both 0x01 and 0x81 count as menu
                // 1 (off); any other value turns the switch on.
                int menu = cure.curentStatus;
                menu &= 0x7F;
                Log.e("RECEIVE", "menu=" + menu);
                if (menu == 1) {
                    if (isFunction) {
                        isFunction = false;
                        btnFunction.setBackgroundResource(R.drawable.function_switch_off);
                        tv_chcr.setTextColor(getResources().getColor(R.color.purple));
                        tv_zgfj.setTextColor(getResources().getColor(R.color.text_gray));
                    }
                } else {
                    if (!isFunction) {
                        isFunction = true;
                        btnFunction.setBackgroundResource(R.drawable.function_switch_on);
                        tv_chcr.setTextColor(getResources().getColor(R.color.text_gray));
                        tv_zgfj.setTextColor(getResources().getColor(R.color.pink));
                    }

                }
            }

            // Both circleStatus and the time counter must be 0 before the dial follows the device.
            if (circleStatus == 0) {
                if (shijianshezhiLost == 0) {
                    // Keeps the low 12 bits as seconds (0..4095). For example, 185 gives 3 minutes
                    // for the dial and "03:05", whose part after the colon, "05", becomes the
                    // seconds label.
                    int timeProgress = cure.time & 0xFFF;
                    timeProgress /= 60;
                    String format = formatTime(cure.time & 0xFFF);

                    if (format.length() > 0) {
                        String newStr = format.substring(format.indexOf(":")+1,format.length());
                        Log.e("RECEIVE", "formatTime:" + newStr);
                        mArcProgress.setSeconds(newStr);
                    }

                    // The dial is redrawn only when the whole-minute value changes; the seconds
                    // label above updates on every packet.
                    if (timeProgress == circleProgress) {

                    } else {
                        circleProgress = timeProgress;
                        mArcProgress.setProgress(circleProgress);
                    }
                }
            }
            if (circleProgress == 0) {
                circleProgress = 0;
            }
            if (qiangdushezhiLost == 0) {
                // Masking with 0xFF reads the byte as unsigned, so a raw -56 becomes 200 instead
                // of a negative level.
                lineProgress = cure.strength;
                lineProgress &= 0xFF;
                mLineProgress.setProgress(lineProgress);
                Log.e("RECEIVE", "cure.strength = " + cure.strength);
                if (lineProgress >= 30) {
                } else {
                }
            }

            if (statusLost == 0) {
                // A zero StartOrStop means stopped; the UI and listeners change only when they
                // disagree with the packet, so repeat packets cause no redraw.
                if (cure.StartOrStop == 0) {
                    if (isStart) {
                        isStart = false;
                        cureStart.setBackgroundResource(R.drawable.cure_start_selector);
                        cureTextView.setText(getString(R.string.start));
                        btnFunction.setOnClickListener(this);
                        btnOutput.setOnClickListener(this);
                    }
                } else {
                    if (!isStart) {
                        isStart = true;
                        cureStart.setBackgroundResource(R.drawable.cure_stop_selector);
                        cureTextView.setText(getString(R.string.stop));
                        btnFunction.setOnClickListener(null);
                        btnOutput.setOnClickListener(null);
                    }
                }
            }
            if (version == 0) {
                String version = cure.version;
                Log.e("TAG", "version=" + cure.version);
            }

            if (singleOrDoubleLineLost == 0) {
                Log.e("RECEIVE", "single_double=" + (cure.single_double & 0x10));
                // Bit 0x10 of single_double is the output state: clear means the off position of
                // the output switch, set means on.
                if ((cure.single_double & 0x10) == 0) {
                    if (isSingleLine) {
                        isSingleLine = false;
                        btnOutput.setBackgroundResource(R.drawable.output_switch_off);
                        tv_dlsc.setTextColor(getResources().getColor(R.color.purple));
                        tv_slsc.setTextColor(getResources().getColor(R.color.text_gray));
                    }
                } else {
                    if (!isSingleLine) {
                        isSingleLine = true;
                        btnOutput.setBackgroundResource(R.drawable.output_switch_on);
                        tv_dlsc.setTextColor(getResources().getColor(R.color.text_gray));
                        tv_slsc.setTextColor(getResources().getColor(R.color.pink));
                    }
                }
            }

            // Updated on every type 1 packet, regardless of the counters; the handler shows the
            // icon right after this method returns.
            probeBattery = cure.battery & 0x0F;
            Log.e("RECEIVE", "probeBattery=" + probeBattery);

            alarm = cure.alarmStatus;
            alarm &= 0xFF;
            Log.e("RECEIVE", "alarm=" + cure.alarmStatus);
            // A zero alarm hides the label; a non-zero value that matches no case below leaves the
            // label as it was.
            if (alarm == 0x00) {
                cureAlarm.setVisibility(View.INVISIBLE);
            }
            // With bit 0x10 clear, only low-bit value 3 raises an alarm; with it set, values 1, 2
            // and 3 each show their own text.
            if ((cure.single_double & 0x10) == 0) {
                if ((alarm & 0x03) == 3) {
                    cureAlarm.setText(getResources().getString(R.string.fall));
                    cureAlarm.setVisibility(View.VISIBLE);
                }
            } else {
                if ((alarm & 0x03) == 1) {
                    cureAlarm.setText(getResources().getString(R.string.fall1));
                    cureAlarm.setVisibility(View.VISIBLE);
                } else if ((alarm & 0x03) == 2) {
                    cureAlarm.setText(getResources().getString(R.string.fall2));
                    cureAlarm.setVisibility(View.VISIBLE);
                } else if ((alarm & 0x03) == 3) {
                    cureAlarm.setText(getResources().getString(R.string.fall));
                    cureAlarm.setVisibility(View.VISIBLE);
                }
            }
        }
        // A type 7 packet first closes the shared note dialog, then shows the charging dialog when
        // charging is 1.
        if (cure.dataType == 7) {
            Log.e("RECEIVE", "charging=" + cure.charging);
            if (noteDialog != null) {
                noteDialog.dismiss();
            }
            if (cure.charging == 1) {
                if (mpd1 == null) {
                    mpd1 = new MyProgressDialog(this, getResources().getString(R.string.device_charging));
                }
                mpd1.show();
            }
        }
    }

    /**
     * Builds a grid picker over items; a pick stores the index, relabels the function button,
     * closes the dialog and sends it as curentStatus position + 1 with type 0xE6.
     */
    private void showDialog_Layout() {
        layoutFun = LayoutInflater.from(HealthActivity.this).inflate(R.layout.bank_grid, null);
        GridView gridView = (GridView) layoutFun.findViewById(R.id.grid);
        adapter = new MyAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                index = position;
                selectedItem = position;
                if (items.length > 0) {
                    btnFunction.setText(items[position]);
                }

                dialog.dismiss();
                adapter.notifyDataSetChanged();
                mBluetoothData.dataType = (byte) 0xE6;
                mBluetoothData.curentStatus = (byte) (position + 1);
                mBleService.WriteData(mBluetoothData);
                xiangmushezhi = 2;

            }
        });
        // The second argument is a theme resource value passed to the builder; any picker still
        // open is cancelled before the new one is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
        builder.setView(layoutFun);
        if (dialog != null) {
            dialog.cancel();
        }

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * Shows the label, position text and image for the current selectedItem from the parallel
     * arrays items, item and icon.
     */
    private void showPosition_Layout() {
        layoutPosi = LayoutInflater.from(HealthActivity.this).inflate(R.layout.position_layout, null);
        TextView position_layout_btn = (TextView) layoutPosi.findViewById(R.id.position_layout_btn);
        TextView position_layout_tv = (TextView) layoutPosi.findViewById(R.id.position_layout_tv);
        ImageView position_layout_iv = (ImageView) layoutPosi.findViewById(R.id.position_layout_iv);
        if (selectedItem >= 0 && items.length > 0) {
            position_layout_btn.setText(items[selectedItem]);
            position_layout_tv.setText(item[selectedItem]);
            position_layout_iv.setImageResource(icon[selectedItem]);

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
        builder.setView(layoutPosi);
        if (dialog != null) {
            dialog.cancel();
        }

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * A fresh adapter is built each time, and its highlight starts on row 0; tapping a row moves
     * the highlight and swaps the image from icons.
     */
    private void showPosition_Layout_list() {
        layoutPosi = LayoutInflater.from(HealthActivity.this).inflate(R.layout.position_list, null);
        ListView listView = (ListView) layoutPosi.findViewById(R.id.list);
        final ImageView iv = (ImageView) layoutPosi.findViewById(R.id.position_iv);
        position7Adapter = new Position7Adapter(this);
        listView.setAdapter(position7Adapter);
        setSeclectionItem(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                setSeclectionItem(position);
                iv.setImageResource(icons[position]);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
        builder.setView(layoutPosi);
        if (dialog != null) {
            dialog.cancel();
        }

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed (true); other keys go to the default handling.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The task is moved to the background before deciding whether to confirm or
                // finish.
                moveTaskToBack(false);
                if (probeBattery >= 0) {
                    String txtString = getResources().getString(R.string.are_monitoring);
                    noteDialog(txtString);
                } else {
                    finish();
                    ActivityUtils.exitAnim(this);
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Message codes for mHandler: service data, connection loss, and the four 500 ms button
     * unlocks.
     */
    public static final int MSG_DIS = 0, MSG_SHOW_URINE_RESULT = 1, CONNECTION_EXCEPTION = 2, LEFT = 3, RIGHT = 4, FUNCATION = 5, OUTPUT = 6;
    /**
     * The time block in displayResult applies only while this shared static flag is 0.
     */
    public static byte circleStatus = 0;
    /**
     * The activity's main-thread handler: service callbacks and delayed unlocks arrive here, so
     * all UI changes they cause run on the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DIS:
                    // Reached 15 s after onCreate: if no packet has set the battery level by then,
                    // the wait dialog closes and a fixed toast reports that no device was found.
                    if (probeBattery >= 0) {
                        if (HealthActivity.this != null && this != null && !HealthActivity.this.isFinishing()) {
                            if (mpd != null) {
                                mpd.dismiss();
                            }
                        }

                    } else {
                        if (HealthActivity.this != null && this != null && !HealthActivity.this.isFinishing()) {
                            if (mpd != null) {
                                mpd.dismiss();
                            }
                        }

                        String txtString = getResources().getString(R.string.equipment_disconnected);
                        ToastCommom.createToastConfig().ToastShow(HealthActivity.this, null, "未搜索到蓝牙设备");
                    }
                    break;
                case MSG_SHOW_URINE_RESULT:
                    // The battery icon is redrawn after every result, from the level that
                    // displayResult just stored.
                    displayResult((HealthData) msg.obj);
                    showProbeBattery(probeBattery);
                    break;
                case CONNECTION_EXCEPTION:
                    // Sent by exceptionExitListener; the dialog's only button finishes the
                    // activity.
                    String txtString = getResources().getString(R.string.equipment_disconnected);
                    lostDialog(txtString);
                    break;
                case FUNCATION:
                    btnFunction.setEnabled(true);
                    break;
                case OUTPUT:
                    btnOutput.setEnabled(true);
                    break;
                case LEFT:
                    cureSub.setEnabled(true);
                    break;
                case RIGHT:
                    cureAdd.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    private Timer timer;
    private ServiceConnection mConnection = new ServiceConnection() {
        // Registers the data and exception callbacks before start(), so the service has somewhere
        // to deliver its first results.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mBleService = ((HealthService.BleBinder) rawBinder).getService();
            mBleService.setHandleVoid(mHandleToUI);
            mBleService.setOnExceptionExitListener(exceptionExitListener);
            mBleService.start();
            // Every 200 ms, on the UI thread, the hold-off counters step toward 0 and a single
            // byte is written. The first run comes 1 ms after binding; onDestroy cancels it.
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (qiangdushezhiLost > 0)
                                qiangdushezhiLost--;
                            if (shijianshezhiLost > 0)
                                shijianshezhiLost--;
                            if (statusLost > 0)
                                statusLost--;
                            if (singleOrDoubleLineLost > 0)
                                singleOrDoubleLineLost--;
                            if (xiangmushezhi > 0)
                                xiangmushezhi--;
                            if (version > 0)
                                version--;
                            mBleService.WriteData((byte) 0xe1);
                        }
                    });
                }
            };
            timer.schedule(task, 1, 200);
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Only the reference is dropped; the timer keeps running until onDestroy cancels it.
            mBleService = null;
        }
    };

    /**
     * Called by the service on an abnormal exit; it only posts CONNECTION_EXCEPTION, so the dialog
     * is built on the main thread.
     */
    private HealthService.OnExceptionExitListener exceptionExitListener = new HealthService.OnExceptionExitListener() {
        @Override
        public void onExceptionExit() {
            mHandler.sendEmptyMessage(CONNECTION_EXCEPTION);
        }

    };

    /**
     * Receives device state from the service; data is passed through mHandler as a Message rather
     * than drawn here.
     */
    private HealthService.handleToUI mHandleToUI = new HealthService.handleToUI() {
        @Override
        public void handleData(HealthData mCure) {
            // Message.obtain takes a pooled message; the HealthData object travels in obj to
            // MSG_SHOW_URINE_RESULT.
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_URINE_RESULT;
            msg.obj = mCure;
            mHandler.sendMessage(msg);
        }

        @Override
        public void bleChangeed(boolean statusChange) {
            // false means the link dropped and the screen is reset; true switches to the linked
            // icon, closes the wait dialog and sets the title.
            if (!statusChange) {
                clearDataShow();
            } else {
                cureBluetooth.setImageResource(R.drawable.cure_bluetooth1);
                if (HealthActivity.this != null && this != null && !HealthActivity.this.isFinishing()) {
                    if (mpd != null) {
                        mpd.dismiss();
                    }
                    if(mTitleTv !=null)
                    mTitleTv.setText(getResources().getString(R.string.postpartum)+"(V1_0_1)");
                }
            }
        }
    };

    /**
     * Asks for confirmation before leaving while a device is linked; the positive button finishes
     * the activity and the negative one only closes the dialog.
     */
    private void noteDialog(String text) {
        if (noteDialog == null) {
            noteDialog = new AlertDialog.Builder(this).create();
        }
        if (this != null && this != null && !this.isFinishing()) {
            noteDialog.show();
        }
        // The window content is replaced after show(), with the custom layout sized from the
        // dialog_width and dialog_height dimensions.
        Window window = noteDialog.getWindow();
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_note_health, null);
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
            }
        });

        int width = (int) getResources().getDimension(R.dimen.dialog_width);
        int height = (int) getResources().getDimension(R.dimen.dialog_height);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        window.setContentView(layout, params);
        noteDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Uses the same noteDialog object as the confirmation dialog, but with a single-button layout
     * that finishes the activity.
     */
    private void lostDialog(String text) {
        if (noteDialog == null) {
            noteDialog = new AlertDialog.Builder(this).create();
        }
        if (this != null && this != null && !this.isFinishing()) {
            noteDialog.show();
        }
        Window window = noteDialog.getWindow();
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
        TextView noteTV = (TextView) layout.findViewById(R.id.choice_dlg_content_tv);
        Button posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);

        noteTV.setText(text);
        posiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteDialog.dismiss();
                finish();
            }
        });

        int width = (int) getResources().getDimension(R.dimen.dialog_width);
        int height = (int) getResources().getDimension(R.dimen.dialog_height);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        window.setContentView(layout, params);
        noteDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: service flag and disconnect, unbind, timer stop, then removal
        // of every pending handler message.
        super.onDestroy();
        // Service cleanup runs only if the connection was made. The bind is released either
        // way.
        if (mBleService != null) {
            mBleService.isOnScreen = false;
            mBleService.disConnect();
        }
        doUnbindService();
        if (timer != null) {
            timer.cancel();
        }
        // A null token removes all callbacks and messages, including the delayed button unlocks
        // and MSG_DIS, so none run after destroy.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeMessages(MSG_SHOW_URINE_RESULT);
    }

    /**
     * Backs the grid in showDialog_Layout, with one cell per entry of items.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflater;

        public MyAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Two rows, since items holds two labels.
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int id) {
            // The row position doubles as its id.
            return id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // Recycled cells are reused; only their text is reset for the new position.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.bank_item, null);

            }
            // Stores the looked-up view in the activity field textView, which is overwritten for
            // each cell drawn.
            textView = (TextView) convertView.findViewById(R.id.list_text);
            if (items.length > 0) {
                textView.setText(items[position]);

            }

            return convertView;
        }
    }
}
