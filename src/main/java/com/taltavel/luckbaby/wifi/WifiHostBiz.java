package com.taltavel.luckbaby.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * 手机热点: the phone's WiFi hotspot, which the WiFi probe joins, as the framework's WifiManager
 * reports it. isWifiApEnabled is not in the public SDK, so it is called by reflection.
 */
public class WifiHostBiz {

    private WifiManager wifiManager;

    public WifiHostBiz(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 热点是否开启
     */
    public boolean isWifiApEnabled() {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
