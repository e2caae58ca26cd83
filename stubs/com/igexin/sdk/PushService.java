/*
 * Stand-in for the Getui push SDK's PushService (com.igexin.sdk), the SDK's own long-running
 * service. Here it only exists so the app's DemoPushService can be declared and started.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
