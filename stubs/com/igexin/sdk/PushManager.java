/*
 * Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which is not served and needs the
 * push vendor's servers. No network: initialize() makes a client id on the device and hands it to
 * the registered intent service, as the SDK does once it has registered; deliver() is the stand-in's
 * own call for what the push server would send, handing the payload to that service.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "getui_stand_in";
    private static final PushManager INSTANCE = new PushManager();

    private Class<?> intentService;
    private boolean pushOn;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushService) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getString("cid", null) == null) {
            sp.edit().putString("cid", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        pushOn = true;
    }

    public void registerPushIntentService(Context context, Class<?> service) {
        intentService = service;
        String cid = getClientid(context);
        if (cid != null) {
            start(context, new Intent().putExtra(GTIntentService.EXTRA_CLIENT_ID, cid));
        }
    }

    public String getClientid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cid", null);
    }

    public void turnOnPush(Context context) {
        pushOn = true;
    }

    public void turnOffPush(Context context) {
        pushOn = false;
    }

    /** Stand-in only: a transparent message from the push server reaches the registered service. */
    public boolean deliver(Context context, byte[] payload) {
        if (!pushOn || intentService == null) {
            return false;
        }
        start(context, new Intent().putExtra(GTIntentService.EXTRA_PAYLOAD, payload));
        return true;
    }

    private void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, intentService));
    }
}
