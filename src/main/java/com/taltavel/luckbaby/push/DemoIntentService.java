package com.taltavel.luckbaby.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.igexin.sdk.GTIntentService;
import com.taltavel.luckbaby.activity.MainActivity;

/**
 * Receives the push SDK's callbacks: the client id (cid) is kept in "config", where login and
 * logout read it; a message's payload goes to MainActivity, which shows it as a notification.
 */
public class DemoIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putString("cid", clientid).commit();
    }

    @Override
    public void onReceiveMessageData(Context context, byte[] payload) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = new String(payload);
        MainActivity.sendMessage(msg);
    }
}
