package com.taltavel.luckbaby.wifi;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** Robolectric's WifiManager with the phone's hotspot state, which it does not model: off until a test turns it on. */
@Implements(WifiManager.class)
public class ShadowHotspot extends ShadowWifiManager {
    public static boolean enabled;

    @Implementation
    protected boolean isWifiApEnabled() {
        return enabled;
    }
}
