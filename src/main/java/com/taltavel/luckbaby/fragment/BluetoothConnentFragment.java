/*
 * Lets the user scan for nearby Bluetooth devices, shows their names in a list, and opens
 * MonitorTocoActivity for the one that is tapped. The scan type comes from the "bluetoothMode"
 * preference, read on each resume. Mode 0 uses an LE scan callback that posts FIND_DEVICE messages
 * to the handler. Mode 1 runs classic discovery, whose ACTION_FOUND broadcasts reach the receiver,
 * and also adds bonded devices. Every found device is appended to deviceBt and bluetoothsList at
 * the same position; LE results also append a flag to isBleList. A tapped classic device that is
 * not bonded goes through handler messages that start bonding, poll once a second, and open the
 * monitor when bonded, with a 15 s runnable as a fallback.
 */
package com.taltavel.luckbaby.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.MonitorTocoActivity;
import com.taltavel.luckbaby.adapter.BluetoothsListBaseAdapter;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.dialog.UserManualPopupWindow;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.PermisionUtils;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 搜索页面
 */

public class BluetoothConnentFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Because the view is cached, later onCreateView calls return it without inflating again, so
     * the listeners and the broadcast receiver are set up only once per fragment instance.
     */
    private View rootView;// 缓存Fragment view

    private BluetoothAdapter mBluetoothAdapter = null;
    private MyProgressDialog dialog = null;
    /**
     * Values of Message.what that the handler switches on.
     */
    private static final int FIND_DEVICE = 0;//搜索到蓝牙
    private static final int PAIR_DEVICE = 1;//搜索蓝牙配对
    private static final int FIND_SPP_DEVICE = 2;
    private static final int CONNECT_DEVICE = 4;//连接配对设备
    /**
     * Set by the start methods and cleared by the stop methods; a tap on img_load reads it to
     * decide whether to start or stop a scan.
     */
    private boolean scanning=false;
    /**
     * Holds only the marker result of the most recent LE scan record; it is read just to build
     * msg.arg1.
     */
    private boolean isBleSate=false;
    /**
     * Intent extra key that carries isble ("true", "false" or null) to MonitorTocoActivity.
     */
    public static final String BLEMARK = "android.bluetooth.device.extra.BLEMARK";
    private SharedPreferences sp=null;
    /**
     * Reloaded from SharedPreferences in every onResume, so a changed setting applies the next
     * time the fragment is shown.
     */
    private int bluetoothMode=0;//0-ble，1-spp，app设置
    /**
     * deviceBt and bluetoothsList are always appended together, so a list-view position is also
     * the index of that device in deviceBt.
     */
    private List<BluetoothDevice> deviceBt;//bt设备
    private ArrayList<String> bluetoothsList;//需显示的设备
    /**
     * Filled only by FIND_DEVICE, so devices found by classic discovery or taken from the bonded
     * set have no entry here.
     */
    private ArrayList<String> isBleList;
    private ListView listView;
    private BluetoothsListBaseAdapter adapter;
    private Animation myAlphaAnimation = null;
    private ImageView myImageView;
    private ImageView myImageViewload;
    private TextView tvTextView;
    private Button btn_here;
    /**
     * Written in onItemClick and in CONNECT_DEVICE; if neither of them sets it, it keeps the value
     * from the previous tap.
     */
    private String isble=null;
    /**
     * Holds the most recently posted 15 s runnable, so the BOND_BONDED branch can remove it from
     * the handler.
     */
    private Runnable pairTimeout;
    private UserManualPopupWindow mUserManualPopupWindow = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bluetooth_connect, container, false);
            // initAnimation has to run before initView, because initView sets click listeners on
            // the two image views that initAnimation looks up.
            initAnimation();
            initView();
            regesiterBroadcastReceiver();//注册广播
        }
        return rootView != null ? rootView : super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initView() {
        // Runs first so mBluetoothAdapter is set before any scan can start.
        openBT();
        //初始化蓝牙设备列表
        deviceBt= new ArrayList<BluetoothDevice>();
        bluetoothsList =new ArrayList<String>();
        isBleList=new ArrayList<String>();
        listView = (ListView) rootView.findViewById(R.id.search_list);
        tvTextView = (TextView)rootView.findViewById(R.id.tv_note);
        btn_here =(Button) rootView.findViewById(R.id.btn_here);
        btn_here.setOnClickListener(this);
        //初始化蓝牙设备搜索列表
        myImageView.setOnClickListener(this);
        myImageViewload.setOnClickListener(this);
        adapter = new BluetoothsListBaseAdapter(getActivity(), bluetoothsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Both scans are stopped whatever the mode, so no new entries are added while the tap is
        // handled.
        stopScanBLE();//停止搜索
        stopScanSPP();//停止搜索
        final BluetoothDevice	device=deviceBt.get(i);
            // In mode 0 the BLE flag is read at the tapped position. When the position lies past
            // the end of isBleList, the tap is ignored. When isBleList is empty, isble keeps its
            // old value.
            if(bluetoothMode==0){
                if(isBleList!=null && isBleList.size()>0){
                    if(i>=isBleList.size()){
                        return;
                    }else{
                        isble=isBleList.get(i);//是否为BLE设备
                    }
                }
            }else if(bluetoothMode==1){
			isble="false";
            }
            if(device!=null){
                ((BabyApplication)getActivity().getApplication()).setAddress(device.getAddress());
                BabyApplication.mBluetoothDeviceName = device.getName();
                if(isble!=null){
                    // A device flagged as BLE opens the monitor directly, with no bonding step.
                    if(isble.equals("true")){//ble跳转
                        Intent  intent=new Intent(getActivity(),MonitorTocoActivity.class);
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE,device);
                        intent.putExtra(BLEMARK, isble);
                        getActivity().startActivity(intent);
                        ActivityUtils.enterAnim(getActivity());
                    }else{//spp
                        // A classic device that is already bonded opens the monitor at once.
                        if(device.getBondState()==BluetoothDevice.BOND_BONDED){//配对跳转
                            Intent  intent=new Intent(getActivity(),MonitorTocoActivity.class);
                            intent.putExtra(BluetoothDevice.EXTRA_DEVICE,device);
                            intent.putExtra(BLEMARK, isble);
                            getActivity().startActivity(intent);
                            ActivityUtils.enterAnim(getActivity());
                        }else{
                            // For an unbonded classic device, the progress dialog is shown at once
                            // and CONNECT_DEVICE follows 1 s later. For example: tap at 0 s,
                            // dialog at 0 s, bond attempt at about 1 s, then a poll every second
                            // while bonding, and the fallback at 15 s.
                            handler.sendEmptyMessage(PAIR_DEVICE);
                            Message	 message=new Message();
                            message.arg1=i;
                            message.obj=device;
                            message.what=CONNECT_DEVICE;
                            //一秒后配对
                            handler.sendMessageDelayed(message, 1000);
                            // This is posted on the fragment's handler, so removeCallbacksAndMessages
                            // in onDestroy cancels it. After 15 s it opens the monitor only if the
                            // device is bonded, and the BOND_BONDED branch of CONNECT_DEVICE
                            // removes it when that branch opens the monitor.
                            handler.postDelayed(pairTimeout = new Runnable() {
                                public void run() {//15秒监听
                                    // The dialog is closed whether or not bonding succeeded, so a
                                    // device that failed to bond leaves the user back on the list.
                                    if(dialog!=null){
                                        dialog.dismiss();
                                    }
                                    if(device.getBondState()!=BluetoothDevice.BOND_BONDED){
                                        return;
                                    }
                                    Intent  intent=new Intent(getActivity(),MonitorTocoActivity.class);
                                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE,device);
                                    intent.putExtra(BLEMARK, isble);
                                    getActivity().startActivity(intent);
                                    ActivityUtils.enterAnim(getActivity());
                                }
                            }, 15*1000);
                        }
                    }
                }else{//没响应处理
                    // With no BLE flag known, only a device that is already bonded opens the
                    // monitor; any other device gets no response.
                    if(device.getBondState()==BluetoothDevice.BOND_BONDED){//配对跳转
                        Intent  intent=new Intent(getActivity(),MonitorTocoActivity.class);
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE,device);
                        intent.putExtra(BLEMARK, isble);
                        getActivity().startActivity(intent);
                        ActivityUtils.enterAnim(getActivity());
                    }
                }
				//创建本地的数据存储bt
				Utils.creatRecordDir();
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_load:
                // Looks up the adapter again and turns Bluetooth on if it is off before each scan
                // toggle.
                openBT();
                // Runtime permission requests exist only from API 23 on, so older versions skip
                // the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //申请读写文件权限
                    PermisionUtils.checkSelfPermissionReadWrite(getActivity());
                }
                if (bluetoothMode==0) {//ble
                    if(scanning){
                        stopScanBLE();
                    }else{
                        startScanBLE();
                    }
                }else if (bluetoothMode==1){//spp
                    if(scanning){
                        stopScanSPP();
                    }else{
                        startScanSPP();
                    }
                    //添加已配对设备
                    Set<BluetoothDevice> pairedDetice= mBluetoothAdapter.getBondedDevices();
                    if(pairedDetice.size() > 0){
                        for(Iterator iter = pairedDetice.iterator(); iter.hasNext();){
                            BluetoothDevice device= (BluetoothDevice) iter.next();
                            // Writes each bonded device's address to standard output.
                            System.out.println(device.getAddress());
                            //设备已在列表中则停止添加
                            if(deviceBt.contains(device)){
                                // continue skips only this device, so later bonded devices are
                                // still added. Bonded devices get no
                                // isBleList entry, which is fine only because SPP mode forces
                                // isble to "false".
                                continue;
                            }else{
                                String deviceName=device.getName();
                                //搜索到新设备
                                addToList(deviceName);
                                deviceBt.add(device);
                            }
                        }
                    }
                }

                break;
            case R.id.btn_here:
                    // Opens the user manual popup anchored to the tapped button and keeps the
                    // reference in the field.
                    mUserManualPopupWindow = new UserManualPopupWindow(getActivity(), null, v);
                break;
        }
    }

    //检查手机蓝牙状态，开启蓝牙
    private void openBT() {
        //获取本地蓝牙适配器，即蓝牙设备
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // BluetoothManager.getAdapter returns null on hardware without Bluetooth, and the check
        // below handles that case.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            //手机不支持蓝牙
            ToastCommom.createToastConfig().ToastShow(getActivity(), null,getResources().getString(R.string.connect_unsupport_bt));
        } else {
            //手机支持蓝牙，若手机蓝牙开关没有开启
            if (!mBluetoothAdapter.isEnabled()) {
                // enable() returns before the radio is on; the FIND_SPP_DEVICE thread waits up to
                // 10 s for isEnabled to become true.
                mBluetoothAdapter.enable();		//自动打开手机蓝牙开关
            }
        }
    }

    //搜索BLE设备
    public  void startScanBLE() {
        // All three lists are cleared together, so positions restart from 0 and stay aligned.
        clearList();
        scanning=true;
        if (mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Results arrive through mLeScanCallback, which hands each named device to the handler as
        // FIND_DEVICE.
        scanLeDevice(true);
        if (myAlphaAnimation != null) {
            myImageView.setAnimation(myAlphaAnimation);
            myImageView.startAnimation(myAlphaAnimation);
        }
        if (tvTextView!=null) {
            tvTextView.setText(getActivity().getResources().getString(R.string.searching_bluetooth));
        }
    }
    public  void stopScanBLE() {
        // Also called from onResume and onItemClick when no scan is running, which only resets the
        // flag, animation and hint text.
        scanning=false;
        scanLeDevice(false);
        if (myAlphaAnimation != null) {
            myAlphaAnimation.cancel();
        }
        if (tvTextView!=null) {
            tvTextView.setText(getActivity().getResources().getString(R.string.bluetooth_list_look));
        }
    }
    //搜索配对设备
    public  void startScanSPP() {
        clearList();
        scanning=true;
        // Any discovery already running is cancelled, so the startDiscovery call made from
        // FIND_SPP_DEVICE begins a new pass.
        if (mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }
        // Discovery is started through the handler and a worker thread, so the wait for the radio
        // to turn on does not block this thread.
        handler.sendEmptyMessage(FIND_SPP_DEVICE);//搜索设备
        if (myAlphaAnimation != null) {
            myImageView.setAnimation(myAlphaAnimation);
            myImageView.startAnimation(myAlphaAnimation);
        }
        if (tvTextView!=null) {
            tvTextView.setText(getActivity().getResources().getString(R.string.searching_bluetooth));
        }
    }
    public void stopScanSPP() {
        scanning=false;
        // The null check lets onResume and onItemClick call this on a device without Bluetooth.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }
        if (myAlphaAnimation != null) {
            myAlphaAnimation.cancel();
        }
        if (tvTextView!=null) {
            tvTextView.setText(getActivity().getResources().getString(R.string.bluetooth_list_look));
        }
    }
    //处理搜索到的设备
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg){
            switch(msg.what){
                case FIND_DEVICE:
                    BluetoothDevice device=(BluetoothDevice) msg.obj;
                    // BluetoothDevice.equals compares addresses, so a device seen again in later
                    // scan records is not listed twice.
                    if(deviceBt.contains(device)){
                        break;
                    }
                    deviceBt.add(device);
                    //判断是否为ble
                    isBleList.add(String.valueOf(msg.arg1==1));
                    //获得蓝牙设备的名称
                    String deviceName=device.getName();
                    //搜索到新设备
                    addToList(deviceName);
                    break;
                case PAIR_DEVICE://配对
                    // Each pairing attempt creates a new dialog and replaces the field, so later
                    // dismiss calls close only the newest one.
                    dialog=new MyProgressDialog(getActivity(), getResources().getString(R.string.matching));
                    dialog.show();
                    break;
                case FIND_SPP_DEVICE://查找配对设备
                    if(mBluetoothAdapter != null){//蓝牙设备不为空时
                        //线程获取配对设备
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks isEnabled once a second, at most 10 times. If the radio
                                // comes on after 3 s, the loop ends with count at 3. After 10 s,
                                // discovery is started anyway.
                                int count = 0;
                                try {
                                    // 判断蓝牙是否打开
                                    while (!mBluetoothAdapter.isEnabled()
                                            && count < 10) {
                                        count++;
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // 开始搜索配对设备
                                mBluetoothAdapter.startDiscovery();// 开启搜索

                            }
                        }).start();
                    }
                    break;
                case CONNECT_DEVICE://配对设备
                    // arg1 is only copied into the retry message below; the device itself is
                    // located by indexOf.
                    int i=msg.arg1;
                    // The device travels in msg.obj. isBleList is read only while deviceBt still
                    // lists that device at a position isBleList covers.
                    BluetoothDevice	device1=(BluetoothDevice) msg.obj;
                    int index=deviceBt.indexOf(device1);
                    if(bluetoothMode==0){
                        if(index>=0 && index<isBleList.size()){
                            isble=isBleList.get(index);
                        }
                    }else	if(bluetoothMode==1){
                        isble="false";
                    }
                    // BOND_NONE starts bonding through reflection and ignores the result. No poll
                    // is posted again from this branch, so the 15 s runnable is what can open the
                    // monitor afterwards.
                    if(device1.getBondState()==BluetoothDevice.BOND_NONE){
                        //配对
                        try {
                            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                            Boolean returnValue = (Boolean) createBondMethod.invoke(device1);
                        } catch (NoSuchMethodException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if(device1.getBondState()==BluetoothDevice.BOND_BONDING){//配对中，一秒后再查询
                        // While bonding is in progress, the same device is checked again 1 s
                        // later, and this repeats until the bond state changes.
                        Message	 message=new Message();
                        message.arg1=i;
                        message.obj=device1;
                        message.what=CONNECT_DEVICE;
                        handler.sendMessageDelayed(message, 1000);
                    }else if(device1.getBondState()==BluetoothDevice.BOND_BONDED ){//配对完成

                        // Closes the dialog and removes the 15 s runnable, so the monitor is not
                        // opened a second time when the timeout would fire.
                        if(dialog!=null){
                            dialog.dismiss();
                        }
                        handler.removeCallbacks(pairTimeout);
                        BabyApplication.mBluetoothDeviceName = device1.getName();
                        Intent  intent=new Intent(getActivity(),MonitorTocoActivity.class);
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE,device1);
                        intent.putExtra(BLEMARK, isble);
                        getActivity().startActivity(intent);
                        ActivityUtils.enterAnim(getActivity());
                    }
                    break;
            }
        }
    };

    // BLE设备搜索回调
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
            //获得该设备名称
            String mdeviceName = device.getName();
            //获得该设备地址
            String mdeviceAddress = device.getAddress();

            // All three lists are appended together when FIND_DEVICE is handled on the main thread,
            // so a list position still names the same device in all three lists.
            if (mdeviceName!=null && mdeviceName.length()!=0 && mdeviceAddress!=null) {

                // Builds a lowercase hex string of the whole scan record. Integer.toHexString adds
                // no leading zero, so bytes 0x0A then 0xFF give "aff".
                String	broascaString="";
                for(int j=0;j<scanRecord.length;j++){
                    String hex=Integer.toHexString(scanRecord[j]&0xFF);
                    broascaString+=hex;
                }
                // The BLE flag is true only when that hex string contains this fixed marker
                // sequence.
                isBleSate=broascaString.contains("ffa8111021");
                // Only a Message is built here; the lists are changed when the handler processes
                // it.
                Message msg = Message.obtain();
                msg.what=FIND_DEVICE;
                msg.obj = device;
                msg.arg1 = isBleSate ? 1 : 0;
                //向主页面传输数据
                handler.sendMessage(msg);
            }
        }
    };

    //搜索spp设备
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions registered in regesiterBroadcastReceiver also arrive here and fall
            // through without any effect.
            String action = intent.getAction();

            //找到设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BluetoothDevice.getType is available only from API 18 on, so older versions
                // accept every found device.
                if(Build.VERSION.SDK_INT<18){
                    if(deviceBt.contains(device)){
                    }else{
                        String mdeviceName = device.getName();
                        addToList(mdeviceName);
                        deviceBt.add(device);

                    }

                }
                else{
                    // On API 18 and later, LE-only and unknown-type devices are skipped, so only
                    // classic or dual-mode devices are listed.
                    if (device.getType() != (BluetoothDevice.DEVICE_TYPE_CLASSIC)&& device.getType() != (BluetoothDevice.DEVICE_TYPE_DUAL)) {
                        return;
                    }
                    if(deviceBt.contains(device)){
                    }else{
                        //获得该设备名称
                        String mdeviceName = device.getName();
                        addToList(mdeviceName);
                        deviceBt.add(device);
                    }

                }

            }
        }
    };

    /**
     * Appends a name and refreshes the list view. Each caller appends the matching device to
     * deviceBt in the same step, which keeps list positions and deviceBt indexes equal.
     */
    protected void addToList(String mdevice) {
        bluetoothsList.add(mdevice);
        adapter.notifyDataSetChanged();
    }
    //开始或停止BLE扫描
    @SuppressLint("NewApi")
    private void scanLeDevice(boolean enable) {
        // Starts or stops the LE scan with the same callback object; stopLeScan only stops a scan
        // registered with that exact callback.
        if (enable) {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                //蓝牙适配器开始扫描
            }
        } else {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

    }

    //清空
    public  void clearList(){
        // The three lists and the adapter are checked for null individually, and the adapter is
        // refreshed so the view shows the empty list.
        if(bluetoothsList!=null){
            bluetoothsList.clear();
        }
        if(isBleList!=null){
            isBleList.clear();
        }
        if(deviceBt!=null){
            deviceBt.clear();
        }
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    //注册广播
    public  void regesiterBroadcastReceiver(){
        // ACTION_FOUND feeds the device list. The bond-state, scan-mode and adapter-state actions
        // are also registered.
        IntentFilter intentFilter = new IntentFilter();
        //蓝牙设备被发现
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        //蓝牙配对状态改变
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //扫描模式改变、蓝牙开关状态改变
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered on the activity, so it has to be unregistered from the same
        // activity, which onDestroy does.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    public void unregisterBroadcastReceiver(){
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "config" preferences default to 0, so with no saved setting the LE scan is used.
        sp=getActivity().getSharedPreferences("config",Context.MODE_PRIVATE);
        bluetoothMode=sp.getInt("bluetoothMode",0);//默认BLE设备

        // Any scan is stopped and the list emptied on each resume, so the user starts a new scan
        // with img_load.
        stopScanBLE();
        stopScanSPP();
        clearList();
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        myImageView = (ImageView) rootView.findViewById(R.id.img_loading);
        myImageViewload = (ImageView) rootView.findViewById(R.id.img_load);
        myImageView.setImageResource(R.drawable.loading);
        // Rotates the image a full turn about its own center.
        myAlphaAnimation =new  RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // A repeat count of 10 means 11 runs of 2500 ms each, so the rotation stops after about
        // 27.5 s whether or not a scan is still running.
        myAlphaAnimation.setRepeatCount(10);
        myAlphaAnimation.setDuration(2500);// 设置动画持续时间
        myAlphaAnimation.setInterpolator(new LinearInterpolator());
        myAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }


    //销毁
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver first so no more ACTION_FOUND broadcasts reach the lists.
        unregisterBroadcastReceiver();
        // Passing null removes every pending message and runnable, including CONNECT_DEVICE polls
        // and the 15 s runnable, so none of them can start an activity after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

}
