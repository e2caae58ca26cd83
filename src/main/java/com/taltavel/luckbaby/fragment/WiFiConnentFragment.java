/*
 * Lets the user start or stop a connection attempt through WifiService while the phone's Wi‑Fi
 * hotspot is on. Tapping the load image spins a loading image and binds the service, and a second
 * tap cancels both. Once bound, the service gets a callback whose connect-status reports are
 * posted as messages to the handler. A status of -95 opens WiFiMonitorActivity for a result, stops
 * the spinner and clears the searching flag. If that activity returns result code 0, or the
 * fragment is destroyed, the service is unbound. The bound service sits in a static field, so
 * every instance of the fragment sees the same reference.
 */
package com.taltavel.luckbaby.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.WiFiMonitorActivity;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.wifi.WifiHostBiz;
import com.taltavel.luckbaby.wifi.WifiService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WiFiConnentFragment extends Fragment implements View.OnClickListener {
    public static final int CONNECT_STATE = 1;
    private ImageView myImageView;
    private ImageView myImageViewload;
    private Animation myAlphaAnimation;
    /**
     * Static, so one reference is visible to all instances; it is set in onServiceConnected and
     * cleared on disconnect or unbind.
     */
    public static WifiService mWifiService = null;
    private WifiHostBiz wifiHostBiz;
    private View rootView;
    /**
     * Holds the last status the handler read. The empty message sent on a tap also sets it to 0,
     * because Bundle.getInt returns 0 for a missing key.
     */
    private int connectStatus = 0;
    /**
     * Toggled by taps on the load image; it decides whether a tap starts or cancels the search.
     */
    private boolean isSearching = false;
    /**
     * Guards unbindService so it is only called after this fragment has called bindService.
     */
    private boolean isBound = false;

    /**
     * Callback reports are routed through this handler, so the views are updated and activities
     * started from the handler's thread rather than the caller's.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_STATE:
                    Bundle bd = msg.getData();
                    connectStatus = bd.getInt("connectStatus");
                    Log.e("TAG","------------"+connectStatus);
                    // Only -95 triggers navigation. Any other status, including the 0 from the tap
                    // message, is just logged.
                    if (connectStatus == -95) {
                        Intent intent = new Intent(getActivity(), WiFiMonitorActivity.class);
                        intent.putExtra("connectStatus",connectStatus);
                        // Started from the fragment rather than the activity, so the result comes
                        // back to onActivityResult below with request code 1.
                        WiFiConnentFragment.this.startActivityForResult(intent,1);
                        ActivityUtils.enterAnim(getActivity());
                        isSearching = false;
                        stopAnimation();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and the animation built only once. Later calls reuse the same
        // rootView and listeners.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_connect_wifi, container,
                    false);
            initAnimation();
        }
        wifiHostBiz = new WifiHostBiz(getActivity());
        // The address is only logged; it is not stored or used elsewhere.
        String ip = getWifiApIpAddress();
        Log.e("TAG","ip="+ip);
        if (rootView != null) {
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initAnimation() {
        myImageView = (ImageView) rootView.findViewById(R.id.img_loading);
        myImageViewload = (ImageView) rootView.findViewById(R.id.img_load);
        myImageViewload.setOnClickListener(this);
        myImageView.setImageResource(R.drawable.loading);
        // Spins the loading image about its own center. With 10 repeats it runs 11 times, 11 ×
        // 2400 ms = 26.4 s, unless cancelled first.
        myAlphaAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        myAlphaAnimation.setRepeatCount(10);
        myAlphaAnimation.setDuration(2400);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // 0 is the value of Activity.RESULT_CANCELED; any other result code leaves the service
            // bound.
            if (resultCode == 0) {
                unbindWifiService();
            }
        }
    }

    public void startAnimation() {
        myImageView.setAnimation(myAlphaAnimation);
        myImageView.startAnimation(myAlphaAnimation);
    }

    public void stopAnimation() {
        myAlphaAnimation.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_load:
                // Without the hotspot on, neither the spinner nor the service starts; a toast is
                // shown instead.
                if (wifiHostBiz.isWifiApEnabled()) {
                    if (isSearching) {
                        isSearching = false;
                        stopAnimation();
                        unbindWifiService();
                    } else {
                        startAnimation();
                        bindWifiService();
                        // This message carries no status, so the handler reads 0 and takes no
                        // action. Real statuses arrive later through mCallback.
                        handler.sendEmptyMessage(CONNECT_STATE);
                        isSearching = true;
                    }

                }else{
                    ToastCommom.createToastConfig().ToastShow(getActivity(),null,
                            getResources().getString(R.string.hot_connect_note));
                }
                break;
            default:
                break;
        }
    }

    //开启服务
    public void bindWifiService(){
        Intent bindIntent = new Intent(getActivity(), WifiService.class);
        getActivity().bindService(bindIntent, mSCon , getActivity().BIND_AUTO_CREATE);
        // Set right after the bind is requested, before onServiceConnected runs.
        isBound = true;
    }

    //关闭服务
    public void unbindWifiService(){
        if (isBound) {
            getActivity().unbindService(mSCon);
            isBound = false;
        }
        // Cleared whether or not a bind was active, so the static reference is dropped on every
        // unbind call.
        mWifiService = null;
    }

    //启动服务的连接
    public ServiceConnection mSCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The callback is attached before start is called, so reports are delivered from the
            // moment the service starts.
            mWifiService = ((WifiService.WifiBinder) service).getService();
            mWifiService.setCallback(mCallback);
            mWifiService.start();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mWifiService = null;
        }
    };

    WifiService.Callback mCallback = new WifiService.Callback() {

        @Override
        public void dispServiceStatus(String sta) {

        }

        @Override
        public void dispConnectStatus(int cs) {
            // Forwards the status as a CONNECT_STATE message, so the handler acts on it rather
            // than the thread that called this method.
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.clear();
            bundle.putInt("connectStatus", cs);
            msg.setData(bundle);
            msg.what = CONNECT_STATE;
            handler.sendMessage(msg);
        }

        @Override
        public void dispFhr1Data(int data) {
        }

        @Override
        public void dispFhr2Data(int data) {
        }

        @Override
        public void dispTocoData(int data) {
        }

        @Override
        public void dispFHR1DeviceBattery(int deviceBattery) {

        }

        @Override
        public void dispFHR2DeviceBattery(int deviceBattery) {

        }

        @Override
        public void dispTOCODeviceBattery(int deviceBattery) {

        }
    };

    /**
     * 得到ip地址
     */
    public String getWifiApIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address (4 address bytes) on any interface whose
            // name contains wlan. It returns null if nothing matches or the interfaces cannot be
            // listed.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wlan")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                            .hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && (inetAddress.getAddress().length == 4)) {
                            Log.d("", inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("", ex.toString());
        }
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the service connection when the fragment goes away.
        unbindWifiService();
    }
}
