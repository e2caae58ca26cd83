package com.taltavel.luckbaby.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.igexin.sdk.GTIntentService;

/**
 * Receives the push SDK's callbacks: the client id (cid) is kept in "config", where login and
 * logout read it.
 */
public class DemoIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putString("cid", clientid).commit();
    }
}
